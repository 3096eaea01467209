/*
 * Shows a recorded camera file so the user can judge a manual camera test, then reports the
 * verdict. onCreateView reads the test name and file path from the arguments, binds the views,
 * and, if the file exists, plays it muted and looping in ExoPlayer; a player error switches
 * playback to the VideoView. Playing state goes to a VideoViewModel shared with the host activity.
 * Pass and Fail delete the file's folder and call endTest with code 0 or 1, Retest deletes it
 * after a one-second delay and runs the test again, and onDestroy releases both players.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.norvabex.nativediagnostic.CustomComponents.CustomDialogSDK
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.UtilDiag
import com.norvabex.nativediagnostic.util.VideoViewModel

import java.io.File

/**
 * Needs setTestCallBack before any button or back press, since every result path dereferences
 * testCallBack with !!.
 */
class CameraResultFragment : BaseFragment() {
    lateinit var rootview: View
    private var customDialog: CustomDialogSDK? = null
    private var testCallBack: TestCallBack? = null
    private var cameraImagePrerootview: ImageView? = null
    lateinit var mTestPass: Button
    lateinit var mTestFail: Button
    lateinit var mTestName: String
    lateinit var testTitle: TextView
    lateinit var testDescription: TextView
    lateinit var threeBtnLayout: LinearLayout
    lateinit var mRetest: Button
    private var filePath: String? = null
    private var mPlayerView: PlayerView? = null
    private var exoPlayer: ExoPlayer? = null
    private var mVideoView: VideoView? = null
    /**
     * Used only by retest to delay the cleanup and rerun on the main thread.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Obtained from the activity's ViewModelProvider, so other fragments of the same activity see
     * the same playing flag.
     */
    private var videoViewModel: VideoViewModel? = null

    fun setTestCallBack(testCallBack: TestCallBack?) {
        this.testCallBack = testCallBack
    }

    companion object {
        private val TAG: String = CameraResultFragment::class.java.getSimpleName()
    }

    /**
     * Creates a fragment for the given test and media file path.
     */
    fun newInstance(testName: String?, path: String?): CameraResultFragment {
        val fragment = CameraResultFragment()
        val args = Bundle()
        // These keys must match the ones onCreateView reads back.
        args.putString("testname", testName)
        args.putString("path", path)
        fragment.setArguments(args)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoViewModel = ViewModelProvider(requireActivity()).get(
            VideoViewModel::class.java
        )
        DLog.d(TAG, "VideoViewModel initialized: " + videoViewModel)

        (activity as MainActivity).showActionBar()
        (activity as MainActivity).hideAssistant()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootview = inflater.inflate(R.layout.camera_result, container, false)
        val arg = getArguments()
        if (arg != null) {
            // Kotlin turns a null string into the text "null" here, so mTestName is set whenever
            // arguments exist; initializeViews reads it next.
            mTestName = arg.getString("testname").toString()
            filePath = arg.getString("path")
        }

        // Views must be bound first, because setupPlayer uses mPlayerView and playVideo uses
        // mVideoView.
        initializeViews()
        setupPlayer()
        mRetest.setOnClickListener { v: View? -> retest() }
        mTestPass.setOnClickListener { v: View? -> testResult("PASS") }
        mTestFail.setOnClickListener { v: View? -> testResult("FAIL") }
        return rootview
    }

    private fun initializeViews() {
        cameraImagePrerootview = rootview.findViewById(R.id.adUtility_Image_view)
        mTestPass = rootview.findViewById(R.id.accept_tv)
        mTestFail = rootview.findViewById(R.id.cancel_tv)
        mRetest = rootview.findViewById(R.id.retest_tv)
        testTitle = rootview.findViewById(R.id.test_name)
        testDescription = rootview.findViewById(R.id.test_description)
        threeBtnLayout = rootview.findViewById(R.id.continue_3b)
        // Both picture tests, compared without regard to case, hide the continue_3b row.
        if (mTestName.equals("RearCameraPictureTest", ignoreCase = true) || mTestName.equals(
                "FrontCameraPictureTest",
                ignoreCase = true
            )
        ) {
            threeBtnLayout.visibility = View.GONE
        }
        mTestFail.text = resources.getString(R.string.str_no)
        mTestPass.text = resources.getString(R.string.str_yes)
        mRetest.setText(R.string.btn_retest)
        // In the advanced flow only the title is hidden; the description still shows.
        if (UtilDiag.isAdvancedTestFlow) {
            testTitle.visibility = View.GONE
        }

        mPlayerView = rootview.findViewById(R.id.exoPlayerView)
        mVideoView = rootview.findViewById(R.id.videoView)
        setFontToView(mTestFail, 8)
        setFontToView(mTestPass, 8)
        setFontToView(testDescription, 9)
        setFontToView(testTitle, 9)
        testTitle.setText(getDisplayName(mTestName))
        testDescription.setText(getResourceID(mTestName, 5))
    }

    private fun setupPlayer() {
        // A path that does not exist ends setup here, so neither player starts and the playing
        // flag is never set.
        val file = File(filePath!!)
        if (!file.exists()) return
        // The flag is raised before playback starts; onIsPlayingChanged updates it from then on.
        videoViewModel!!.setIsVideoPlaying(true)
        mPlayerView!!.visibility = View.VISIBLE
        mPlayerView!!.useController = false
        exoPlayer = ExoPlayer.Builder(requireActivity()).build()
        // Volume 0 keeps the preview silent.
        exoPlayer!!.volume = 0f
        mPlayerView!!.player = exoPlayer
        // With playWhenReady true, playback starts on its own once the item is ready, and a seek
        // after the end resumes it without another play call.
        exoPlayer!!.playWhenReady = true
        exoPlayer!!.prepare()
        val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
        exoPlayer!!.setMediaItem(mediaItem)

        exoPlayer!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // Seek to the beginning and start playback again.
                    exoPlayer!!.seekTo(0)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                videoViewModel!!.setIsVideoPlaying(isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                DLog.d(TAG, "Player error: $error")
                // Fall back to the plain VideoView when ExoPlayer fails.
                playVideo()
            }
        })

    }

    private fun playVideo() {
        mVideoView!!.visibility = View.VISIBLE
        try {
            mVideoView!!.setVideoPath(filePath)
            mVideoView!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mediaPlayer ->
                // Scale the view so the video fills it without distortion.
                val videoRatio =
                    mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight.toFloat()
                val screenRatio = mVideoView!!.width.toFloat() / mVideoView!!.height.toFloat()
                // Example: a 1920x1080 video (ratio 1.778) in a 1080x1920 view (ratio 0.5625)
                // gives scale 3.16, so it stretches horizontally by 3.16; a 720x1280 video
                // (0.5625) in a 1080x1080 view (1.0) gives 0.5625, so it stretches vertically by
                // 1.78.
                var scale = videoRatio / screenRatio
                if (scale >= 1f) {
                    mVideoView!!.scaleX = scale
                } else {
                    mVideoView!!.scaleY = 1f / scale
                }
                mediaPlayer.start()
            })
        } catch (e: Exception) {
            // Errors from setting the path are only logged; the VideoView stays visible with no
            // playback.
            DLog.e(TAG, "Exception: " + e.message)
        }
    }

    private fun retest() {
        // Hiding all three buttons prevents a second action during the one-second delay.
        mTestPass.visibility = View.GONE
        mTestFail.visibility = View.GONE
        mRetest.visibility = View.GONE

        // Deletion runs one second later on the main looper, and the test then runs again; no
        // result is reported on this path.
        handler!!.postDelayed({
            if (filePath != null) {
                cameraFolderDelete(filePath!!)
            }
            // Runs the same test again with the same callback and session view model, which opens
            // a new capture.
            manualTest!!.performTest(mTestName, testCallBack!!, sessionViewModel!!)
        }, 1000)
    }

    override fun handleBackPress() {
        // Any dialog still showing is closed before the field is replaced, so two dialogs never
        // stack.
        if (isCustomDialogSDKInitialized() && customDialogSDK.isShowing) {
            customDialogSDK.dismiss()
        }
        this.customDialogSDK = (
            CustomDialogSDK(
                requireActivity(),
                getString(R.string.alert),
                getString(R.string.test_back),
                false, false
            )
        )
        customDialogSDK.setYesButtonClickListener({ v: View? ->
            customDialogSDK.dismiss()
            // Confirming leaves the test as a failure, with the same code 1 that the Fail button
            // uses.
            endTest(testCallBack!!, "FAIL", 1, mTestName)
        })
        // Declining only closes the dialog and the review screen stays.
        customDialogSDK.setNoButtonClickListener({ v: View? -> customDialogSDK.dismiss() })
        customDialogSDK.show()
    }

    private fun testResult(test: String) {
        mTestPass.visibility = View.GONE
        mTestFail.visibility = View.GONE
        mRetest.visibility = View.GONE

        // Cleanup happens before the result is reported.
        if (filePath != null) {
            cameraFolderDelete(filePath!!)
        }
        // Any text other than PASS, ignoring case, is reported with code 1.
        if (test.equals("PASS", ignoreCase = true)) {
            endTest(testCallBack!!, test, 0, mTestName)
        } else {
            endTest(testCallBack!!, test, 1, mTestName)
        }
    }

    private fun cameraFolderDelete(filepath: String) {
        try {
            // The whole containing folder is removed, not just the recorded file, so anything else
            // stored beside it goes too.
            val parentFile: File = File(filepath).parentFile
            deleteDir(parentFile)
        } catch (e: Exception) {
            DLog.d(TAG, "Exception: " + e.message)
        }
    }

    /**
     * Deletes depth first and stops at the first child it cannot delete, leaving later children
     * and this directory in place; plain files go straight to delete.
     */
    fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory) {
            try {
                // If list returns null, the assignment throws; the catch below logs it and the
                // method still tries to delete the directory itself.
                val children: Array<String> = dir.list()
                if (children.size > 0) {
                    for (i in children.indices) {
                        val success: Boolean = deleteDir(File(dir, children.get(i)))
                        DLog.d(TAG, "File: " + success)
                        if (!success) {
                            return false
                        }
                    }
                }
            } catch (e: Exception) {
                DLog.e(TAG, "Exception: " + e.message)
            }
        }
        // The directory is now empty so delete it
        return dir.delete()
    }

    /**
     * The player outlives the view and is freed only when the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    private fun releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.release()
            // Clearing the field makes a later call skip this block, so the playing flag is reset
            // only once.
            exoPlayer = null
            videoViewModel!!.setIsVideoPlaying(false)
        }
        if (mVideoView != null) {
            // Called whether or not the fallback path ever started the VideoView.
            mVideoView!!.stopPlayback()
        }
    }
}

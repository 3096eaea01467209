/*
 * Runs a hardware key test that waits for volume up, volume down and a power press. The power
 * press is detected as a screen-on or screen-off broadcast. Volume presses arrive through
 * onKeyDown from KeyEventListener, or through a view key listener set up in startTest. Each press
 * sets its flag and ticks the matching row in the RecyclerView passed to the constructor. Once all
 * three flags are set, the pressed keys are recorded on testAnalysis, the screen receiver is
 * unregistered and result code 0 goes to the session's callback.
 */
package com.norvabex.nativediagnostic.Tests.manualtests.harkeystest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.manualtests.KeyEventListener
import com.norvabex.nativediagnostic.callBack.TestCallBack
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import com.norvabex.nativediagnostic.logging.DLog

class HardKeyTestFragment(private val hardkeysTestRecyclerView: RecyclerView? = null) : BaseFragment(),
    KeyEventListener {

    private var screenReceiver: BroadcastReceiver? = null
    private var testCallBack: TestCallBack? = null
    lateinit var keyNames: List<String>
    /**
     * These flags are set but never cleared, so the keys may be pressed in any order and repeats
     * change nothing.
     */
    private var volumeUp = false
    private var volumeDown = false
    private var powerKey = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DLog.d(TAG, "OnCreateView Called")
        testCallBack = sessionViewModel!!.getTestCallBack().value
        // The list order fixes the row positions (0, 1, 2), and the strings must match those
        // passed to updateKeyStatus exactly.
        keyNames = mutableListOf("Volume Up", "Volume Down", "Power Button")
        // If the fragment has no context yet, the adapter is null and no rows are shown.
        val adapter = context?.let { HardKeyAdapter(it, keyNames) }
        hardkeysTestRecyclerView?.adapter = adapter
        registerScreenReceiver()
    }

    override fun onDetach() {
        super.onDetach()
        try {
            unregisterReceiver()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }



    private fun startTest(view: View) {
        DLog.d(TAG, "startTest Called")
        registerScreenReceiver()
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP -> {
                        // Handle Volume Up key event
                        volumeUp = true
                        DLog.d(TAG, "Volume1")
                        updateKeyStatus("Volume " +
                                "Up")
                        return@OnKeyListener true
                    }
                    KeyEvent.KEYCODE_VOLUME_DOWN -> {
                        // Handle Volume Down key event
                        volumeDown = true
                        DLog.d(TAG, "Volume2")
                        updateKeyStatus("Volume Down")
                        return@OnKeyListener true
                    }
                }
            }
            false
        })
    }

    private fun registerScreenReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != null) {
                    when (intent.action) {
                        // Both screen states count as the power key, since a power press turns the
                        // screen either on or off.
                        Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF -> {
                            powerKey = true
                            updateKeyStatus("Power Button")
                        }
                    }
                }
            }
        }
        requireActivity().registerReceiver(screenReceiver, filter)
    }
    /**
     * Failures are logged rather than thrown, for example when the receiver was already
     * unregistered after the test finished.
     */
    private fun unregisterReceiver() {
        if (screenReceiver != null) {
            try {
                requireActivity().unregisterReceiver(screenReceiver)
            } catch (e: Exception) {
                DLog.e(TAG, e.message)
            }
        }
    }
    /**
     * Example: "Volume Down" gives position 1. If that row is not currently laid out, the holder
     * is null and only the tick is skipped. The flag still counts toward completion.
     */
    private fun updateKeyStatus(key: String) {
        val position = keyNames!!.indexOf(key)

        if (position != -1) {
            val viewHolder =
                hardkeysTestRecyclerView?.findViewHolderForAdapterPosition(position) as HardKeyAdapter.ViewHolder?
            if (viewHolder != null) {
                viewHolder.checkBoxImageView.setBackgroundResource(R.drawable.ic_checked)
                viewHolder.checkBoxImageView.backgroundTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.touch_color_newDiag))
            }
        }

        // Checked after every key update, so the press that completes the set ends the test.
        if (volumeUp && volumeDown && powerKey) {
            // All keys are pressed, end the test
            testAnalysis!!.userPressedKeys="VOLUME_UP, VOLUME_DOWN, POWER"
            val result = TestResultDiag()
            result.resultCode = 0
            unregisterReceiver()
            testCallBack!!.onTestEnd(TEST_NAME, result)
        }
    }


    /**
     * Reports the given result code after unregistering the screen receiver.
     */
    private fun endTest(testResult: Int) {
        val result = TestResultDiag()
        result.resultCode = testResult
        unregisterReceiver()
        Log.d(TAG, "Calling onTestEnd with testName: $TEST_NAME, testResult: $testResult")
        testCallBack!!.onTestEnd(TEST_NAME, result)
    }

    companion object {
        var TEST_NAME = "HardKeysTest"
        private const val TAG = "HardKeysTest"
    }

    override fun onResume() {
        super.onResume()
        // Request focus to capture key events
        if (view != null) {
            view?.requestFocus()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A null event and any key other than the two volume keys return false, leaving them
        // unhandled.
        if (event == null) return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    // Handle Volume Up key event
                    volumeUp = true
                    DLog.d(TAG, "Volume1")
                    updateKeyStatus("Volume Up")
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    // Handle Volume Down key event
                    volumeDown = true
                    DLog.d(TAG, "Volume2")
                    updateKeyStatus("Volume Down")
                    return true
                }
            }
        }
        return false
    }
}

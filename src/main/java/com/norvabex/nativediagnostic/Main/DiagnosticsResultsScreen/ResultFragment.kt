/*
 * Shows the results of the finished diagnostic run, read from GlobalConfig.logData, and saves them
 * to history once per run. Each row is rendered by DiagnosticsResultsAdapter. The fragment wires
 * three actions. The done button leaves the screen. The share button sends a report link built
 * from the session ID. The advertisement poster either notifies a host listener in SDK mode or, in
 * stand-alone mode, opens a companion app or its store page.
 */
package com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.BaseFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.PreferenceHelper
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.result.ResultSummeryFragment
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails

class ResultFragment : BaseFragment() {
    lateinit var doneBtn: Button


    lateinit var diagResultsRecyclerView: RecyclerView
    lateinit var shareBtn: Button
    lateinit var advertisement_Poster: View
    lateinit var _context: Context

    private var view: View? = null

    private val TAG = "ResultFragment"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(
                R.layout.result_activity_stand_alone_app,
            container,
            false
        )


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The application context is used for the layout manager, the adapter and preferences, so
        // they do not hold on to the activity.
        _context = requireActivity().applicationContext
        setActivity(requireActivity())
        doneBtn = view.findViewById(R.id.done_btn_result_activity)
        shareBtn = view.findViewById(R.id.footerDoneBt)
        // The footer button is reused as the share button by replacing its label.
        shareBtn.text = resources.getString(R.string.share_report)
        advertisement_Poster = view.findViewById(R.id.advertisement_poster)
        diagResultsRecyclerView = view.findViewById(R.id.diagnostics_result_recyclerview)

        diagResultsRecyclerView.layoutManager = LinearLayoutManager(_context)
        val logData = GlobalConfig.logData
        val commandDetails = logData?.commandDetails

        // The shared _historySaved flag keeps a recreated view from saving the same run to history
        // twice; it is set only after the save.
        if (!GlobalConfig.getInstance()?._historySaved!!) {
            PreferenceHelper.getInstance(_context).saveTestDetails(commandDetails as ArrayList<PDCommandDetails>?)
            GlobalConfig.getInstance()?._historySaved = true
        }
        var adapter: DiagnosticsResultsAdapter? = null
        // When the log has no command details, the adapter stays null and the list shows nothing.
        if (commandDetails != null) {
            // Passing an empty second list makes the adapter count and bind from commandDetails.
            adapter = DiagnosticsResultsAdapter(commandDetails,ArrayList(),_context)

        }

        diagResultsRecyclerView.adapter = adapter

        doneBtn.isClickable = true
        doneBtn.isEnabled = true
        doneBtn.setOnClickListener {


            (activity as MainActivity).disableVoiceAssistant()
            activity?.finish()
            // After the activity finishes, a new MainActivity is started only when mirrorBased is
            // false; otherwise the user just leaves this screen.
            if (!mirrorBased) {
                val newIntent = Intent(activity, MainActivity::class.java)
                startActivity(newIntent)
            }

        }
        shareBtn.setOnClickListener {
            // The link is a fixed base plus the session ID from logData; a null ID is appended as
            // the text "null".
            val shareUrl = StringBuilder("https://www.diagreports.example/diagnoticsReport/").append(
                GlobalConfig.logData?.sessionId
            )
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                shareUrl.toString()
            )
            // The chooser lets the user pick which app receives the plain-text link.
            startActivity(
                Intent.createChooser(
                    sharingIntent,
                    getString(R.string.share_diagnostics_report)
                )
            )
        }

        // Set click listener for advertisement_Poster
        advertisement_Poster.setOnClickListener{
            handleAdClick()
        }

    }

    private fun handleAdClick() {
        // SDK mode is checked before stand-alone mode; if neither flag is set, a poster click does
        // nothing.
        if (globalConfig.isIsAsSdk) {
            // Ensure AdClickListener is not null
            if (ResultSummeryFragment.adClickListener != null) {
                ResultSummeryFragment.adClickListener!!.onAdvertisementClicked()
                // The host is notified first, then this activity is closed; any exception from
                // finish is only logged.
                try {
                    activity?.finish()
                } catch (e: java.lang.Exception) {
                    DLog.e(TAG, e.message)
                }
            } else {
                Toast.makeText(
                    context,
                    R.string.go_to_marketplace_and_list_device,
                    Toast.LENGTH_SHORT
                ).show()
                DLog.e(TAG, "AdClickListener is null. Cannot perform onAdvertisementClicked.")
            }
        } else if (globalConfig.isIsAsStandAloneApp) {
            // The session ID is read from globalConfig here, not from logData as the share action
            // does; a null value becomes "null".
            val sessionId = "${globalConfig._sessionId}"
            val pm = activity!!.packageManager
            try {
                // Throws NameNotFoundException when the companion package is not installed, which
                // sends control to the catch block that opens its store page.
                pm.getPackageInfo("com.norvabex.oru", PackageManager.GET_ACTIVITIES)
                val intent = Intent()
                intent.setPackage("com.norvabex.oru")
                intent.setAction("com.norvabex.oru.OruFlutterActivity")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.putExtra("sessionId", "diagreports.example/sessionId:$sessionId")
                // The resolve check avoids calling startActivity when the package has no activity
                // for this action; that case is only logged.
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(intent)
                } else {
                    DLog.e(TAG, "Cannot launch the app. Please check the app configuration.")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(
                    activity,
                    "Install App and Sell Your Device",
                    Toast.LENGTH_SHORT
                ).show()
                // The store link carries the session ID inside its referrer parameters.
                launchLink(
                    "https://play.google.com/store/apps/details?id=com.norvabex.oru&referrer=utm_source%3Doruphones%26utm_medium%3Dcpc%26utm_term%3DsessionId" + sessionId + "%26anid%3Dadmob"
                )
            }
        }
    }
    /**
     * Opens the URL with ACTION_VIEW; any failure, such as no app being able to handle it, is
     * logged and reported with a toast instead of crashing.
     */
    private fun launchLink(url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            DLog.e(TAG, e.message)
            Toast.makeText(activity, "Unable to open Play Store", Toast.LENGTH_SHORT).show()
        }
    }

}

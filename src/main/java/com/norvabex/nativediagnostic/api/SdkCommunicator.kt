/*
 * Lets a host app open the diagnostics screen. It keeps the host activity and an optional
 * completion listener in companion state, and turns a check type or explicit flags into an intent
 * that is passed to diagMethodCall. There, HandleDiagCalls turns the intent into a call object,
 * and its three flags are written to GlobalConfig. MainActivity is then started by a new intent
 * that carries only LAUNCH_PRODCONFIG, so the flags reach it through GlobalConfig alone. A
 * getInstance overload must run first: activity is lateinit, and reading it earlier throws
 * UninitializedPropertyAccessException.
 */
package com.norvabex.nativediagnostic.api

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.norvabex.nativediagnostic.Global.GlobalConfig
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.OruApplicationDiag
import com.norvabex.nativediagnostic.callBack.DiagnosticsCompletedListener
import com.norvabex.nativediagnostic.logging.DLog

/**
 * The activity goes into the companion and every launch uses it. Every getInstance call
 * sets it.
 */
class SdkCommunicator private constructor(activity: Activity) {
    init {
        Companion.activity = activity
    }

    companion object {
        private const val TAG = "SdkCommunicator"
        /**
         * The instance holds no state of its own; all shared data lives in the companion fields
         * below.
         */
        private var sdkCommunicator: SdkCommunicator? = null

        /**
         * Anyone can read it, but only the listener-taking getInstance and
         * startDiagnosticsAsService overloads write it. Each such call replaces the stored
         * listener, and passing null clears it.
         */
        var diagosticsCallBack:DiagnosticsCompletedListener?=null
            private set
        private lateinit var activity: Activity
        private lateinit var diagCalls: HandleDiagCalls

        @JvmStatic
        @Synchronized
        fun getInstance(activity: Activity): SdkCommunicator {
            // Only the first call sets the application context and hides the bar; later calls
            // return the existing instance with the new activity stored.
            this.activity = activity
            if (sdkCommunicator == null) {
                // Initialize the application context
                OruApplicationDiag.applicationContext = activity.applicationContext
                sdkCommunicator = SdkCommunicator(activity)
                activity.actionBar?.hide()
            }
            return sdkCommunicator!!
        }

        /**
         * Like the overload above, but it also stores the listener on every call, even when the
         * instance already exists. AppCompatActivity exposes its bar as supportActionBar, so that
         * bar is hidden there; other activities have the framework actionBar hidden.
         */
        @Synchronized
        fun getInstance(
            activity: Activity,
            diagosticsCompletedListener: DiagnosticsCompletedListener?
        ): SdkCommunicator {
            diagosticsCallBack = diagosticsCompletedListener
            this.activity = activity
            if (sdkCommunicator == null) {
                // Initialize the application context
                OruApplicationDiag.applicationContext = activity.applicationContext
                sdkCommunicator = SdkCommunicator(activity)

                // Cast to AppCompatActivity before accessing supportActionBar
                if (activity is AppCompatActivity) {
                    activity.supportActionBar?.hide()
                } else {
                    // Fallback for non-AppCompatActivity
                    activity.actionBar?.hide()
                }
            }
            return sdkCommunicator!!
        }

        // Launch Fragment prodconfig
        private fun launchProdConfigFragment() {
            DLog.d(TAG, "Launching fragment prodconfig")
            try {
                // The extras of the intent given to diagMethodCall are not copied here. A failure
                // to start the activity is only logged.
                val intent = Intent(activity, MainActivity::class.java).apply {
                    putExtra(MainActivity.LAUNCH_PRODCONFIG, true)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                DLog.e(TAG, "launchProdConfigFragment ERROR: ${e.message}")
            }
        }

        @JvmStatic
        fun diagMethodCall(intent: Intent?) {
            // Builds a new HandleDiagCalls from the current activity on every call and replaces
            // diagCalls with it.
            diagCalls = HandleDiagCalls(activity).getInstance()
            val pDiagCall = diagCalls.getDiagCalls(intent)
            // A null result only logs "Null communication", and nothing is launched.
            if (pDiagCall != null) {
                try {
                    // With a null intent the screen still opens, but GlobalConfig keeps the flags
                    // from the earlier launch.
                    if (intent != null) {
                        val isVerification = pDiagCall.isVerification
                        val isBuyerVerification =pDiagCall.isBuyerVerification
                        val isFinalVerification = pDiagCall.isFinalVerify

                        val globalConfig = GlobalConfig.getInstance()

                        DLog.d(TAG, "Intent is not null"+isVerification + isBuyerVerification + pDiagCall.isFinalVerify)
                        // If GlobalConfig is null, the flags are dropped but the launch still goes
                        // ahead.
                        if (globalConfig != null) {
                            globalConfig._isVerification = isVerification
                            globalConfig._isBuyerVerification = isBuyerVerification
                            globalConfig._isFinalVerify = isFinalVerification
                        } else {
                            DLog.e(TAG, "GlobalConfig is null")
                        }


                        launchProdConfigFragment()
                    } else {

                        DLog.d(TAG, "Intent is null")
                        launchProdConfigFragment()

                    }
                } catch (e: Exception) {
                    DLog.e(TAG, "Method Call Exception: $e")
                }
            } else {
                DLog.e(TAG, "Null communication")
            }
        }

        /**
         * The intent built here is only handed to diagMethodCall to be read and is never started
         * itself.
         */
        private fun launchActivity(isVerification: Boolean, buyerVerification: Boolean, finalVerification: Boolean) {
            val intent = Intent(activity, MainActivity::class.java).apply {
                putExtra("isVerification", isVerification)
                putExtra("isBuyerVerification", buyerVerification)
                putExtra("isFinalVerify", finalVerification)
                putExtra("START_DIAGNOSTICS", true)
            }
            diagMethodCall(intent)
        }



        /**
         * Type strings accepted by startDiagnostics; any other value, including null, takes the
         * else branch.
         */
        const val QUICKHEALTHCHECK = "QUICKHEALTHCHECK"
        const val DEEPHEALTHCHECK = "DEEPHEALTHCHECK"
        const val HARDWAREHEALTHCHECK = "HARDWAREHEALTHCHECK"

    }

    /**
     * QUICKHEALTHCHECK gives flags (true, false, false) and sets SHOW_RESULT_SCREEN true.
     * HARDWAREHEALTHCHECK gives (false, true, false), and DEEPHEALTHCHECK or any other type gives
     * all false. Only the QUICKHEALTHCHECK branch writes SHOW_RESULT_SCREEN, so other types keep
     * its earlier value.
     */
    fun startDiagnostics(type: String?) {
        when (type) {
            QUICKHEALTHCHECK -> {
                GlobalConfig.SHOW_RESULT_SCREEN = true
                launchActivity(isVerification = true, buyerVerification = false, finalVerification = false)
            }
            DEEPHEALTHCHECK -> {
                launchActivity(isVerification = false, buyerVerification = false, finalVerification = false)
            }
            HARDWAREHEALTHCHECK -> {
                launchActivity(isVerification = false, buyerVerification = true, finalVerification = false)
            }
            else -> {
                launchActivity(isVerification = false, buyerVerification = false, finalVerification = false)
            }
        }
    }


    /*
    * @param isVerification - true if the diagnostics is for verification purpose
    * @param buyerVerification - true if the diagnostics is for buyer verification purpose
    * @param finalVerification - true if the diagnostics is for final verification purpose
    */
     fun startDiagnosticsAsService(
        isVerification: Boolean,
        buyerVerification: Boolean,
        finalVerification: Boolean
    ) {
        // Only a true isVerification writes SHOW_RESULT_SCREEN, setting it false. A false
        // isVerification leaves it as it was, for example still true after an earlier
        // QUICKHEALTHCHECK.
        val calIsVerification = isVerification;
        if (calIsVerification) {
            GlobalConfig.SHOW_RESULT_SCREEN = false
        }

        launchActivity(
            isVerification = isVerification,
            buyerVerification = buyerVerification,
            finalVerification = finalVerification
        )
    }

     fun startDiagnosticsAsService(
        isVerification: Boolean,
        buyerVerification: Boolean,
        finalVerification: Boolean,
        diagnosticsCompletedListener: DiagnosticsCompletedListener?
    ) {
        // Replaces the stored listener, even with null, then handles the flags exactly as the
        // overload above does.
        diagosticsCallBack = diagnosticsCompletedListener
        val calIsVerification = isVerification;
        if (calIsVerification) {
            GlobalConfig.SHOW_RESULT_SCREEN = false
        }

        launchActivity(
            isVerification = isVerification,
            buyerVerification = buyerVerification,
            finalVerification = finalVerification
        )
    }


}

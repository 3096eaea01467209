package com.norvabex.nativediagnostic.Tests.result

import android.app.ProgressDialog

import java.util.Timer
import java.util.TimerTask

/**
 * Dismisses the fragment's server-connect progress dialog and cancels the timer that ran it.
 */
class DismissProgressTask(private val fragment: ResultSummeryFragment, private val timer: Timer) :  TimerTask() {
    /**
     * Runs on the Timer's own thread; cancelling stops any further scheduled runs.
     */
    override fun run() {
        val progressDialog: ProgressDialog = fragment.progressDialogServerConnect!!
        progressDialog.dismiss()
        timer.cancel()
    }
}

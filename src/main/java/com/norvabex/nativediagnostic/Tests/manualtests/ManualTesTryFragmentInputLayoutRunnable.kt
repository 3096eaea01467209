package com.norvabex.nativediagnostic.Tests.manualtests

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * isTestRunning and cycles are copied when the Runnable is built, so run() passes those values,
 * not later ones.
 */
class ManualTesTryFragmentInputLayoutRunnable(private val progressBar: ProgressBar, private val layout2: LinearLayout, private val fragment: ManualTesTryFragment, private val statusTextView: TextView, private val testname: String, private val senddataLayout: LinearLayout, private val isTestRunning: Boolean, private val layout: LinearLayout, private val startButton: Button, private val cycles: Int, private val endButton: Button, private val skipButton: Button, private val passButton: Button, private val failButton: Button, private val timerBtn: Button, private val recyclerView: Button, private val layout1: Button) : Runnable {
    // Forwards the captured views to the fragment's input layout update
    override fun run() {
        // Names here do not always match their types: cycles is the row position, the three
        // layouts are the retry row and the two digit rows, and the buttons are the digits 1 to 8.
        fragment.inputLayout(cycles, progressBar, layout2, senddataLayout, layout, statusTextView, isTestRunning, testname, startButton, endButton, skipButton, passButton, failButton, timerBtn, recyclerView, layout1)
    }
}

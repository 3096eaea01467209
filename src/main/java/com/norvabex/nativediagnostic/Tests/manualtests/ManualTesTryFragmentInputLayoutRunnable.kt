package com.norvabex.nativediagnostic.Tests.manualtests

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * assignVisibilityValue and position are copied when the Runnable is built, so run() passes those
 * values, not later ones.
 */
class ManualTesTryFragmentInputLayoutRunnable(private val progressBar: ProgressBar, private val retryLayout: LinearLayout, private val fragment: ManualTesTryFragment, private val priorMessage: TextView, private val testName: String, private val digLayout: LinearLayout, private val assignVisibilityValue: Boolean, private val numLayout2: LinearLayout, private val buttonOne: Button, private val position: Int, private val buttonTwo: Button, private val buttonThree: Button, private val buttonFour: Button, private val buttonFive: Button, private val buttonSix: Button, private val buttonSeven: Button, private val buttonEight: Button) : Runnable {
    // Forwards the captured views to the fragment's input layout update
    override fun run() {
        // The buttons are the digits 1 to 8.
        fragment.inputLayout(position, progressBar, retryLayout, digLayout, numLayout2, priorMessage, assignVisibilityValue, testName, buttonOne, buttonTwo, buttonThree, buttonFour, buttonFive, buttonSix, buttonSeven, buttonEight)
    }
}

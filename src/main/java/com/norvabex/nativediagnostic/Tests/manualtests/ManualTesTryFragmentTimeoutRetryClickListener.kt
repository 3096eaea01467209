package com.norvabex.nativediagnostic.Tests.manualtests

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The test name comes first and the clicked view comes last, in StartClickTestCallBack.onRetryClick's
 * order; the names follow that method's parameters.
 */
class ManualTesTryFragmentTimeoutRetryClickListener(private val testName: String, private val fragment: ManualTesTryFragment, private val priorMessage: TextView, private val testDescription: TextView, private val timerText: TextView, private val viewOne: Button, private val viewTwo: Button, private val viewThree: Button, private val viewFour: Button, private val viewFive: Button, private val viewSix: Button, private val viewSeven: Button, private val viewEight: Button, private val mainLayout: LinearLayout, private val retryLayout: LinearLayout, private val numLayout1: LinearLayout, private val numLayout2: LinearLayout) : View.OnClickListener {
    // Forwards the captured views and the clicked view to the timeout popup's retry handler
    override fun onClick(v: View) {
        StartClickTestCallBack.onRetryClick(testName, fragment, priorMessage, testDescription, timerText, viewOne, viewTwo, viewThree, viewFour, viewFive, viewSix, viewSeven, viewEight, mainLayout, retryLayout, numLayout1, numLayout2, v)
    }
}

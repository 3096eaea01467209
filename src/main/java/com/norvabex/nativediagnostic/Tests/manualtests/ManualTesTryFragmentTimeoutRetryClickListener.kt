package com.norvabex.nativediagnostic.Tests.manualtests

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * type comes first and the clicked view comes last. StartClickTestCallBack.onRetryClick takes the
 * same order, since names and types do not line up.
 */
class ManualTesTryFragmentTimeoutRetryClickListener(private val type: String, private val fragment: ManualTesTryFragment, private val mainW: TextView, private val runtestView: TextView, private val timerBtn: TextView, private val failBtn: Button, private val rerun: Button, private val runTest: Button, private val resultA: Button, private val resultB: Button, private val resultC: Button, private val resultD: Button, private val backBtn: Button, private val dialog: LinearLayout, private val skip: LinearLayout, private val pass: LinearLayout, private val submit: LinearLayout) : View.OnClickListener {
    // Forwards the captured views and the clicked view to the timeout popup's retry handler
    override fun onClick(v: View) {
        StartClickTestCallBack.onRetryClick(type, fragment, mainW, runtestView, timerBtn, failBtn, rerun, runTest, resultA, resultB, resultC, resultD, backBtn, dialog, skip, pass, submit, v)
    }
}

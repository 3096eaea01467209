package com.norvabex.nativediagnostic.Tests.manualtests

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Values are passed by position to ManualTesTryStartListener.handleClick, so the order matters and
 * the names follow that method's parameters.
 */
class ManualTesTryFragmentRetryClickListener(private val fragment: ManualTesTryFragment, private val countdownTimer: TextView, private val testName: String, private val earPhoneBack: LinearLayout, private val numLayout1: LinearLayout, private val retryLayout: LinearLayout, private val numLayout2: LinearLayout, private val progressBar: ProgressBar, private val mPriorMessage: TextView, private val mTestDiscription: TextView, private val chkHardKeyTestRcView: RecyclerView, private val one: Button, private val two: Button, private val three: Button, private val four: Button, private val five: Button, private val six: Button, private val seven: Button, private val eight: Button) : View.OnClickListener {
    // Forwards the captured views and the clicked view to the row's Retry handler
    override fun onClick(v: View) {
        // The clicked view is added as the last argument, after the captured values.
        ManualTesTryStartListener.handleClick(fragment, countdownTimer, testName, earPhoneBack, numLayout1, retryLayout, numLayout2, progressBar, mPriorMessage, mTestDiscription, chkHardKeyTestRcView, one, two, three, four, five, six, seven, eight, v)
    }
}

package com.norvabex.nativediagnostic.Tests.manualtests

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Values are passed by position to ManualTesTryStartListener.handleClick, so the order matters more
 * than the names. Some names, such as passBtn typed RecyclerView, do not match their types.
 */
class ManualTesTryFragmentRetryClickListener(private val fragment: ManualTesTryFragment, private val testname: TextView, private val layout1: String, private val setupBtn: LinearLayout, private val layout2: LinearLayout, private val layout: LinearLayout, private val content: LinearLayout, private val testTitle: ProgressBar, private val testdesc: TextView, private val startBtn: TextView, private val passBtn: RecyclerView, private val infoBtn: Button, private val failBtn: Button, private val timerBtn: Button, private val button: Button, private val button1: Button, private val button2: Button, private val button3: Button, private val button4: Button) : View.OnClickListener {
    // Forwards the captured views and the clicked view to the row's Retry handler
    override fun onClick(v: View) {
        // The clicked view is added as the last argument, after the captured values.
        ManualTesTryStartListener.handleClick(fragment, testname, layout1, setupBtn, layout2, layout, content, testTitle, testdesc, startBtn, passBtn, infoBtn, failBtn, timerBtn, button, button1, button2, button3, button4, v)
    }
}

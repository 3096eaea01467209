/*
 * Binds the manual test list and routes each row's buttons to listeners the fragment sets. Start
 * goes to onStartClicked with the row's views and Skip to onSkipClicked; in the answer state, Pass
 * goes to onRetryClicked and Fail to onFailClicked. currentTestPosition and the session's current
 * manual test decide what a row shows, and the adapter also writes the first-test and
 * assistant-test values of SessionViewModel. While the list is attached, it forwards each non-null
 * current manual test to onMessagePassed.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.Tests.SessionViewModel
import com.norvabex.nativediagnostic.models.diagnostics.ManualTestItem

/**
 * Rows of the manual test list. A row with a result shows it; the row at currentTestPosition is the
 * one the user acts on: Start and Skip, or Pass and Fail when the session waits for the user's
 * answer on that test (the session's current manual test names it, e.g. "CallTest" after the call).
 * The views of the row are handed to the start listener, which runs in-row tests in them.
 */
class ManualTestTryAdapter(
    private val activity: Activity?,
    private val recyclerView: RecyclerView,
    private val sessionModel: SessionViewModel
) : RecyclerView.Adapter<ManualTestTryAdapter.ViewHolder>() {

    /**
     * setDataList stores the caller's list itself, so later changes to it show after the next
     * notify call.
     */
    private var dataList: MutableList<ManualTestItem> = ArrayList()
    /**
     * Index of the row that shows controls. Start also sets it to the clicked row.
     */
    var currentTestPosition: Int = 0

    /**
     * Every listener is optional. A click with no listener set does nothing.
     */
    private var startClickListener: onStartClicked? = null
    private var skipClickListener: onSkipClicked? = null
    private var failClickListener: onFailClicked? = null
    private var retryClickListener: onRetryClicked? = null
    private var messagePassed: onMessagePassed? = null

    interface onStartClicked {
        fun onStartClick(
            testName: String, position: Int, mPriorMessage: TextView,
            countdownTimer: TextView,
            chkHardKeyTestRcView: RecyclerView,
            retryLayout: LinearLayout,
            retryBtn: Button,
            failBtn: Button,
            earPhoneBack: LinearLayout,
            progressBar: ProgressBar,
            numLayout1: LinearLayout,
            numLayout2: LinearLayout,
            one: Button,
            two: Button,
            three: Button,
            four: Button,
            five: Button,
            six: Button,
            seven: Button,
            eight: Button,
            completeLayout: LinearLayout,
            mTestDiscription: TextView
        )
    }

    interface onSkipClicked {
        fun onSkipClick(selectedTest: String?, position: Int, recyclerView: RecyclerView)
    }

    interface onFailClicked {
        fun onFailClicked(selectedTest: String?, position: Int)
    }

    /**
     * The Pass answer of a row that waits for the user's answer.
     */
    interface onRetryClicked {
        fun onRetryClicked(profile: String?, position: Int)
    }

    interface onMessagePassed {
        fun onMessageReceived(message: String)
    }

    /**
     * Passes the session's current manual test on as a message ("LastTest" when all are done).
     */
    private val currentTestObserver = Observer<String?> { message ->
        if (message != null) {
            messagePassed?.onMessageReceived(message)
        }
    }

    init {
        // The assistant gives the start instructions until the first test is started.
        if (sessionModel.isFirstTestRunning().value == null) {
            sessionModel.setFirstTestRunning(true)
        }
        // Messages reach the list only while it is on screen.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // observeForever ignores lifecycles, so the removal on detach is what stops
                // messages once the list leaves the window.
                sessionModel.getCurrentTestManual().observeForever(currentTestObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                sessionModel.getCurrentTestManual().removeObserver(currentTestObserver)
            }
        })
    }

    fun setDataList(dataList: MutableList<ManualTestItem>) {
        this.dataList = dataList
        // Redraws every row, since any row may gain or lose its result.
        notifyDataSetChanged()
    }

    fun setOnStartClickListner(listener: onStartClicked) {
        startClickListener = listener
    }

    fun setOnSkipClickListener(listener: onSkipClicked) {
        skipClickListener = listener
    }

    fun setOnFailClickListner(listener: onFailClicked) {
        failClickListener = listener
    }

    fun setOnRetryClickListner(listener: onRetryClicked) {
        retryClickListener = listener
    }

    fun setOnMessagePassed(listener: onMessagePassed) {
        messagePassed = listener
    }

    /**
     * Makes position the row the user acts on and redraws the list.
     */
    fun notifyCurrentItemChanged(position: Int) {
        currentTestPosition = position
        // Redraws the whole list, because the previous current row also has to hide its controls.
        notifyDataSetChanged()
    }

    fun scrollToPositionAndCenter(recyclerView: RecyclerView?, position: Int) {
        if (recyclerView == null || position < 0) return
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            // Places the row a third of the list's height below the top. For example, with a list
            // 900 px high, the row's top lands 300 px down.
            layoutManager.scrollToPositionWithOffset(position, recyclerView.height / 3)
        } else {
            // Other layout managers only bring the row into view.
            recyclerView.scrollToPosition(position)
        }
    }

    /**
     * Opening help brings back the assistant's start instructions for the next test.
     */
    fun resetStartValue() {
        sessionModel.setFirstTestRunning(true)
    }

    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates with the activity when one is given, otherwise with the parent's context.
        val view = LayoutInflater.from(activity ?: parent.context).inflate(R.layout.manual_test_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataList[position]
        holder.testName.text = item.testName
        holder.profileName.text = item.profileName
        holder.testDescription.text = item.profileDescription
        // Rows are recycled, so every optional part is hidden first and only the parts this row
        // needs are shown again.
        for (view in listOf(
            holder.mainLayout, holder.answerLayout, holder.progressBar, holder.priorMessage,
            holder.testDescription, holder.timerText, holder.keysGrid, holder.numLayout1,
            holder.numLayout2, holder.retryLayout, holder.remedy
        )) {
            view.visibility = View.GONE
        }
        // A null result shows as empty text.
        holder.result.text = item.testResult ?: ""
        // A row with a result shows only that result, plus the remedy on FAIL. It returns before
        // any button is wired.
        if (item.testResult != null) {
            if (item.testResult == "FAIL") {
                holder.remedy.text = item.resultRemedy
                holder.remedy.visibility = View.VISIBLE
            }
            return
        }
        // The last item never shows controls, even when it is the current row.
        if (position != currentTestPosition || item.isLastItem) return

        // Every bind of the current row sets the assistant test, so each redraw repeats it.
        sessionModel.setAssistantTest(item.testImageName)
        // The answer state is chosen by comparing with the row's image name, not the shown test
        // name.
        if (sessionModel.getCurrentTestManual().value == item.testImageName) {
            holder.testDescription.visibility = View.VISIBLE
            holder.answerLayout.visibility = View.VISIBLE
            holder.passBtn.setOnClickListener {
                // Both answers send the row's image name and its position.
                retryClickListener?.onRetryClicked(item.testImageName, position)
            }
            holder.answerFailBtn.setOnClickListener {
                failClickListener?.onFailClicked(item.testImageName, position)
            }
            return
        }
        holder.mainLayout.visibility = View.VISIBLE
        holder.startBtn.setOnClickListener {
            // Set on click as well, so currentTestPosition matches the row whose views the
            // listener receives.
            currentTestPosition = position
            // Set before the listener runs, so the listener already reads false.
            sessionModel.setFirstTestRunning(false)
            // The arguments follow onStartClick's parameter order. holder.mainLayout is passed as
            // earPhoneBack and numsLayout as completeLayout.
            startClickListener?.onStartClick(
                item.testImageName, position, holder.priorMessage, holder.timerText,
                holder.keysGrid, holder.retryLayout, holder.retryBtn, holder.failBtn,
                holder.mainLayout, holder.progressBar, holder.numLayout1, holder.numLayout2,
                holder.one, holder.two, holder.three, holder.four,
                holder.five, holder.six, holder.seven, holder.eight,
                holder.numsLayout, holder.testDescription
            )
        }
        holder.skipBtn.setOnClickListener {
            // Skip also receives the RecyclerView given to the constructor.
            skipClickListener?.onSkipClick(item.testImageName, position, recyclerView)
        }
    }

    /**
     * Looks up each view once per holder. An id missing from manual_test_layout makes findViewById
     * return null, and assigning that to these non-null fields throws.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val testName: TextView = itemView.findViewById(R.id.test_name)
        val result: TextView = itemView.findViewById(R.id.test_result_text)
        val profileName: TextView = itemView.findViewById(R.id.testOneLineDecription)
        val remedy: TextView = itemView.findViewById(R.id.result_sub_text)
        val mainLayout: LinearLayout = itemView.findViewById(R.id.main_layout_manual_test)
        val startBtn: Button = itemView.findViewById(R.id.pos_btn)
        val skipBtn: Button = itemView.findViewById(R.id.neg_btn)
        val progressBar: ProgressBar = itemView.findViewById(R.id.manual_Progressbar)
        val priorMessage: TextView = itemView.findViewById(R.id.prior_message)
        val testDescription: TextView = itemView.findViewById(R.id.test_desc_view)
        val timerText: TextView = itemView.findViewById(R.id.timer_txt)
        val keysGrid: RecyclerView = itemView.findViewById(R.id.id_keys_grid)
        val numsLayout: LinearLayout = itemView.findViewById(R.id.numslayout)
        val numLayout1: LinearLayout = itemView.findViewById(R.id.select_num_views_layout)
        val numLayout2: LinearLayout = itemView.findViewById(R.id.select_num_views_layout1)
        val one: Button = itemView.findViewById(R.id.one)
        val two: Button = itemView.findViewById(R.id.two)
        val three: Button = itemView.findViewById(R.id.three)
        val four: Button = itemView.findViewById(R.id.four)
        val five: Button = itemView.findViewById(R.id.five)
        val six: Button = itemView.findViewById(R.id.six)
        val seven: Button = itemView.findViewById(R.id.seven)
        val eight: Button = itemView.findViewById(R.id.eight)
        val answerLayout: LinearLayout = itemView.findViewById(R.id.manual_test_result_ll)
        /**
         * Pass and Fail of the answer state. retryBtn and failBtn below belong to the retry layout
         * that the start listener uses.
         */
        val passBtn: Button = itemView.findViewById(R.id.submit_btn)
        val answerFailBtn: Button = itemView.findViewById(R.id.cancel_btn)
        val retryLayout: LinearLayout = itemView.findViewById(R.id.retry_Layout)
        val retryBtn: Button = itemView.findViewById(R.id.retry_btn)
        val failBtn: Button = itemView.findViewById(R.id.fail_btn)
    }
}

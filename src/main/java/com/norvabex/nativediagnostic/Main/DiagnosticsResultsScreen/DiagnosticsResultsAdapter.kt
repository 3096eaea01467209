/*
 * Binds diagnostic test results into list tiles, each showing a test name, a result icon and a
 * tinted background. The adapter reads from one of two lists: the live-run command details when
 * the history list is empty, and the history responses otherwise. getItemCount and
 * onBindViewHolder make the same choice, so positions stay in range. While binding live-run rows,
 * it also passes each row's category to an optional listener set through setOnCategorySetListener.
 */
package com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.history.HistoryFragment
import com.norvabex.nativediagnostic.models.diagnostics.PDCommandDetails
import com.norvabex.nativediagnostic.util.TestUtil

class DiagnosticsResultsAdapter(
    private val commandDetails: List<PDCommandDetails>,
    private val commandDetails2: List<HistoryFragment.response>,
    private val context: Context
) : RecyclerView.Adapter<DiagnosticsResultsAdapter.DiagnosticsHolder>() {

    /**
     * Looks up the three child views once, when the holder is created, so rebinding a recycled
     * tile only sets their content.
     */
    class DiagnosticsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var testName: TextView
        var testResultImage: ImageView
        var resultCard: ConstraintLayout

        init {
            testName = itemView.findViewById(R.id.test_name)
            testResultImage = itemView.findViewById(R.id.testResultImage)
            resultCard = itemView.findViewById(R.id.result_layout_stand_alone)

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiagnosticsHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.diagnostics_results_tile_layout_new, parent, false)
        return DiagnosticsHolder(view)
    }



    override fun onBindViewHolder(holder: DiagnosticsHolder, position: Int) {

        val status: String?
        if (commandDetails2.isEmpty()) {
            val commandDetail = commandDetails[position]
            holder.testName.text = commandDetail.commandName?.let { TestUtil.getTestName(it) }
            // The string template turns a null testStatus into the text "null", which matches no
            // branch below and is shown as a failure.
            status = "${commandDetail.testStatus}"
            val category = commandDetail.category
            // This fires on every bind, including rebinds while scrolling, so the listener can
            // receive the same category many times; when no listener is set, nothing is called.
            categorySetListener?.onCategorySet(category)
        } else {
            val commandDetail2 = commandDetails2[position]
            holder.testName.text = TestUtil.getTestName(commandDetail2.commandName)
            status =  commandDetail2.testResult
        }
        when {
            status.equals("pass", ignoreCase = true) || status.equals("OPTIMIZED", ignoreCase = true) -> {
                holder.testResultImage.setImageResource(R.drawable.ic_pass)
                holder.resultCard.setBackgroundResource(R.drawable.test_tile_bg)
            }

            status.equals("skipped", ignoreCase = true) -> {
                holder.testResultImage.setImageResource(R.drawable.ic_skipped)
                holder.resultCard.setBackgroundResource(R.drawable.test_tile_bg_yellow)
            }

            else -> {
                holder.testResultImage.setImageResource(R.drawable.ic_fail)
                holder.resultCard.setBackgroundResource(R.drawable.test_tile_bg_yellow)
            }
        }



    }

    private var categorySetListener: OnCategorySetListener? = null

    fun setOnCategorySetListener(listener: OnCategorySetListener?) {
        categorySetListener = listener
    }

    interface OnCategorySetListener {
        fun onCategorySet(category: String)
    }

    override fun getItemCount(): Int {

        // This must pick the same list as onBindViewHolder; for example, 5 live details and an
        // empty history list give a count of 5.
        val list: List<*>?= if (commandDetails2.isEmpty()) commandDetails else commandDetails2
        return list!!.size
    }
}

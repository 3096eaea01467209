/*
 * Shows one page of diagnostic history: the stored results of a single run as a list headed by
 * that run's start date, or a no-data message when there are no results. The page index, result
 * list and start timestamp all come in through the constructor. onCreateView inflates the layout,
 * switches visibility between the two states and passes the results to DiagnosticsResultsAdapter.
 */
package com.norvabex.nativediagnostic.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvabex.nativediagnostic.Main.DiagnosticsResultsScreen.DiagnosticsResultsAdapter
import com.norvabex.nativediagnostic.R
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.logging.DLog
import com.norvabex.nativediagnostic.util.AppUtilsDiag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HistoryPageFragment(val index: Int = 0, val retrievedDetails: List<HistoryFragment.response> = emptyList(), val startDateTime: Long = 0) : Fragment() {

    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.history1_fragment, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        val noDataTextView: TextView = view.findViewById(R.id.no_data_text)
        val typeText: TextView = view.findViewById(R.id.type_text)
        val typeLayout: LinearLayout = view.findViewById(R.id.type_Layout)
        recyclerView.layoutManager = LinearLayoutManager(context)
        DLog.d("HistoryFragment $index", AppUtilsDiag.getDeviceId(APPIDiag.getAppContext()).toString())
        // With no results, the list, the date text and its surrounding layout are all hidden, so
        // only the no-data text remains.
        if (retrievedDetails.isEmpty()) {
            noDataTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            typeLayout.visibility = View.GONE
            typeText.visibility = View.GONE
            println("History list: retrievedDetails  details are null")
        } else {
            noDataTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            typeText.visibility = View.VISIBLE
            // The header shows only the day the run started, formatted from startDateTime.
            typeText.text = convertToDateFormat(startDateTime)

            // If the fragment has no context, the adapter is null and the list shows no rows. The
            // results go in the second argument and the first is always empty.
            val diagnosticsAdapter = context?.let { DiagnosticsResultsAdapter(emptyList(), retrievedDetails, it) }

            recyclerView.adapter = diagnosticsAdapter
        }
        return view
    }

    /**
     * The timestamp is read as epoch milliseconds and formatted in the device's default locale and
     * time zone.
     */
    fun convertToDateFormat(timestamp: Long): String {
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        val date = Date(timestamp)
        return dateFormat.format(date)
    }

}

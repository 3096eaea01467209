package com.norvabex.nativediagnostic.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.norvabex.nativediagnostic.Main.HomeScreenFragment
import com.norvabex.nativediagnostic.Main.MainActivity
import com.norvabex.nativediagnostic.Main.PreferenceHelper
import com.norvabex.nativediagnostic.R

/**
 * "Diagnostic History": one page per saved session, newest first, or a no-data text when nothing
 * was saved yet. Back returns to the Home screen, which this fragment replaced.
 */
class HistoryFragment : Fragment() {

    /** One test of a saved session. */
    class response(val commandName: String, val testResult: String?)

    /** One saved session: its tests and the time it was saved (epoch milliseconds). */
    class CommandResponse(val commandDetails: List<response>, val startDateTime: Long)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        val viewPager: ViewPager2 = view.findViewById(R.id.view_pager)
        val noDataText: TextView = view.findViewById(R.id.no_data_text)

        val history = PreferenceHelper.getInstance(requireContext()).getTestDetails()
            .sortedByDescending { it.startDateTime }
        if (history.isEmpty()) {
            noDataText.visibility = View.VISIBLE
            viewPager.visibility = View.GONE
        } else {
            noDataText.visibility = View.GONE
            viewPager.adapter = HistoryPagerAdapter(this, history)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.let {
            it.showActionBar()
            it.setUpActionBar()
        }
    }

    fun handleBackPress() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, HomeScreenFragment())
            .commit()
    }
}

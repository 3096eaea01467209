/*
 * Feeds ViewPager2 one HistoryPageFragment per CommandResponse, so the page count equals the list
 * size.
 */
package com.norvabex.nativediagnostic.history

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class HistoryPagerAdapter(fragment: Fragment, val listSize: List<HistoryFragment.CommandResponse>) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int {
        return listSize.size
    }

    /**
     * The results and the start time both come from the same entry at this position.
     */
    override fun createFragment(position: Int): Fragment {
        return HistoryPageFragment(
            position,
            listSize[position].commandDetails,
            listSize[position].startDateTime
        )
    }
}

/*
 * Orders TestInfo entries so that those with no display name come first, then by ascending result
 * sorting index, with ties broken by display name.
 */
package com.norvabex.nativediagnostic.util

import com.norvabex.nativediagnostic.models.diagnostics.TestInfo

class ResultComparator : Comparator<TestInfo> {
    override fun compare(o1: TestInfo, o2: TestInfo): Int {
        val displayName1 = o1.displayName
        val displayName2 = o2.displayName
        if (displayName1 == null && displayName2 == null) {
            return 0
        }
        if (displayName1 == null) {
            return -1
        }
        if (displayName2 == null) {
            return 1
        }
        // Both names are non-null from here on; for example, indexes 2 and 5 give a negative
        // result, so the index-2 entry sorts first whatever its name.
        val res = o1.respectiveResultSortingIndex.compareTo(o2.respectiveResultSortingIndex)
        if (res == 0) {
            return displayName1.compareTo(displayName2)
        }
        return res
    }
}

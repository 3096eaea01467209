package com.norvabex.nativediagnostic.Tests.result

/**
 * Matches the "WLANOnTest" test name.
 */
internal object WlanOnTestMatcher : (String) -> Boolean {
    /**
     * Exact, case-sensitive match; "WlanOnTest" or padded names are not matched.
     */
    override fun invoke(testName: String): Boolean = testName == "WLANOnTest"
}

package com.norvabex.nativediagnostic.Tests.result

/**
 * Matches the "WLANOffTest" test name.
 */
internal object WlanOffTestMatcher : (String) -> Boolean {
    /**
     * Exact, case-sensitive match; "WlanOffTest" or padded names are not matched.
     */
    override fun invoke(testName: String): Boolean = testName == "WLANOffTest"
}

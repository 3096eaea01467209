package com.norvabex.nativediagnostic.Tests.result

/**
 * Matches the "BluetoothOffTest" test name.
 */
internal object BluetoothOffTestMatcher : (String) -> Boolean {
    /**
     * Exact, case-sensitive match; variants like "bluetoothofftest" are not matched.
     */
    override fun invoke(testName: String): Boolean = testName == "BluetoothOffTest"
}

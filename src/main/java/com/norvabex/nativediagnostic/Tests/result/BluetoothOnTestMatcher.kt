package com.norvabex.nativediagnostic.Tests.result

/**
 * Matches the "BluetoothOnTest" test name.
 */
internal object BluetoothOnTestMatcher : (String) -> Boolean {
    /**
     * Exact, case-sensitive match; variants like "bluetoothontest" are not matched.
     */
    override fun invoke(testName: String): Boolean = testName == "BluetoothOnTest"
}

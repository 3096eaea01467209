package com.norvabex.nativediagnostic.models.diagnostics

/**
 * One row of the manual test list. testImageName holds the test id (e.g. "SpeakerTest"); testName
 * is the name shown. testResult stays null until the test is passed, failed or skipped.
 */
class ManualTestItem(
    val testName: String,
    val profileName: String,
    val resultRemedy: String,
    val testImageName: String,
    var testResult: String?,
    val profileDescription: String
) {
    /**
     * Set once every test of the list has a result; the row then offers no more actions.
     */
    var isLastItem: Boolean = false
}

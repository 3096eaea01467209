package com.norvabex.nativediagnostic.models.diagnostics

/**
 * One test of a finished session as it is shown on the result screen and kept in the history:
 * the test id, its status ("PASS", "FAIL", "SKIPPED", "OPTIMIZED") and its category.
 */
class PDCommandDetails(
    var commandName: String?,
    var testStatus: String?,
    var category: String
)

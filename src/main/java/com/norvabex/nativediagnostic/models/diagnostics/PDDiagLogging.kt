package com.norvabex.nativediagnostic.models.diagnostics

/**
 * The log data of the current session (GlobalConfig.logData): its id and the result of every
 * test run in it.
 */
class PDDiagLogging(
    var sessionId: Long?,
    var commandDetails: List<PDCommandDetails>
)

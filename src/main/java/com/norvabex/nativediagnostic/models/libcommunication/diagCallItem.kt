package com.norvabex.nativediagnostic.models.libcommunication

/** The kind of session a caller asked for, read from the launching intent's extras. */
class diagCallItem(
    val isVerification: Boolean,
    val isBuyerVerification: Boolean,
    val isFinalVerify: Boolean
)

package com.norvabex.nativediagnostic.libs.batterydiaglib.core.test

/**
 * Enum representing different states of diagnostic test.
 */
enum class TestState {
    STARTED,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED,
}

/*
 * Defines numeric result codes and maps each one to a readable message in a SparseArray, filled
 * once when the object is first initialized. Negative codes cover unknown errors, unsupported
 * devices, cancellation, low battery, insufficient data and configuration errors. Codes 100 to 102
 * report threshold outcomes. Callers look up a message with resultCodes[code], which returns null
 * for any code that was never appended. TestResult is a separate enum whose ordinals are listed
 * beside each entry.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.core

import android.util.SparseArray

object ResultCodes {
    const val UNKNOWN_ERROR: Int = -100
    const val UNSUPPORTED_DEVICE_QUICKTEST: Int = -200
    const val UNSUPPORTED_DEVICE_DRAINTEST: Int = -201
    const val UNSUPPORTED_DEVICE_DRAINTEST_CONSTANT_CURRENT: Int =
        -202

    const val TEST_CANCELLED: Int = -300

    const val BATTERY_LOW_THAN_THRESHOLD: Int = -301

    const val INSUFFICIENT_DATA: Int = -302

    const val SOH_LESS_THAN_THRESHOLD: Int = 100
    const val SOH_MORE_THAN_THRESHOLD: Int = 101

    const val CYCLE_COUNT_MORE_THAN_THRESHOLD: Int = 102

    const val CONFIG_ERROR_SOC_LESS_THAN_THRESHOLD: Int = -600
    const val CONFIG_ERROR_DRAIN_RANGE: Int = -601
    const val CONFIG_ERROR_SOH_THRESHOLD: Int = -602

    /**
     * The array is keyed by the constants above. append accepts these keys even though they are
     * not added in ascending order.
     */
    var resultCodes: SparseArray<String> = SparseArray()

    /**
     * Runs once, on first access to ResultCodes, before any lookup can read the array.
     */
    init {
        resultCodes.append(UNKNOWN_ERROR, "Unknown error has occurred")
        resultCodes.append(
            UNSUPPORTED_DEVICE_QUICKTEST,
            "Device is not supported for Quick test"
        )
        resultCodes.append(
            UNSUPPORTED_DEVICE_DRAINTEST,
            "Device is not supported for Drain test"
        )
        resultCodes.append(
            UNSUPPORTED_DEVICE_DRAINTEST_CONSTANT_CURRENT,
            "Current values are static. Device is not supported for Drain test"
        )
        resultCodes.append(TEST_CANCELLED, "Test has been cancelled")
        resultCodes.append(
            BATTERY_LOW_THAN_THRESHOLD,
            "Current battery level is lower than threshold"
        )
        resultCodes.append(INSUFFICIENT_DATA, "Insufficient data to estimate SoH")
        resultCodes.append(SOH_LESS_THAN_THRESHOLD, "SoH is less than threshold")
        resultCodes.append(SOH_MORE_THAN_THRESHOLD, "SoH is more than threshold")
        resultCodes.append(
            CYCLE_COUNT_MORE_THAN_THRESHOLD,
            "Cycle count is more than threshold"
        )

        resultCodes.append(
            CONFIG_ERROR_SOC_LESS_THAN_THRESHOLD,
            "Current battery level is less than the required minimum"
        )
        resultCodes.append(
            CONFIG_ERROR_DRAIN_RANGE,
            "Value of drain range is incorrect"
        )
        resultCodes.append(
            CONFIG_ERROR_SOH_THRESHOLD,
            "Value of SoH threshold is incorrect"
        )
    }

    /**
     * Ordinals follow declaration order, as the trailing comments show, so reordering entries
     * changes any value derived from an ordinal.
     */
    enum class TestResult {
        GOOD,  // 0
        NORMAL,  // 1
        BAD,  // 2
        ERROR,  // 3
        UNSUPPORTED,  // 4
        UNSUPPORTED_SF,  // 5
        UNSUPPORTED_A_API // 6
    }
}

/*
 * Holds the outcome of one battery test run as a mutable Serializable record: the graded result
 * and reason, state of health, the thresholds it was graded against, start and end charge levels,
 * test time and upload status. A full result can carry a quick test's result in
 * quickTestResultInfo.
 */
package com.norvabex.nativediagnostic.models.battery

import com.norvabex.nativediagnostic.libs.batterydiaglib.core.ResultCodes

import java.io.Serializable

class ActivityResultInfo : Serializable {
    /**
     * Stays ERROR until a caller overwrites it.
     */
    var testResult = ResultCodes.TestResult.ERROR
    var resultReason: String? = null
    var soh = 0.0
    var goodThreshold = 0
    var mediumThreshold = 0
    var profilePath: String? = null
    var isQuickTest = false
    var startSoc = 0
    var endSoc = 0
    var testTime: Long = 0
    var isS3UploadDone = false
    var isSOHFromCondition = false
    var quickTestResultInfo: ActivityResultInfo? = null
    /**
     * isSOHFromCondition and quickTestResultInfo are left out, so a nested quick-test result never
     * appears in the printed text.
     */
    override fun toString(): String {
        return "ActivityResultInfo{" +
                "testResult=" + testResult +
                ", resultReason='" + resultReason + '\'' +
                ", soh=" + soh +
                ", goodThreshold=" + goodThreshold +
                ", mediumThreshold=" + mediumThreshold +
                ", profilePath='" + profilePath + '\'' +
                ", quickTest=" + isQuickTest +
                ", startSoc=" + startSoc +
                ", endSoc=" + endSoc +
                ", testTime=" + testTime +
                ", s3UploadDone=" + isS3UploadDone +
                '}'
    }
}

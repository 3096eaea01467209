/*
 * Decides whether a device identifier passes an IMEI test, returning a TestResultDiag with
 * resultCode 0 for pass, 1 for fail, or 6 for empty or MAC-shaped input. getIMEIStatus splits
 * comma lists and sends each entry to validatingIMEI, whose rule depends on the phone type. On GSM
 * the entry must be a 15-digit string that is not all zeros and is Luhn-valid, while CDMA or
 * no-radio devices may get a Luhn digit appended and then pass on length. The deprecated overload
 * uses imeiNumber, read from TelephonyManager with a reflective Build fallback.
 */
package com.norvabex.nativediagnostic.libs.imei

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag
import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestResultDiag
import java.util.regex.Pattern

class TestIMEI {
    // Appends a Luhn check digit to the given MEID
    private fun getImeiFromMeidLuhnAlgorithm(strMeid: String): String {
        var paddingTemp: Int
        var sum = 0
        val paddingDigit = 9
        val indexMod2Val = 0
        val strChar = strMeid.toCharArray()
        for (i in strChar.indices) {
            var singleDigit = Character.getNumericValue(strChar[i])
            // Odd indices are doubled, which for a 14-digit input includes the last one, the digit
            // beside the appended check digit.
            if (i % 2 != indexMod2Val) {
                singleDigit *= 2
                if (singleDigit > 9) {
                    singleDigit = singleDigit / 10 + singleDigit % 10
                }
            }
            sum += singleDigit
        }
        // sum * 9 % 10 equals (10 - sum % 10) % 10, the digit that makes the total a multiple of
        // 10: for "12", 1 + 2*2 = 5 and 45 % 10 = 5, giving "125".
        paddingTemp = sum * paddingDigit
        paddingTemp %= 10
        return strMeid + paddingTemp
    }

    @Deprecated("")
    fun getIMEIStatus(): TestResultDiag {
        return getIMEIStatus(imeiNumber)
    }

    /**
     * Empty or null input and any string validateMac accepts both get code 6 with the
     * access-denied text rather than code 1.
     */
    fun getIMEIStatus(strIMEI: String?): TestResultDiag {
        if (!TextUtils.isEmpty(strIMEI)) {
            if (!this.validateMac(strIMEI!!)) {
                if (strIMEI.contains(",")) {
                    val arrIMEI = strIMEI.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                    var imeiStatus: TestResultDiag? = TestResultDiag()
                    imeiStatus!!.resultCode = 1
                    imeiStatus.resultDescription = "IMEI Test is Failed"
                    for (singleIMEI in arrIMEI) {
                        if (!TextUtils.isEmpty(singleIMEI)) {
                            imeiStatus = validatingIMEI(singleIMEI)
                            // The first entry that does not pass ends the loop; if no entry is
                            // non-empty, as for ",,", the preset code 1 failure is returned.
                            if (imeiStatus.resultCode != 0) {
                                break
                            }
                        }
                    }
                    return imeiStatus!!
                } else {
                    return validatingIMEI(strIMEI)
                }
            }
        }
        val testResultDiag = TestResultDiag()
        testResultDiag.resultCode = 6
        testResultDiag.resultDescription =
            TEST_RESULT_PERMISSION_NOT_GRANTED_DESCRIPTION
        return testResultDiag
    }

    private fun validatingIMEI(strIMEI: String): TestResultDiag {
        var imeiString: String
        val imeiStatus = TestResultDiag()
        imeiStatus.resultCode = 1
        imeiStatus.resultDescription =
            TEST_FAIL_DESCRIPTION
        val telMgr =
            APPIDiag.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (telMgr.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            // Any exception, such as toLong rejecting non-digits inside isValidIMEI, is swallowed
            // and leaves code 1.
            try {
                if (strIMEI.trim { it <= ' ' }.length == 15) {
                    if (!(strIMEI.trim { it <= ' ' } == "000000000000000")) {
                        // Receives the trimmed string, so surrounding spaces do not reach toLong.
                        if (isValidIMEI(strIMEI.trim { it <= ' ' })) {
                            imeiStatus.resultCode = 0
                            imeiStatus.resultDescription = TEST_PASS_DESCRIPTION
                        }
                    }
                }
            } catch (exc: Exception) {
            }
        } else if ((telMgr.phoneType == TelephonyManager.PHONE_TYPE_CDMA
                    || telMgr.phoneType == TelephonyManager.PHONE_TYPE_NONE)
        ) {
            imeiString = strIMEI
            val str: String = getProp("telephony.lteOnCdmaDevice")
            // getProp yields "" when the property can't be read, so then only the 14-character
            // test applies. A 14-character MEID gets a Luhn digit and passes at 15, and with the
            // property "1" a 15-digit input reaches 16 and still passes.
            if (str.trim { it <= ' ' } == "1"
                || strIMEI.length == 14
            ) {
                imeiString = getImeiFromMeidLuhnAlgorithm(strIMEI)
            }
            // Only length decides here; phone types other than GSM, CDMA or none keep code 1.
            if ((imeiString.length == 14
                        || imeiString.length == 15
                        || imeiString.length == 16)
            ) {
                imeiStatus.resultCode = 0
                imeiStatus.resultDescription = TEST_PASS_DESCRIPTION
            }
        }
        return imeiStatus
    }

    /**
     * Falls back to the Build field SERIAL when deviceId is empty or throws, for example a
     * SecurityException without permission; "" from both leads getIMEIStatus() to code 6.
     */
    val imeiNumber: String
        get() {
            var deviceId = ""
            val telMgr =
                APPIDiag.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                deviceId = telMgr.deviceId ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (deviceId.isEmpty()) {
                try {
                    deviceId = buildFieldUsingReflection("SERIAL")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return deviceId
        }

    /**
     * Matches "00:1A:2B:3C:4D:5E" and also "001A2B3C4D5E", since each separator is optional; the
     * anchors make find() a whole-string match.
     */
    fun validateMac(mac: String): Boolean {
        val macAddress =
            "^(\\p{XDigit}{2}[:.-]?){5}\\p{XDigit}{2}$"
        val pattern = Pattern.compile(macAddress)
        val macAddressHelper = pattern.matcher(mac)
        return macAddressHelper.find()
    }

    // Reads a system property through the hidden android.os.SystemProperties class
    @SuppressLint("PrivateApi")
    private fun getProp(s: String?): String {
        var lteOnCdmaDevice = ""
        // get is static, so the receiver passed to invoke is ignored; any failure leaves "".
        try {
            val systemPropertiesClass =
                APPIDiag.getAppContext()
                    .classLoader.loadClass("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            lteOnCdmaDevice = getMethod.invoke(systemPropertiesClass, s) as String
        } catch (exception: Exception) {
        }
        return lteOnCdmaDevice
    }

    private fun buildFieldUsingReflection(serial: String): String {
        var fieldValue = ""
        try {
            // Reads a static Build field by name, so the object given to the getter is ignored;
            // any failure, including a non-String value, yields "".
            val field = Build::class.java.getDeclaredField(serial)
            field.isAccessible = true
            fieldValue = field[Build::class.java] as String
        } catch (exception: Exception) {
        }
        return fieldValue
    }

    // Luhn check over a 15-digit IMEI
    private fun isValidIMEI(imeiString: String): Boolean {
        var len = imeiString.length
        var longItem = imeiString.toLong()
        if (len != 15) return false
        var sum = 0
        // Digits are taken from the right as len counts down from 15, so even positions from the
        // left are doubled: 490154203237518 sums to 60 and passes.
        while (len > 0) {
            var n: Int
            n = (longItem % 10L).toInt()
            if (len % 2 == 0) n *= 2
            sum += sumDig(n)
            longItem /= 10
            len--
        }
        if (sum % 10 == 0) return true
        return false
    }

    companion object {
        private const val TEST_FAIL_DESCRIPTION = "IMEI Test is Failed"
        private const val TEST_PASS_DESCRIPTION = "IMEI test is Passed"
        private const val TEST_RESULT_PERMISSION_NOT_GRANTED_DESCRIPTION = "Access denied!"
        /**
         * Adds decimal digits, so a doubled 14 becomes 5; zero or negative input gives 0.
         */
        fun sumDig(number: Int): Int {
            var numberTemp: Int
            var sum = 0
            numberTemp = number
            while (numberTemp > 0) {
                sum = sum + numberTemp % 10
                numberTemp /= 10
            }
            return sum
        }
    }
}

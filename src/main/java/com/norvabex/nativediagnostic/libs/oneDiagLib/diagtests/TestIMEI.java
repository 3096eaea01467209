package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates IMEI strings. GSM needs 15 digits, not all zeros, that pass the Luhn check. CDMA and
 * no-radio devices get a length-only check, after an optional MEID check digit is added.
 */
public class TestIMEI {
    private static final String TEST_PASS_DESCRIPTION = "IMEI test is Passed";
    private static final String TEST_FAIL_DESCRIPTION = "IMEI Test is Failed";
    private static final String TEST_RESULT_PERMISSION_NOT_GRANTED_DESCRIPTION = "Access denied!";

    /**
     * This method is to check the status of imei.
     */
    public TestResultDiag getIMEIStatus(String IMEI) {
        TestResultDiag iImeiResult = null;
        //An empty or MAC-like value means the IMEI could not be read, so the test
        //is reported as permission not granted.
        if (TextUtils.isEmpty(IMEI) || validateMac(IMEI)) {
            iImeiResult = new TestResultDiag();
            iImeiResult.setResultCode(6);
            iImeiResult.setResultDescription(TEST_RESULT_PERMISSION_NOT_GRANTED_DESCRIPTION);
            return iImeiResult;
        }
        // A comma-separated list passes only if every non-empty entry passes, and checking stops
        // at the first failure. A list of only empty entries, such as ",", keeps the fail result
        // set here.
        if (IMEI.contains(",")) {
            String IMEI_numbers[] = IMEI.split(",");
            iImeiResult = new TestResultDiag();
            iImeiResult.setResultCode(1);
            iImeiResult.setResultDescription(TEST_FAIL_DESCRIPTION);
            for (String singleIMEI : IMEI_numbers) {
                if (!TextUtils.isEmpty(singleIMEI)) {
                    iImeiResult = validatingIMEI(singleIMEI);
                    if (iImeiResult.getResultCode() != 0) {
                        break;
                    }
                }
            }
        } else {
            iImeiResult = validatingIMEI(IMEI);
        }
        return iImeiResult;
    }

    private TestResultDiag validatingIMEI(String IMEI) {
        TestResultDiag iImeiResult = new TestResultDiag();
        iImeiResult.setResultCode(1);
        iImeiResult.setResultDescription(TEST_FAIL_DESCRIPTION);
        TelephonyManager telephonyManager = (TelephonyManager) APPIDiag.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Other phone types, such as SIP, keep the fail result.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            try {
                // Non-digit input makes isValidIMEI throw, and the catch below leaves the fail
                // result.
                if (IMEI.trim().length() == 15 && (!(IMEI.trim().equals("000000000000000")) && isValidIMEI(IMEI.trim()))) {
                    iImeiResult.setResultCode(0);
                    iImeiResult.setResultDescription(TEST_PASS_DESCRIPTION);
                }
            } catch (Exception ignore) {
            }
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // getProp returns an empty value when reflection fails, so then only the 14-character
            // case converts. A 14-character MEID becomes 15 characters with its check digit. On an
            // LTE-on-CDMA device a 15-character value becomes 16, which the length check still
            // accepts.
            if (getProp("telephony.lteOnCdmaDevice").trim().equals("1") || IMEI.length() == 14) {
                IMEI = getImeiFromMeidLuhnAlgorithm(IMEI);
            }
            if (IMEI.length() == 14 || IMEI.length() == 15 || IMEI.length() == 16) {
                iImeiResult.setResultCode(0);
                iImeiResult.setResultDescription(TEST_PASS_DESCRIPTION);
            }
        }
        return iImeiResult;
    }

    /**
     * This method is to check the status of imei.
     * This method has been deprecated, please use {@link #getIMEIStatus(String)}.
     */
    @Deprecated
    public TestResultDiag getIMEIStatus() {
        return getIMEIStatus(getImeiNumber());

    }

    /**
     * A Mobile Equipment Identifier (MEID) is a worldwide unique
     * phone identifier assigned to Code Division Multiple Access (CDMA) mobile phones
     * To be compatible with networks using the IMEI system, catering to a global market,
     * the CDMA MEID is optionally encoded in electronic serial number (ESN) form
     * as either Electronic Serial Number (ESN) (A0 00 00 xx yy yy in hex) or an International Mobile Equipment Identity (IMEI)
     * using pseudo-IMEI (35xx xx yy yy yy yy yy).
     */
    private String getImeiFromMeidLuhnAlgorithm(String meid) {
        // Appends a Luhn check digit. Characters at odd 0-based positions from the left are
        // doubled and digit-summed, then (9 * sum) % 10 is appended. For example "12" gives 1 + 4
        // = 5, 45 % 10 = 5, so "125". Hex letters count as 10 to 15 via Character.getNumericValue.
        char[] meidCharArr = meid.toCharArray();
        int sum = 0;
        for (int pos = 0; pos < meidCharArr.length; pos++) {
            int num = Character.getNumericValue(meidCharArr[pos]);
            if (pos % 2 != 0) {
                num *= 2;
                if (num > 9) {
                    num = (num / 10) + (num % 10);
                }
            }
            sum += num;
        }
        return meid + ((9 * sum) % 10);
    }

    public String getImeiNumber() {
        String value = "";
        TelephonyManager telephonyMgr = (TelephonyManager) APPIDiag.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            value = telephonyMgr.getDeviceId();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        // Falls back to Build.SERIAL when no device id is available; the result can still be
        // empty.
        if (value == null || value.length() == 0) {
            try {
                value = getBuildFieldUsingReflection("SERIAL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }
/*
 * This method is to read a static field of android.os.Build via reflection.
 */

    private String getBuildFieldUsingReflection(String buildField) {
        String value = "";

        try {
            Field field = Build.class.getDeclaredField(buildField);
            field.setAccessible(true);
            value = (String) field.get(Build.class);
        } catch (Exception ignore) {

        }
        return value;
    }
/*
 * This method is to get value of property defined by this parameter
 */

    private String getProp(String property) {
        String value = "";
        String sysProp = "android.os.SystemProperties";
        try {
            Class<?> c = APPIDiag.getAppContext().getClassLoader().loadClass(sysProp);
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored. Any failure returns an
            // empty value.
            value = (String) get.invoke(c, new String(property));
        } catch (Exception ignore) {

        }
        return value;
    }

    /**
     * Digit sum of a non-negative number; for example, 14 gives 5. Zero or a negative number gives
     * 0.
     */
    static int sumDig(int n) {
        int a = 0;
        while (n > 0) {
            a = a + n % 10;
            n = n / 10;
        }
        return a;
    }

    private boolean isValidIMEI(String n) {
        int len = n.length();
        // Parsing happens before the length check, so non-digit input throws NumberFormatException
        // instead of returning false.
        long num = Long.parseLong(n);

        if (len != 15) {
            return false;
        }

        // Luhn check: every second digit from the right is doubled
        int sum = 0;
        // i is the position of the current digit counted from the left. With 15 digits, the
        // rightmost has i = 15 and is not doubled.
        for (int i = len; i >= 1; i--) {
            int d = (int) (num % 10);
            if (i % 2 == 0) {
                d = 2 * d;
            }

            sum += sumDig(d);
            num = num / 10;
        }
        return (sum % 10 == 0);
    }

    public boolean validateMac(String macAddress) {
        // Matches six hex pairs with optional ':', '.' or '-' separators, for example
        // "AABBCCDDEEFF" or "AA:BB:CC:DD:EE:FF".
        Pattern p = Pattern.compile("^(\\p{XDigit}{2}[:.-]?){5}\\p{XDigit}{2}$");
        Matcher matcher = p.matcher(macAddress);
        return matcher.find();
    }
}

/*
 * Reports whether OEM unlocking is allowed by reading two system properties through reflection.
 * When ro.frp.pst reads empty, the result is code 4. Otherwise, sys.oem_unlock_allowed equal to
 * "1" (case ignored) gives code 0 and any other value gives code 1.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;

public class TestOEMUnlockStatus {
    private static final String TAG = "TestGoogleAccounts";

    public TestResultDiag checkOEMUnlockStatus() {
        TestResultDiag testResultDiag = new TestResultDiag();
        // An empty ro.frp.pst, which also covers a failed read since getProp falls back to "", is
        // treated as the setting not being visible.
        if (!(getProp(APPIDiag.getAppContext(), "ro.frp.pst").isEmpty())) {

            if ("1".equalsIgnoreCase((getProp(APPIDiag.getAppContext(), "sys.oem_unlock_allowed")))) {
                testResultDiag.setResultCode(0);
                testResultDiag.setResultDescription("OEM unlocking setting is enabled in the device");
            } else {
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("OEM unlocking setting is not enabled in the device");
            }

        } else {
            testResultDiag.setResultCode(4);
            testResultDiag.setResultDescription("OEM unlocking setting not visible");
        }
        return testResultDiag;
    }

    /**
     * Gives the property of device by using system property.
     *
     * @param context the context
     * @param prop    the prop
     * @return the prop, or an empty string if it could not be read
     */
    private String getProp(Context context, String prop) {
        String propValue = "";
        try {
            ClassLoader cl = context.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = {String.class};
            Method get = SystemProperties.getMethod("get", paramTypes);
            //Parameters
            Object[] params = new Object[]{new String(prop)};
            // get is static, so invoke ignores the class object passed as receiver; any reflection
            // failure is logged and leaves the empty default.
            propValue = (String) get.invoke(SystemProperties, params);
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception :", e, Log.ERROR);
        }
        return propValue;
    }
}

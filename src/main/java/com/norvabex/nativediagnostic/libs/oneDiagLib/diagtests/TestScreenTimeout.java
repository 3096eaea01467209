/*
 * Extends AFSettings with two methods that always return false and null, so callers must handle a
 * null result.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;

import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSettings;

public class TestScreenTimeout extends AFSettings {

    public boolean improveBrightnessTest(Context context) {
        return false;
    }

    public TestSettingsResult performScreenTimeOutTest(Context context) {
        return null;
    }




}

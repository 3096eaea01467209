/*
 * Reports whether a SIM is present and ready by reading TelephonyManager states and wrapping them
 * in TestResultDiag objects that carry a result code and a readable description. The constructor
 * fetches the telephony service once, and each check method reuses it. checkDefaultSimState looks
 * only at the default SIM. checkCurrentSimState falls back to slot 1 through getSimState before it
 * reports a failure, and uses simStateIntToString to name the states in its description. Code 0
 * marks a ready SIM, 1 a not-ready one, and 8 the case where neither slot reports a card.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.lang.reflect.Method;

/**
 * TestSim checks the card slots to see if a SIM
 * card is inserted and detected by the device.
 */

public class TestSim {

    private TelephonyManager telephonyManager = null;
    private String TAG = "TestSim";
    private TestListener testListener;

    public TestSim() {
        // APPIDiag must already hold an application context when this runs, because the service is
        // looked up only here and every check reads the stored manager.
        telephonyManager = (TelephonyManager) APPIDiag.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Maps the default SIM state straight to a result: only SIM_STATE_READY yields code 0, and
     * every other state, including values with no case below, yields code 1 with a matching
     * description.
     */
    public TestResultDiag checkDefaultSimState() {
        int sim_state = telephonyManager.getSimState();
        TestResultDiag testResultDiag;
        switch (sim_state) {
            case TelephonyManager.SIM_STATE_READY:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(0);
                testResultDiag.setResultDescription("Sim state ready");
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("Sim state unknown");
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("Sim state absent");
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("Sim state puk required");
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("Sim state pin required");
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("Sim state network locked");
                break;
            default:
                testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(1);
                testResultDiag.setResultDescription("Sim state unknown");
                break;
        }

        return testResultDiag;
    }

    /**
     * Passes if either the default SIM or slot 1 is ready. Otherwise it builds a description
     * naming both states and picks between the general failure code 1 and the no-SIM code 8.
     */
    public TestResultDiag checkCurrentSimState() {

        try {

            int simState = telephonyManager.getSimState();

            if (simState != TelephonyManager.SIM_STATE_READY) {
                AppUtils.printLog(TAG, "#sim1 state is not ready : " + simState, null, Log.DEBUG);
                // Slot 1 is read only when the default SIM is not ready; a return of -1 means the
                // per-slot lookup failed.
                int simState2 = getSimState(1);
                if (simState2 != TelephonyManager.SIM_STATE_READY) {
                    AppUtils.printLog(TAG, "#sim2 state is not ready : " + simState2, null, Log.DEBUG);
                    String resultDescription = "Sim is not ready. Current Sim state = " + simStateIntToString(simState);
                    // -1 is not a SIM state, so slot 1 is left out of the text when its lookup
                    // failed; for example default ABSENT with slot result -1 gives only "Current
                    // Sim state = SIM_STATE_ABSENT" and code 1, since -1 matches neither ABSENT
                    // nor UNKNOWN below.
                    if (simState2 != -1) {
                        resultDescription += ", Sim2 state = " + simStateIntToString(simState2);
                    }
                    TestResultDiag testResultDiag = new TestResultDiag();
                    // No SIM in the first slot and none (or unknown) in the second
                    if (simState == TelephonyManager.SIM_STATE_ABSENT
                            && (simState2 == TelephonyManager.SIM_STATE_ABSENT || simState2 == TelephonyManager.SIM_STATE_UNKNOWN)) {
                        // Default ABSENT with slot 1 UNKNOWN gives code 8, while default ABSENT
                        // with slot 1 PIN_REQUIRED gives code 1 because a card is present there.
                        testResultDiag.setResultCode(8);
                    } else {
                        testResultDiag.setResultCode(1);
                    }
                    testResultDiag.setResultDescription(resultDescription);
                    return testResultDiag;
                } else {
                    AppUtils.printLog(TAG, "#sim2 state is  ready", null, Log.DEBUG);
                    // The text names the default SIM's state, not the state of slot 1, which is
                    // the one that passed.
                    String resultDescription = "Sim is ready. Current Sim state = " + simStateIntToString(simState);
                    TestResultDiag testResultDiag = new TestResultDiag();
                    testResultDiag.setResultCode(0);
                    testResultDiag.setResultDescription(resultDescription);
                    return testResultDiag;
                }
            } else {
                AppUtils.printLog(TAG, "#sim1 state is  ready", null, Log.DEBUG);
                String resultDescription = "Sim is ready. Current Sim state = " + simStateIntToString(simState);
                TestResultDiag testResultDiag = new TestResultDiag();
                testResultDiag.setResultCode(0);
                testResultDiag.setResultDescription(resultDescription);
                return testResultDiag;
            }

        } catch (Exception e) {
            e.printStackTrace();
            TestResultDiag testResultDiag = new TestResultDiag();
            testResultDiag.setResultCode(0);
            testResultDiag.setResultDescription("Exception caused while getting sim details.");
            return testResultDiag;

        }
    }

    /**
     * Turns a SIM state constant into its constant name for descriptions; any value without a
     * case, including -1 from a failed slot lookup, becomes SIM_STATE_UNKNOWN.
     */
    private static final String simStateIntToString(final int value) {
        switch (value) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return "SIM_STATE_ABSENT";

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return "SIM_STATE_PIN_REQUIRED";

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return "SIM_STATE_PUK_REQUIRED";

            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return "SIM_STATE_NETWORK_LOCKED";

            case TelephonyManager.SIM_STATE_READY:
                return "SIM_STATE_READY";

            default:
                return "SIM_STATE_UNKNOWN";
        }
    }

    /**
     * Slot 0 or a negative index reads the default state through the public API; higher indexes go
     * through reflection, and -1 is returned when the reflective call fails.
     */
    public int getSimState(int slotIndex) {

        if (slotIndex <= 0) {
            return telephonyManager.getSimState();
        }

        // Per-slot state is read through the hidden getSimState(int)
        try {
            // getDeclaredMethod searches only the manager's runtime class, so the lookup throws
            // and falls to the catch when that class does not itself declare getSimState(int).
            Method method = telephonyManager.getClass().getDeclaredMethod("getSimState", new Class[]{int.class});
            method.setAccessible(true);
            return (Integer) method.invoke(telephonyManager, slotIndex);

        } catch (Exception ex) {
            AppUtils.printLog(TAG, "Exception while getting sim state for slot : " + slotIndex, ex, Log.ERROR);
        }

        return -1;
    }

}

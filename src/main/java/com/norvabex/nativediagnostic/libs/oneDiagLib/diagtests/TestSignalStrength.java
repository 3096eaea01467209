/*
 * Reports the phone's signal to a Callbacks listener by registering itself with TelephonyManager
 * between start and stop. Each update is read through reflection on SignalStrength: the ASU value,
 * plus a level taken from the LTE value or, when that is zero, from the GSM value. Without a ready
 * SIM no listener is registered and the callback receives null once.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Tests the current signal level of the phone.
 */
public class TestSignalStrength extends PhoneStateListener {

    private static final String TAG = "TestSignalStrength";
    private TelephonyManager telephonyManager;
    private Callbacks callbacks;

    public TestSignalStrength(Callbacks callbacks) {
        this.callbacks = callbacks;
        // The TelephonyManager is taken once from the application context here and reused by start
        // and stop.
        telephonyManager = (TelephonyManager)APPIDiag.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void start() {
        if(telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY){
            callbacks.onSignalChanged(null);
            return;
        }
        telephonyManager.listen(this, LISTEN_SIGNAL_STRENGTHS);
    }

    public void stop() {
        telephonyManager.listen(this, LISTEN_NONE);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength ss)
    {
        super.onSignalStrengthsChanged(ss);
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself. If any
            // lookup or call fails, the exception is printed and no callback is made for that
            // update.
            Method mthGetAsu = ss.getClass().getDeclaredMethod("getAsuLevel");
            mthGetAsu.setAccessible(true);
            Object mthGetAsuObj = mthGetAsu.invoke(ss);
            Method mthLte = ss.getClass().getDeclaredMethod("getLteLevel");
            mthLte.setAccessible(true);
            Object mthLteObj = mthLte.invoke(ss);
            int level = (Integer) mthLteObj;
            // An LTE level of 0 is taken to mean no LTE reading, so the GSM level is used instead:
            // LTE 0 with GSM 3 reports level 3.
            if ((Integer) mthLteObj == 0) {
                Method mthGsm = ss.getClass().getDeclaredMethod("getGsmLevel");
                mthGsm.setAccessible(true);
                Object mthGsmObj = mthGsm.invoke(ss);

                level = (Integer) mthGsmObj;

            }
            Signal signal = new Signal();
            signal.asu = (int) mthGetAsuObj;
            signal.level = level;
            callbacks.onSignalChanged(signal);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Model representing the Phone signal.
     */
    public static class Signal {
        public int asu;
        public int level;
    }

    /**
     * Interface to communicate test events to interested parties.
     */
    public interface Callbacks {
        void onSignalChanged(Signal signal);
    }
}

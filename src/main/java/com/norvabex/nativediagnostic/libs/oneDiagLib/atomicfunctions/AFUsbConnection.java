/*
 * Reports USB and charger connection from the last sticky broadcasts. They are read by registering
 * a null receiver, so nothing stays registered.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

public class AFUsbConnection {

    public AFUsbConnection() {
    }

    /**
     * Reads the connected extra of the sticky USB state broadcast; false when there is no such
     * broadcast or it has no extras.
     */
    public boolean isUSBConnected() {
        boolean isUSBConnected = false;
        IntentFilter ifilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
        Intent cpnn = APPIDiag.getAppContext().registerReceiver(null, ifilter, Context.RECEIVER_NOT_EXPORTED);

        if (cpnn != null && cpnn.getExtras() != null) {
            isUSBConnected = cpnn.getExtras().getBoolean("connected");
        }
        return isUSBConnected;
    }

    /**
     * Only AC charging counts; a USB or wireless plug value, or the -1 default when the extra is
     * missing, returns false.
     */
    public static boolean isChargerConnected(Activity activity) {
        Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return status == BatteryManager.BATTERY_PLUGGED_AC;
    }
}

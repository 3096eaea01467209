package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Bluetooth on/off state of the default adapter. A device without an adapter reads as off.
 */
public class AFBluetooth {
    private static final String TAG = "AFBluetooth";

    public boolean isFeatureAvailable() {
        try {
            PackageManager packageManager = APPIDiag.getAppContext().getPackageManager();
            return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
                    && BluetoothAdapter.getDefaultAdapter() != null;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
        }
        return false;
    }

    public boolean getState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the adapter to switch on or off; false when there is no adapter or it refused. */
    public boolean setState(boolean state) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            return state ? adapter.enable() : adapter.disable();
        } catch (SecurityException e) {
            AppUtils.printLog(TAG, "Exception : " + e.getMessage(), e, 6);
            return false;
        }
    }
}

/*
 * Holds a local-only Wi-Fi hotspot for as long as the service runs; AFWiFi starts the service to
 * switch the hotspot on and stops it to switch off. Each start command asks WifiManager for a
 * hotspot. The callback keeps the returned reservation, and onDestroy closes it, which releases
 * the hotspot.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

public class HotSpotService extends Service {

    private static final String TAG = "HotSpotService";

    /**
     * Set in onStarted and closed in onDestroy; stays null until the platform reports that the
     * hotspot has started.
     */
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    /**
     * Lets an onStarted that arrives after onDestroy close its reservation at once, so no hotspot
     * stays up without the service.
     */
    private boolean destroyed;
    public HotSpotService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.printLog(TAG, "HotSpotService#onStartCommand", null, 3);
        try {
            hotSpotOn();
        } catch (Exception e) {
            AppUtils.printLog(TAG, "HotSpotService#onStartCommand Exception in Hotspot On", null, 6);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and requests the hotspot again.
        return START_STICKY;
    }

    private void hotSpotOn() throws Exception {
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null handler delivers the callbacks on the main thread, the same thread as onDestroy,
        // so the destroyed flag and the reservation field are not touched concurrently.
        manager.startLocalOnlyHotspot(hotspotCallback, null);
    }

    WifiManager.LocalOnlyHotspotCallback hotspotCallback = new WifiManager.LocalOnlyHotspotCallback() {
        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            super.onStarted(reservation);
            AppUtils.printLog(TAG, "LocalOnlyHotspotCallback#onStarted", null, 3);
            if (destroyed) {
                reservation.close();
                return;
            }
            hotspotReservation = reservation;
        }

        @Override
        public void onStopped() {
            super.onStopped();
            AppUtils.printLog(TAG, "LocalOnlyHotspotCallback#onStopped", null, 3);
        }

        @Override
        public void onFailed(int reason) {
            super.onFailed(reason);
            AppUtils.printLog(TAG, "LocalOnlyHotspotCallback#onFailed" + reason, null, 3);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.printLog(TAG, "HotSpotService#onDestroy", null, 3);
        destroyed = true;

        if(hotspotReservation != null) {
            hotspotReservation.close();
        }
    }

}

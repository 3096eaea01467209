/*
 * Runs a live-wallpaper check that waits up to ten seconds for the system to broadcast a wallpaper
 * change after disableLiveWallpaper is called. improveLiveWallPaperTest starts the timer,
 * registers the receiver and then triggers the change. The receiver reports code 7 on a change,
 * and the timeout reports code 3. A non-null wallpaperChangeListener means the receiver is still
 * registered, and each path clears it after unregistering.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.atomicfunctions.AFSettings;

public class TestLiveWallPaper extends AFSettings implements ITimerListener{
    private TestListener mTestFinishListener;
    private DiagTimer diagTimer  = null;
    /**
     * Must be set before the test starts; while it is null, neither the receiver nor the timeout
     * reports a result.
     */
    public void setTestFinishListener(TestListener mTestFinishListener) {
        this.mTestFinishListener = mTestFinishListener;
    }
    LiveWallPaperActionChangeListener wallpaperChangeListener;
    public boolean improveLiveWallPaperTest(){

        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(10*1000);
        // The receiver is registered before disableLiveWallpaper is called, so a change broadcast
        // caused by that call can be caught.
        registerLiveWallpaperAction();
          return disableLiveWallpaper();

    }

    private void registerLiveWallpaperAction() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
            wallpaperChangeListener = new LiveWallPaperActionChangeListener();
            APPIDiag.getAppContext().registerReceiver(wallpaperChangeListener, filter);

    }
    private class LiveWallPaperActionChangeListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =intent.getAction();
            if(action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                // Null here means the timeout already unregistered the receiver, so a late
                // broadcast reports nothing.
                if (wallpaperChangeListener != null) {
                    if(mTestFinishListener != null){
                        if(diagTimer != null){
                            diagTimer.stopTimer();
                        }
                        TestResultDiag result = new TestResultDiag();
                        // Code 7 is the wallpaper-changed outcome, as opposed to code 3 from
                        // timeout.
                        result.setResultCode(7);
                        mTestFinishListener.onTestEnd(result);
                    }

                    context.unregisterReceiver(wallpaperChangeListener);
                    wallpaperChangeListener = null;
                }
            }
        }
    }
    @Override
    public void timeout() {
        if (wallpaperChangeListener != null) {
            // The receiver is unregistered before reporting, so a broadcast arriving after the
            // timeout cannot send a second result.
            APPIDiag.getAppContext().unregisterReceiver(wallpaperChangeListener);
            wallpaperChangeListener = null;
        }
        TestResultDiag result = new TestResultDiag();
        result.setResultCode(3);
        if(mTestFinishListener != null){
            if(diagTimer != null){
                diagTimer.stopTimer();
            }
            mTestFinishListener.onTestEnd(result);
        }
    }
    public TestSettingsResult performLiveWallPaperTest() {
        return null;
    }
}

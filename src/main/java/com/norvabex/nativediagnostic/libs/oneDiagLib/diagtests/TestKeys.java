/*
 * Runs a manual hardware-key test as a single shared instance: key presses reach it by several
 * routes (key events passed in through keyDownEvent, keyUpEvent and keyDispatchEvent, platform and
 * vendor broadcasts, and a settings observer), and each is forwarded as one int code to the
 * KeysResultListener. Almost every route also calls restartTimer with MANUALTEST_TIMEOUT, so each
 * reported key starts the timing window over. The test ends either through timeout(), which
 * reports result code 3, or through testFinished(passed), which reports 0 or 1, both to the
 * TestListener. Callers pair each register method with its unregister method, and must set the
 * KeysResultListener before any registered source can fire.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

/**
 * Passes itself to the DiagTimer it creates, as the ITimerListener whose timeout() ends the test
 * with result code 3.
 */
public class TestKeys  implements ITimerListener{
    private static final String TAG = "TestKeys";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    /**
     * App-defined codes for keys that arrive as broadcasts or setting changes rather than
     * KeyEvents; the listener tells keys apart by these values, so each must stay distinct from
     * the others and from the KeyEvent codes passed through keyDownEvent and keyUpEvent.
     */
    private static final int KEYCODE_LGDUAL = 100001;
    private static final int KEYCODE_ZOOM = 100003;
    private static final int KEYCODE_SMARTKEY = 100010;
    private static final int KEYCODE_SLIDE = 100004;
    private static final int KEYCODE_HIDE = 100006;
    private static final int KEYCODE_ENLARGE = 100005;
    private static final int KEYCODE_RINGER = 100008;

    /**
     * Used as the intent action in registerSonyRecentAppReceiver.
     */
    public static final String SONY_RECENTAPP_RECEIVER = "sonyRecentAppReceiver";

    /**
     * Reported from three places: a "recentapps" close-dialogs reason, the manufacturer-specific
     * recent action, and the recent-app receiver when its state extra does not match.
     */
    private static final int KEYCODE_RECENT = -1;
    private static final int KEYCODE_LGQUICK = 100002;
    private static final int KEYCODE_FLOATING_VIEW = 963;//0X3c3

    private DiagTimer diagTimer;
    /**
     * Stays false until the ringer receiver has seen one broadcast; unregisterRingerReceiver
     * resets it so the next registration skips its first broadcast again.
     */
    private boolean mRingerReceiverCalled;
    private HideButtonObserver hideButtonObserver;
    /**
     * Setting value read in registerHideKeyReceiver, kept so unRegisterHideKeyReceiver can write
     * it back.
     */
    private int mInitialHideBarValue;

    /**
     * Returns true only when Build.MODEL matches one entry of this fixed model list, compared
     * ignoring case; any other model, including an unknown one, gives false.
     */
    public boolean isAccebilityServiceRequired(){

        return (Build.MODEL.equalsIgnoreCase("C1904") || Build.MODEL.equalsIgnoreCase("C1905")
                || Build.MODEL.equalsIgnoreCase("C6616") || Build.MODEL.equalsIgnoreCase("LT30p")
                || Build.MODEL.equalsIgnoreCase("HTC One_M8")|| Build.MODEL.equalsIgnoreCase("HTC331ZLVW")
                || Build.MODEL.equalsIgnoreCase("HTC6525LVW") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus") || Build.MODEL.equalsIgnoreCase("HTC Desire 820 dual sim")
                ||  "SO-01E".equalsIgnoreCase(Build.MODEL) || "SH-05E".equalsIgnoreCase(Build.MODEL) || "SO-03E".equalsIgnoreCase(Build.MODEL)
                || "CPH1715".equalsIgnoreCase(Build.MODEL)|| "CPH1607".equalsIgnoreCase(Build.MODEL) || "CPH1611".equalsIgnoreCase(Build.MODEL));
    }

    /**
     * Single callback for every key result; the int is either an android KeyEvent code or one of
     * the app-defined codes above.
     */
    public interface KeysResultListener
    {
        void onKeyResultStatus(int status);
    }

    /**
     * Infers the power key from ACTION_SCREEN_OFF, so any screen-off, including one caused by the
     * display timing out, is reported as KEYCODE_POWER.
     */
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.printLog(TAG, "power receiver called", null, Log.DEBUG);
            // Like every receiver here, this dereferences mKeysResultListener without a null
            // check, so addKeysTestListener must run before registration and
            // removeKeysTestListener only after unregistering.
            mKeysResultListener.onKeyResultStatus(KeyEvent.KEYCODE_POWER);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };
    /**
     * Set by registerScreenOffReceiver so the unregister call is skipped when nothing was
     * registered.
     */
    private boolean screenRecieverRegistered=false;

    private BroadcastReceiver mSony_HtcRecentAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // Null extras or any other state value falls to the else branch; only an exact match
            // of SONY_RECENTAPP_STATE_VALUE under SONY_RECENTAPP_STATE_KEY reports
            // KEYCODE_FLOATING_VIEW.
            if((extras != null) && SONY_RECENTAPP_STATE_VALUE.equals(extras.getString(SONY_RECENTAPP_STATE_KEY)))
            {
                mKeysResultListener.onKeyResultStatus(KEYCODE_FLOATING_VIEW);
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
            else
            {
                mKeysResultListener.onKeyResultStatus(KEYCODE_RECENT);
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
        }
    };


    private boolean systemDialogRegister = false;
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public static final String SONY_RECENTAPP_STATE_KEY = "sonyRecentState_key";
    public static final String SONY_RECENTAPP_STATE_VALUE = "recentstate_value";


    private BroadcastReceiver mSystemDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is one of the actions in the filter built by
            // registerSystemDialogReceiver, so it is not null here.
            if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // ACTION_CLOSE_SYSTEM_DIALOGS is also sent with other reasons or none; those are
                // ignored and do not restart the timer.
                if (reason != null) {
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason))
                    {
                        mKeysResultListener.onKeyResultStatus(KeyEvent.KEYCODE_HOME);
                        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
                    }
                    else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason))
                    {
                        mKeysResultListener.onKeyResultStatus(KEYCODE_RECENT);
                        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
                    }
                }
            }
            else if ("jp.co.sharp.android.systemui.quicklauncher.ACTION_RECENT_PRESSED".equalsIgnoreCase(intent.getAction()))
            {
                mKeysResultListener.onKeyResultStatus(KEYCODE_RECENT);
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
        }
    };
    private boolean isDualKeyRecieverRegistered = false;
    private BroadcastReceiver receiver_lgdual = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_LGDUAL);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };
    /**
     * A SIM state change is reported under the same code as the dual key, so the listener cannot
     * tell the two apart.
     */
    private BroadcastReceiver receiver_simsate_changed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_LGDUAL);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };

    /**
     * Set before registering in registerLgQuickButton; the catch in the unregister method absorbs
     * the exception if registration had failed.
     */
    private boolean isQuickButtonRegistered = false;
    private BroadcastReceiver receiver_lgQuickButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_LGQUICK);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };

	

    private BroadcastReceiver zoomKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_ZOOM);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };

    private BroadcastReceiver smartKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_SMARTKEY);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };

    private BroadcastReceiver slideKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_SLIDE);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };

    private BroadcastReceiver enlargeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mKeysResultListener.onKeyResultStatus(KEYCODE_ENLARGE);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
        }
    };

    private BroadcastReceiver ringerKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RINGER_MODE_CHANGED is a sticky broadcast, so registering delivers the last one at
            // once; skipping the first call keeps that delivery from counting as a key press.
            // Example: register, then one real switch flip gives two calls, and only the second
            // reports.
            if (mRingerReceiverCalled)
            {
                mKeysResultListener.onKeyResultStatus(KEYCODE_RINGER);
                diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
            }
            mRingerReceiverCalled = true;
        }
    };

    /**
     * Unlike testFinished, this leaves the singleton and all receivers in place; only the result
     * code 3 and the timer stop happen here.
     */
    @Override
    public void timeout()
    {
        TestResultDiag results = new TestResultDiag();
        results.setResultCode(3);
        if (diagTimer!= null) {
            diagTimer.stopTimer();
        }

            // Null when no TestListener was set or after removeKeysTestListener; then the timeout
            // is not reported.
            if(mTestFinishListener != null)
            mTestFinishListener.onTestEnd(results);
    }
    /**
     * Lets callers extend the window on events that do not pass through this class's own handlers.
     */
    public void reStartTimer()
    {
        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    private KeysResultListener mKeysResultListener;
    private TestListener mTestFinishListener;
    public void addKeysTestListener(KeysResultListener keysResultListener)
    {
        mKeysResultListener = keysResultListener;
    }

    /**
     * Clears both listeners, so after this neither key results nor the end result are reported,
     * and any receiver still registered would fail on the null listener.
     */
    public void removeKeysTestListener()
    {
        mKeysResultListener = null;
        mTestFinishListener = null;
    }

    /**
     * Public and static, so it can also be read or cleared from outside; testFinished sets it to
     * null so the next getInstance builds a fresh instance with a new timer.
     */
    public static TestKeys mTestKeys;

    /**
     * The timer starts as soon as the instance is built, so the first getInstance call begins the
     * timing window before any receiver is registered.
     */
    private TestKeys() {
        diagTimer = new DiagTimer(this);
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }

    /**
     * Lazily creates the shared instance with no locking; calls are expected from a single thread.
     */
    public static TestKeys getInstance()
    {
        if (mTestKeys == null)
        {
            mTestKeys = new TestKeys();
        }

        return mTestKeys;
    }

    public void setTestFinishListener( TestListener testFinishListener )
    {
        mTestFinishListener = testFinishListener;
    }

    /**
     * ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, which is why this
     * uses registerReceiver on the application context.
     */
    public void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        APPIDiag.getAppContext().registerReceiver(mScreenOffReceiver, filter);
        screenRecieverRegistered = true;
    }
    /**
     * The flag avoids the IllegalArgumentException unregisterReceiver throws for a receiver that
     * is not registered; the catch logs any other failure.
     */
    public void unRegisterScreenOffReceiver() {
        try {
            if (screenRecieverRegistered) {
                APPIDiag.getAppContext().unregisterReceiver(mScreenOffReceiver);
                screenRecieverRegistered =false;
            }
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    public void registerSonyRecentAppReceiver() {
        AppUtils.printLog(TAG, "registerSonyRecentAppReceiver called", null,  Log.DEBUG);
        IntentFilter filter = new IntentFilter(SONY_RECENTAPP_RECEIVER);
        APPIDiag.getAppContext().registerReceiver(mSony_HtcRecentAppReceiver, filter);
    }

    /**
     * Keeps no registration flag, so calling it without a prior registration relies on the catch
     * to absorb the exception.
     */
    public void unRegisterSonyRecentAppReceiver() {
        try {
            AppUtils.printLog(TAG, "unRegisterSonyRecentAppReceiver called...", null,  Log.DEBUG);

            APPIDiag.getAppContext().unregisterReceiver(mSony_HtcRecentAppReceiver);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    public void registerSystemDialogReceiver(){
        IntentFilter intentSystemFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Manufacturer match is case-insensitive; on other devices only the close-system-dialogs
        // action is in the filter.
        if ("sharp".equalsIgnoreCase(Build.MANUFACTURER))
        {//FOR SHARP
            intentSystemFilter.addAction("jp.co.sharp.android.systemui.quicklauncher.ACTION_RECENT_PRESSED");
        }

        APPIDiag.getAppContext().registerReceiver(mSystemDialogReceiver,intentSystemFilter );
        systemDialogRegister = true;
    }

    public void unRegisterSystemDialogReceiver() {
        try {
            if(systemDialogRegister == true) {
                APPIDiag.getAppContext().unregisterReceiver(mSystemDialogReceiver);
                systemDialogRegister =false;
            }
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    /**
     * Sets the flag only after registerReceiver returns, so a failed registration leaves the
     * unregister call skipped.
     */
    public void registerLgDualKey() {
        IntentFilter intentDualFilter = new IntentFilter("com.lge.mms.intent.action.switch_dds");
        APPIDiag.getAppContext().registerReceiver(receiver_lgdual,intentDualFilter );
        isDualKeyRecieverRegistered=true;
    }

    public void unRegisterLgDualKey(){
        try{
            if( isDualKeyRecieverRegistered==true) {
                APPIDiag.getAppContext().unregisterReceiver(receiver_lgdual);
                isDualKeyRecieverRegistered=false;
            }
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }
    public void registerLgQuickButton() {
        isQuickButtonRegistered = true;
        APPIDiag.getAppContext().registerReceiver(receiver_lgQuickButton,new IntentFilter("com.lge.intent.action.FLOATING_WINDOW_ENTER_LOWPROFILE") );
    }

    public void unRegisterLgQuickButton(){
        try{
            if(isQuickButtonRegistered==true) {
                APPIDiag.getAppContext().unregisterReceiver(receiver_lgQuickButton);
                isQuickButtonRegistered = false;
            }
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }


    /**
     * The SIM-state, zoom, smart-key, slide, enlarge and ringer pairs keep no flags; their
     * unregister methods rely on the catch when nothing was registered.
     */
    public void registerSimStateChanged()
    {
        IntentFilter intentSimFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        APPIDiag.getAppContext().registerReceiver(receiver_simsate_changed,intentSimFilter);
    }

    public void unRegisterSimStateChanged(){
        try{
            APPIDiag.getAppContext().unregisterReceiver(receiver_simsate_changed);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    public void registerZoomReceiver()
    {
        IntentFilter zoomFilter = new IntentFilter("com.fujitsu.mobile_phone.intent.action.FJ_MAGNIFICATION_STATE_CHANGE");
        APPIDiag.getAppContext().registerReceiver(zoomKeyReceiver,zoomFilter);
    }
    public  void unregisterZoomReceiver()
    {
        try{
            APPIDiag.getAppContext().unregisterReceiver(zoomKeyReceiver);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }

    }

    public void registerSmartKeyReceiver()
    {
        IntentFilter  smartFilter = new IntentFilter("com.huawei.smartkey");
        APPIDiag.getAppContext().registerReceiver(smartKeyReceiver, smartFilter);
    }
    public void unregisterSmartKeyReceiver()
    {
        try{
            APPIDiag.getAppContext().unregisterReceiver(smartKeyReceiver);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    /**
     * Reports without restarting the timer, unlike keyDownEvent and keyUpEvent.
     */
    public void keyDispatchEvent(int keyCode)
    {
        mKeysResultListener.onKeyResultStatus(keyCode);
    }

    /**
     * Calling both keyDownEvent and keyUpEvent for one press reports the same code twice and
     * restarts the timer twice.
     */
    public void keyDownEvent(int keyCode)
    {
        mKeysResultListener.onKeyResultStatus(keyCode);
        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);

    }

    public void keyUpEvent(int keyCode){
        mKeysResultListener.onKeyResultStatus(keyCode);
        diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }


    /**
     * Only logs; the back key is not reported to the listener from here.
     */
    public void backPressEvent()
    {
        AppUtils.printLog(TAG, "onBack calledd", null,  Log.DEBUG);
    }

    public void registerSlideReceiver()
    {
        IntentFilter intentFilterSlide = new IntentFilter("com.fujitsu.mobile_phone.intent.action.ACTION_SET_TAKE_DOWN_OFFSET");
        APPIDiag.getAppContext().registerReceiver(slideKeyReceiver,intentFilterSlide);
    }

    public void unregisterSlideReceiver()
    {
        try {
            APPIDiag.getAppContext().unregisterReceiver(slideKeyReceiver);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    public void registerEnlargeReceiver()
    {
        APPIDiag.getAppContext().registerReceiver(enlargeKeyReceiver,new IntentFilter("jp.co.sharp.android.zoomanywhere.action.CHANGED") );
    }

    public void unregisterEnlargeReceiver()
    {
        {
            try {
                APPIDiag.getAppContext().unregisterReceiver(enlargeKeyReceiver);
            }catch(Exception e){
                AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
            }}
    }

    public void registerHideKeyReceiver()
    {
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent;
            // the catch then skips the write and the observer registration.
            mInitialHideBarValue = Settings.Global.getInt(APPIDiag.getAppContext().getContentResolver(), "navigationbar_hide_bar");
            if (mInitialHideBarValue != 1) {
                // Writing Settings.Global needs WRITE_SECURE_SETTINGS; without it a
                // SecurityException lands in the catch and the observer is not registered.
                Settings.Global.putInt(APPIDiag.getAppContext().getContentResolver(), "navigationbar_hide_bar", 1);

            }
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, and onChange is delivered on that thread.
            hideButtonObserver = new HideButtonObserver(new Handler());
            // Observes a different setting key than the one written above; true also reports
            // changes to URIs below this one.
            APPIDiag.getAppContext().getContentResolver().registerContentObserver(Uri.parse("content://settings/global/navigationbar_hide_bar_enabled"), true, hideButtonObserver);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    //to un register the hide key
    public void unRegisterHideKeyReceiver()
    {

        try {
            APPIDiag.getAppContext().getContentResolver().unregisterContentObserver(hideButtonObserver);
            int newBarValue = Settings.Global.getInt(APPIDiag.getAppContext().getContentResolver(), "navigationbar_hide_bar");
            // Example: initial value 0 was raised to 1 at registration, so 1 != 0 and 0 is written
            // back; if it was already 1 and is still 1, nothing is written.
            if (mInitialHideBarValue !=  newBarValue)
            {
                //here restore to the old value
                Settings.Global.putInt(APPIDiag.getAppContext().getContentResolver(), "navigationbar_hide_bar", mInitialHideBarValue);

            }
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);
        }
    }

    //to register the ringer mode change receiver
    public void registerRingerReceiver()
    {
        IntentFilter ringerFilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
        APPIDiag.getAppContext().registerReceiver(ringerKeyReceiver,ringerFilter);
    }

    public void unregisterRingerReceiver()
    {
        // Reset before unregistering, so even if unregisterReceiver throws, the next registration
        // still skips its first sticky broadcast.
        mRingerReceiverCalled = false;

         try {

            APPIDiag.getAppContext().unregisterReceiver(ringerKeyReceiver);
        }catch(Exception e){
            AppUtils.printLog(TAG, e.getMessage(), e , Log.ERROR);

        }
    }

    /**
     * Ends the test with result code 0 for passed and 1 otherwise, then unregisters the
     * screen-off, system-dialog, quick-button and dual-key receivers; all other receivers and the
     * hide observer must be removed through their own methods.
     */
    public void testFinished(boolean passed)
    {

        // Clears the singleton first, so a getInstance call during the listener callback already
        // gets a new instance.
        mTestKeys = null;
        TestResultDiag results = new TestResultDiag();

        results.setResultCode(passed ? 0 : 1);

        // Stopped before the listener is told, so a timeout cannot also report after this result.
        if(diagTimer != null) {diagTimer.stopTimer();}

        if (mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(results);
        }

        // The unregister methods already catch their own exceptions; these outer catches only add
        // a second guard.
        try {
            unRegisterScreenOffReceiver();
        }catch (Exception ex){
            AppUtils.printLog(TAG, ex.getMessage(), ex ,Log.ERROR );
        }
        try {
            unRegisterSystemDialogReceiver();
        }catch (Exception ex){
            AppUtils.printLog(TAG, ex.getMessage(), ex ,Log.ERROR );
        }

        unRegisterLgQuickButton();
        unRegisterLgDualKey();
    }

    /**
     * Reports KEYCODE_HIDE on every change notification of the observed setting, including ones
     * this code itself caused; restoring the original value in unRegisterHideKeyReceiver happens
     * after the observer is removed, so that write is not reported.
     */
    private class HideButtonObserver extends ContentObserver
    {
        private HideButtonObserver( Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            mKeysResultListener.onKeyResultStatus(KEYCODE_HIDE);
            diagTimer.restartTimer(DiagTimer.MANUALTEST_TIMEOUT);

            super.onChange(selfChange);
        }
    }
}

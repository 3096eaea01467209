/*
 * Runs a manual USB OTG test as a singleton. It turns USB attach and detach broadcasts, storage
 * mount, unmount and eject broadcasts, and a USB permission result into action strings passed to
 * an ISensorEventListener. The first getInstance starts a DiagTimer, whose timeout reports code 3
 * to the TestListener given to registerEvents. Callers register the sensor listener, then call
 * registerEvents to install three receivers, and unRegisterEvents removes them and drops the
 * singleton.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

/**
 * Class to implement OTG usb connectivity test.
 * In this class broadcast receiver are registered to receive connection and disconnection events. These events
 * are informed to the activity by the sensor event listener.
 */

public class TestUsbOtg implements ITimerListener {

    private static TestUsbOtg mTestUsbOtg = null;
    /**
     * Runs after field initializers, so diagTimer, declared further down, is already built when
     * the timer starts.
     */
    private TestUsbOtg() {
        diagTimer.startTimer(DiagTimer.MANUALTEST_TIMEOUT);
    }
    /**
     * Holds the UsbDevice carried by the latest attach broadcast.
     */
    private UsbDevice deviceFound = null;

    private ISensorEventListener mISensorListener;
    /**
     * These strings equal Intent.ACTION_MEDIA_MOUNTED, ACTION_MEDIA_EJECT and
     * ACTION_MEDIA_UNMOUNTED, which is why the disconnection receiver can compare against the
     * Intent constants.
     */
    private static final String OTG_ACTION_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String OTG_ACTION_MEDIA_EJECT = "android.intent.action.MEDIA_EJECT";
    private static final String OTG_ACTION_UNMOUNTED = "android.intent.action.MEDIA_UNMOUNTED";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private TestListener mTestFinishListener;


    /**
     * Returns instance of this class
     * @return
     */
    public static TestUsbOtg getInstance(){
        if( mTestUsbOtg == null){
            mTestUsbOtg = new TestUsbOtg();
        }
        return mTestUsbOtg;
    }

    /**
     * Registers SensorResult for UsbOtg
     * @param listner
     */
    public void registerSensorResultListener( ISensorEventListener listner){
        // Must be called before registerEvents, since each receiver calls this listener without a
        // null check.
        mISensorListener = listner;
    }

    /**
     * UnRegisters sensor results
     */
    public void unRegisterSensorResultListener(){
        mISensorListener= null;
    }

    @Override
    public void timeout() {
        TestResultDiag testResultDiag = new TestResultDiag();
        testResultDiag.setResultCode(3);

        if(diagTimer != null) {
            diagTimer.stopTimer();
        }

        if(mTestFinishListener != null) {
            mTestFinishListener.onTestEnd(testResultDiag);
        }
    }

    private DiagTimer diagTimer = new DiagTimer(this);

    /**
     * Register usb broadcast receiver
     * @param finishListener
     */
    public void registerEvents(TestListener finishListener){
        this.mTestFinishListener = finishListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(OTG_ACTION_UNMOUNTED);
        filter.addAction(OTG_ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI, so this filter needs the scheme. An IntentFilter
        // with a scheme does not match intents that have no data, so USB detach is registered
        // again below with a filter of its own.
        filter.addDataScheme("file");

        APPIDiag.getAppContext().registerReceiver(mUsbDeviceDisconnectionReceiver, filter);
        APPIDiag.getAppContext().registerReceiver(mUsbDeviceDisconnectionReceiver,
                new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        filter = new IntentFilter(ACTION_USB_PERMISSION);

        // Only broadcasts with the custom permission action reach mUsbReceiver.
        APPIDiag.getAppContext().registerReceiver(mUsbReceiver, filter);
        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(OTG_ACTION_MOUNTED);
        filter.addAction(OTG_ACTION_UNMOUNTED);
        filter.addAction(OTG_ACTION_MEDIA_EJECT);
        // Same split as above: this filter catches the three media actions, and the next one,
        // which has no data scheme, catches USB attach and detach.
        filter.addDataScheme("file");
        APPIDiag.getAppContext().registerReceiver(mUsbDeviceReceiver, filter);
        filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        APPIDiag.getAppContext().registerReceiver(mUsbDeviceReceiver, filter);
    }

    /**
     * UnRegisters usb broadcast receivers
     */
    public void unRegisterEvents(){
        this.mTestFinishListener = null;
        // Clearing the singleton means the next getInstance builds a new object and starts a fresh
        // timer.
        mTestUsbOtg = null;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so registerEvents must have run first.
        APPIDiag.getAppContext().unregisterReceiver(mUsbDeviceDisconnectionReceiver);
        APPIDiag.getAppContext().unregisterReceiver(mUsbReceiver);
        APPIDiag.getAppContext().unregisterReceiver(mUsbDeviceReceiver);
    }

    /**
     * Broadcastreceiver to get usb device disconnection details
     */
    private final BroadcastReceiver mUsbDeviceDisconnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A short Toast naming the receiver is shown on every broadcast, before the action is
            // checked.
            Toast.makeText(APPIDiag.getAppContext() , "mUsbDeviceDisconnectionReceiver called" , Toast.LENGTH_SHORT).show();
            String action = intent.getAction();
            if (action != null) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                }
            }
        }
    };


    /**
     * Broadcast receiver to get usb permission results
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(APPIDiag.getAppContext() , "mUsbReceiver called" , Toast.LENGTH_SHORT).show();
            String action = intent.getAction();
            // The listener is informed even if permission for the device is denied
            if (ACTION_USB_PERMISSION.equals(action)) {
                mISensorListener.onSensorEventListner(action);
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing permission extra counts as denied, because the default passed here
                    // is false.
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(APPIDiag.getAppContext() , "permission denied for device "  , Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Usb device broadcast receiver to notify connection/disconnection events
     */
    private BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(APPIDiag.getAppContext() , "mUsbDeviceReceiver called" , Toast.LENGTH_SHORT).show();
            String action = intent.getAction();

            if (action != null) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED
                        .equals(action)) {
                    // Only attach events update deviceFound; detach and media events leave it as
                    // it was.
                    deviceFound = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    mISensorListener.onSensorEventListner(action);
                }
                else if (UsbManager.ACTION_USB_DEVICE_DETACHED
                        .equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                }
                else if (OTG_ACTION_UNMOUNTED.equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                } else if (OTG_ACTION_MEDIA_EJECT.equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                }
                else if (OTG_ACTION_MOUNTED.equals(action)) {
                    mISensorListener.onSensorEventListner(action);
                }

            }
        }

    };




}

/*
 * Entry point for speed tests. A Builder collects settings, and each start method queues a
 * DownloadTask or UploadTask on a single-thread executor, so tests run one after another off the
 * calling thread. Tasks report through a Handler built in the constructor, which maps msg.arg1
 * codes 1 to 4 to the TaskCallbacks start, progress, finish and error methods. Start calls must
 * come before shutDown, because init runs only in the constructor.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedTest {
    public static final String UPLOAD_URL = "http://2.testdebit.info/";
    public static final String DOWNLOAD_URL = UPLOAD_URL+"fichiers/100Mo.dat";
    private MeasuringUnits mMeasuringUnit;
    private TestType mTestType;
    private TaskCallbacks mTaskCallbacks;
    private NetworkType mNetworkType;
    private int mDuration;
    private Context mContext;
    Handler handler;
    private ExecutorService executorService;

    public SpeedTest(NetworkType networkType, int timeout, MeasuringUnits measuringUnits, TestType testType, TaskCallbacks taskCallbacks) {
        mNetworkType = networkType;
        mDuration = timeout;
        mMeasuringUnit = measuringUnits;
        mTestType = testType;
        mTaskCallbacks = taskCallbacks;
        mContext = APPIDiag.getAppContext();
        init();
        // The no-argument Handler binds to the constructing thread's Looper, so SpeedTest must be
        // created on a thread with a Looper, and callbacks are delivered on that thread.
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The event code is read from arg1, not from what.
                int what = msg.arg1;

                // The field is tested, but the constructor parameter is invoked; both hold the
                // same reference.
                if(mTaskCallbacks != null){
                    switch (what){
                        case 1:
                            taskCallbacks.onTaskStart();
                            break;
                        case 2:
                            // Progress comes from arg2, an int, widened to long for the callback.
                            taskCallbacks.onTaskProgress(msg.arg2);
                            break;
                        case 3:
                            // The result arrives as an object whose string form is parsed; a
                            // non-numeric value throws NumberFormatException on the handler
                            // thread.
                            float value = Float.parseFloat(msg.obj.toString());
                            taskCallbacks.onFinish(value);
                            break;
                        case 4:
                            taskCallbacks.onError(msg.obj.toString());
                            break;
                    }
                }
            }
        };
    }

    private void init() {
        // A new executor is created only when none exists or the old one has been shut down.
        if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
            executorService = Executors.newSingleThreadExecutor();
        }
    }

    public enum NetworkType {
        WIFI, MOBILE_DATA, NONE
    }

    private enum TestType {
        UPLOAD, DOWNLOAD;
    }

    public void startDownloadSpeedTest() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The checker and the task are built inside the runnable, so they are constructed
                // and startAction runs on the executor thread.
                IConnectionTypeChecker connectionTypeChecker = CommonUtils.getConnectionChecker(mNetworkType, mContext);
                // The fixed URL is passed through GlobalConfig.applyServerSetting before use.
                DownloadTask task = new DownloadTask(GlobalConfig.applyServerSetting(DOWNLOAD_URL),
                        mDuration,
                        mMeasuringUnit,
                        connectionTypeChecker, handler);
                task.startAction();
            }
        });
    }

    public void startUploadSpeedTest() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                IConnectionTypeChecker connectionTypeChecker = CommonUtils.getConnectionChecker(mNetworkType, mContext);
                UploadTask task = new UploadTask(GlobalConfig.applyServerSetting(UPLOAD_URL),
                        mDuration,
                        mMeasuringUnit,
                        connectionTypeChecker, handler);
                task.startAction();
            }
        });
    }

    public void shutDown() {
        if (executorService != null) {
            executorService.shutdown();
            // Nulling the field after shutdown makes later start calls fail immediately instead of
            // queuing onto a stopped executor.
            executorService = null;
        }

    }

    public static class Builder {
        private NetworkType mNetworkType = NetworkType.WIFI;
        /**
         * Ten seconds by default, handed to each task as its timeout.
         */
        private int mDuration = 10000; // in millis
        private MeasuringUnits mMeasuringUnit = MeasuringUnits.Mbps;
        /**
         * The Builder has no setter for this, so every SpeedTest it creates holds DOWNLOAD.
         */
        private TestType mTestType = TestType.DOWNLOAD;
        /**
         * This stays null unless setCallbacks is called, and in that case the handler ignores
         * every message.
         */
        private TaskCallbacks mTaskCallbacks;

        public Builder setNetworkType(NetworkType networkType) {
            mNetworkType = networkType;
            return this;
        }

        public Builder setDuration(int duration) {
            mDuration = duration;
            return this;
        }

        public Builder setMeasuringUnit(MeasuringUnits measuringUnit) {
            mMeasuringUnit = measuringUnit;
            return this;
        }


        public Builder setCallbacks(TaskCallbacks callbacks) {
            mTaskCallbacks = callbacks;
            return this;
        }

        public SpeedTest create() {
            return new SpeedTest(mNetworkType, mDuration, mMeasuringUnit, mTestType, mTaskCallbacks);
        }
    }
}

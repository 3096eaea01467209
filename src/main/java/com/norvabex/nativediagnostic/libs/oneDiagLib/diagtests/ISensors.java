package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/** A sensor test: its hardware listener, the listener of its readings and of its end. */
public interface ISensors {
    void setTestFinishListener(TestListener listener);

    void registerSensorResultListener(ISensorEventListener listener);

    void unRegisterSensorResultListener();

    void registerSensorEventListener();

    void unRegisterOnSensorEventListener();
}

package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/** Receives each reading or state a sensor test reports (lux, "NEAR"/"FAR", fingerprint codes...). */
public interface ISensorEventListener {
    void onSensorEventListner(Object objResult);
}

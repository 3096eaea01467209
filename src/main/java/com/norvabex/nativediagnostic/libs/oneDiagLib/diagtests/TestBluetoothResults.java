/*
 * Extends TestResultDiag with a pair of strings for Bluetooth scan results, held by a plain getter
 * and setter and null until set.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.util.Pair;

public class TestBluetoothResults extends TestResultDiag {

    private Pair<String, String> bluetoothScanResults;

    public Pair<String, String> getBluetoothScanResults() {
        return bluetoothScanResults;
    }

    public void setBluetoothScanResults(Pair<String, String> bluetoothScanResults) {
        this.bluetoothScanResults = bluetoothScanResults;
    }

}

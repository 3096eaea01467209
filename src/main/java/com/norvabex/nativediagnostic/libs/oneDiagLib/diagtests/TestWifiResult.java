/*
 * Test result for WiFi tests that adds a map of scanned SSIDs to BSSIDs.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import java.util.HashMap;

public class TestWifiResult extends TestResultDiag {
    public HashMap<String, String> scanListMap;

    public TestWifiResult() {
    }
}

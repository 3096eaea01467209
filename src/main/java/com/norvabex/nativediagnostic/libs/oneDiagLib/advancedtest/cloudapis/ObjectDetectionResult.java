package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.cloudapis;

/**
 * Whether an object of the given class ("FACE", "HAND") was found.
 */
public class ObjectDetectionResult {
    private final boolean result;
    private final String objectClass;

    public ObjectDetectionResult(boolean result, String objectClass) {
        this.result = result;
        this.objectClass = objectClass;
    }

    public boolean isResult() {
        return result;
    }

    public String getObjectClass() {
        return objectClass;
    }
}

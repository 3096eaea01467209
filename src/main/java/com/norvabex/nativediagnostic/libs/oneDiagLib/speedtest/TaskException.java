/*
 * Checked exception whose message is stored both in the superclass and in its own field, which
 * getmMessage returns.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

public class TaskException extends Exception {
    private String mMessage;

    public TaskException(String message) {
        super(message);
        mMessage = message;
    }

    public String getmMessage() {
        return mMessage;
    }
}

/*
 * Single callback that hands over a byte buffer once it is available.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.audio;

public interface Callback {

    void onBufferAvailable(byte[] data);
}

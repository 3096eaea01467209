/*
 * Receives a byte buffer together with text, either of which may be null.
 */
package com.norvabex.nativediagnostic.Tests.VibrationUtilities

interface Callback {
    fun onBufferAvailable(buffer: ByteArray?, text: String?)
}

package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

/**
 * The headset jack test of the audio library. Its class name tags the media session that
 * receives the headset's button events while the jack receiver is registered (Receivers).
 */
public class HeadsetJackTest {
}

package com.norvabex.nativediagnostic.libs.oneDiagLib.audio;

/**
 * Implementations receive only the new plugged state, nothing else about the headset.
 */
public interface HeadsetPlugStateListener {
    /**
     * Called when headset plug state is changed
     * @param isPlugged State of headset. Uses value TRUE if plugged else FALSE
     */
    void onHeadsetPlugStateChange(boolean isPlugged);
}

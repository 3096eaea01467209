package com.norvabex.nativediagnostic.libs.oneDiagLib.advancedtest.common;

/**
 * Reads one buffer of 16-bit little-endian mono PCM recorded at 44100 Hz: its peak amplitude and
 * its dominant frequency, counted from the zero crossings of the signal.
 */
public class AudioCalculator {
    private static final int SAMPLE_RATE = 44100;
    private short[] samples = new short[0];

    public void setBytes(byte[] bytes) {
        samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
    }

    public int getAmplitude() {
        int max = 0;
        for (short s : samples) {
            max = Math.max(max, Math.abs((int) s));
        }
        return max;
    }

    /**
     * Two zero crossings make one period, so the frequency is crossings / 2 over the buffer's
     * duration. A buffer with fewer than two samples gives 0.
     */
    public double getFrequency() {
        if (samples.length < 2) {
            return 0;
        }
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
            }
        }
        double seconds = (double) samples.length / SAMPLE_RATE;
        return crossings / 2.0 / seconds;
    }
}

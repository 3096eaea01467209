/*
 * Bit-rate units, each holding how many bits per second it represents; convertBytes turns bytes
 * over milliseconds into that unit.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.speedtest;

public enum MeasuringUnits {
    bps(1, "bps"), kbps(1e+3, "kbps"), Mbps(1e+6, "Mbps"), Gbps(1e+9, "Gbps");
    private double mRate;
    private String mLabel;

    MeasuringUnits(double rate, String label) {
        mRate = rate;
        mLabel = label;
    }

    public double getRate() {
        return mRate;
    }

    public String getLabel() {
        return mLabel;
    }

    public double convertBytes(long bytes, long tempInDuration) {
        // Example: 1,250,000 bytes over 1000 ms in Mbps gives 10,000,000 / 1e6 / 1.0 = 10. A zero
        // duration yields Infinity, or NaN when bytes is also zero.
        return ((bytes * 8)/mRate) / (tempInDuration/1000f);
    }
}

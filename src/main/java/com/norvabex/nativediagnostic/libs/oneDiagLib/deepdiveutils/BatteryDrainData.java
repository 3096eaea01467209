/*
 * Holds one battery reading: a level paired with a time in milliseconds. Both values are set once
 * in the constructor and only read afterwards.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils;

public class BatteryDrainData {

    private int battLevel;
    private long timeInMs;

    public BatteryDrainData(int battLevel, long timeInMs) {
        this.battLevel = battLevel;
        this.timeInMs = timeInMs;
    }

    public int getBattLevel() {
        return battLevel;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

}

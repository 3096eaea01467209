/*
 * Mutable holder for one stat row of the golden profile (voltage, battery, temperature and time),
 * filled through its setters by ParseGoldenProfileData.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils;

public class Stats {

    private short voltage;
    /**
     * A byte holds -128 to 127, so a battery value above 127 in the XML fails when parsed.
     */
    private byte battery;
    private short temperature;
    private int time;

    public short getVoltage() {
        return voltage;
    }

    public void setVoltage(short voltage) {
        this.voltage = voltage;
    }

    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public short getTemperature() {
        return temperature;
    }

    public void setTemperature(short temperature) {
        this.temperature = temperature;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}

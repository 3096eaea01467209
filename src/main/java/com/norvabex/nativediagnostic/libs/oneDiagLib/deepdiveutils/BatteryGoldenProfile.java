/*
 * A plain holder filled one field at a time through its setters; each field stays null, or 0 for
 * apilevel and uniqueId, until its setter runs. Only statsList can be read back through a getter
 * in this class.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils;

import java.util.List;

/**
 * A battery golden profile as ParseGoldenProfileData reads it from XML: the device it was made on,
 * the battery technology, the drain test and its stat rows.
 */
public class BatteryGoldenProfile {

    private String platform;
    private String manufacturer;
    private String model;
    private String androidversion;
    /**
     * A byte holds -128 to 127, so setApilevel accepts only values that fit that range.
     */
    private byte apilevel;
    private String osversion;
    private String buildnumber;
    private long uniqueId;
    private String serialnumber;
    private String technology;
    private String name;
    private String displayname;
    private String reporttime;
    private String draintestdone;
    /**
     * Null until setStatsList runs; getStatsList returns this same list object, so changes made
     * through it change this profile.
     */
    private List<Stats> statsList;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setAndroidversion(String androidversion) {
        this.androidversion = androidversion;
    }

    public void setApilevel(byte apilevel) {
        this.apilevel = apilevel;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public void setBuildnumber(String buildnumber) {
        this.buildnumber = buildnumber;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public void setTechnology(String technology) {
        this.technology = technology;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setReporttime(String reporttime) {
        this.reporttime = reporttime;
    }

    public void setDraintestdone(String draintestdone) {
        this.draintestdone = draintestdone;
    }

    public List<Stats> getStatsList() {
        return statsList;
    }

    /**
     * Stores the given reference itself, not a copy.
     */
    public void setStatsList(List<Stats> statsList) {
        this.statsList = statsList;
    }
}

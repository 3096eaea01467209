/*
 * Shared string constants: lowercase status words that mark test results and states (pass, fail,
 * on, off, yes, no, in progress and others), along with Wi-Fi network settings and a package name.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

public class Constants {
    /**
     * Among the status words, only PDCOMPLETE has a value that also carries the pd prefix; the
     * rest are the plain lowercase words.
     */
    public static final String PDNOTEQUIPPED = "notequipped";
    public static final String PDCOMPLETE = "pdcomplete";
    public static final String PDFAIL = "fail";
    public static final String PDPASS = "pass";
    public static final String PDDISABLED = "disabled";
    public static final String PDERROR = "error";
    public static final String PDOFF = "off";
    public static final String PDON = "on";
    public static final String PDENABLED = "enabled";
    public static final String PDIMPROVED = "improved";
    public static final String PDCANBEIMPROVED = "canbeimproved";
    public static final String PDNO = "no";
    public static final String PDYES = "yes";
    public static final String   PDINPROGRESS = "inprogress";
    public static final String PDTRUE = "true";
    public static final String PDFALSE = "false";
    public static final String wifissidname = "NorvaBex";
    public static final String wifissidpwd = "WIFI_PASSWORD_PLACEHOLDER";
    public static final String PACKAGE_NAME = "org.pervacio.pvadiag";
}

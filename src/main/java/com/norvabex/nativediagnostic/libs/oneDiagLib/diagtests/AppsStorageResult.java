/*
 * Extends TestResultDiag with one extra field, an installed path, read and written through plain
 * accessors.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

public class AppsStorageResult extends TestResultDiag{

    private String installedpath;

    public String getInstalledpath() {
        return installedpath;
    }

    public void setInstalledpath(String installedpath) {
        this.installedpath = installedpath;
    }
}

/*
 * Holds a permission name together with its protection level, both kept as plain strings.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

public class AppPermissionInfo {

    private String permName;
    private String protlevel;

    /**
     * Both values are stored as given, with no checking, so either may be null.
     */
    public AppPermissionInfo(String permName, String protectionLevel) {
        this.permName = permName;
        this.protlevel = protectionLevel;
    }

    public String getPermName() {
        return permName;
    }

    public void setPermName(String permName) {
        this.permName = permName;
    }

    public String getProtlevel() {
        return protlevel;
    }

    public void setProtlevel(String protlevel) {
        this.protlevel = protlevel;
    }

}

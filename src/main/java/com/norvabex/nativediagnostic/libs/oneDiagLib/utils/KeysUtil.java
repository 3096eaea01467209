/*
 * Plain holder for two lists of key names, soft and hard; each setter stores the list reference it
 * receives, and each getter returns null until its setter has been called.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import java.util.ArrayList;

public class KeysUtil {
    private ArrayList<String> softkeys;
    private ArrayList<String> hardkeys;

    public ArrayList<String> getSoftkeys() {
        return softkeys;
    }

    public void setSoftkeys(ArrayList<String> softkeys) {
        this.softkeys = softkeys;
    }

    public ArrayList<String> getHardkeys() {
        return hardkeys;
    }

    public void setHardkeys(ArrayList<String> hardkeys) {
        this.hardkeys = hardkeys;
    }


}

package com.norvabex.nativediagnostic.util;

/** Flow switches the manual test screens read. */
public class UtilDiag {
    /** The advanced (shortened) test flow; this app runs the regular flow. */
    public static boolean isAdvancedTestFlow = false;

    public static boolean isAdvancedTestFlow() {
        return isAdvancedTestFlow;
    }

    /** Flashing screen tests are preceded by the photosensitive-epilepsy warning. */
    public static boolean showEpilepsyPopUp() {
        return true;
    }
}

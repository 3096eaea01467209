/*
 * A Robolectric shadow that reroutes CommonUtil.readFirstLineOfFile: it puts the static root in
 * front of each path, then calls the real method through a reflector. Tests set root before code
 * reads a file; with root null, File(null, path) keeps the path unchanged.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.norvabex.nativediagnostic.libs.batterydiaglib.util.CommonUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;

/** The device's kernel files: reads of absolute paths go under a directory the test fills. */
@Implements(CommonUtil.class)
public class ShadowSysfs {
    public static File root;

    @Implementation
    protected static String readFirstLineOfFile(String path) {
        // @Direct calls the original implementation, so the call does not come back into this
        // shadow.
        return reflector(CommonUtilReflector.class).readFirstLineOfFile(new File(root, path).getPath());
    }

    @ForType(CommonUtil.class)
    interface CommonUtilReflector {
        @Static
        @Direct
        String readFirstLineOfFile(String path);
    }
}

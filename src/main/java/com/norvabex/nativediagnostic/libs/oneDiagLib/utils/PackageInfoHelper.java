/*
 * Keeps one lazily created instance bound to the first Context it is given and uses that Context
 * for two lookups. At construction, for one manufacturer only, it parses a bundled XML asset into
 * the set of packages marked as preinstalled on the current device model. On demand, it reports
 * whether a package carries the system flag.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PackageInfoHelper {
    private static final String TAG = PackageInfoHelper.class.getCanonicalName();
    private HashSet<String> preInstalledApps;
    /**
     * Created on the first getInstance call and never replaced, so the Context argument of later
     * calls is ignored.
     */
    private static PackageInfoHelper mInstance = null;
    private Context context;

    public static PackageInfoHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PackageInfoHelper(context);
        }
        return mInstance;
    }

    private PackageInfoHelper(Context context) {
        this.context = context;
        loadPreInstalledApps();
    }

    private void loadPreInstalledApps() {
        // On any other manufacturer preInstalledApps stays null.
        if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
            preInstalledApps = getInstalledAppsInSony();
        }
    }

    /**
     * @return the packages listed in the assets as preinstalled on this Sony device model
     */
    private HashSet<String> getInstalledAppsInSony() {
        try {
            HashSet<String> prepapps = new HashSet<String>();
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            InputStream is = context.getAssets().open("sony_preinstalled_apps.xml");
            parser.setInput(new InputStreamReader(is));
            int eventType = parser.getEventType();
            // Holds the current package name between its start and end tags, so only text inside a
            // package element is matched against the model.
            String packageName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name != null
                                && name.equals("package")
                                && parser.getAttributeCount() > 0) {
                            // The first attribute is taken as the package name, whatever that
                            // attribute is called.
                            packageName = parser.getAttributeValue(0);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name != null && name.equals("package")) {
                            // Cleared so that text after the closing tag is not credited to this
                            // package.
                            packageName = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (packageName != null) {
                            String devices = parser.getText();
                            if (!TextUtils.isEmpty(devices)) {
                                // The text is a colon-separated list of model names, each compared
                                // exactly with Build.MODEL; for example, text "A:B" on model "B"
                                // adds the package, while model "b" would not match.
                                String[] split = devices.split("[:]");
                                if (split != null && split.length > 0) {
                                    for (String videModel : split) {
                                        if (videModel.equals(Build.MODEL)) {
                                            prepapps.add(packageName);
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    default:
                        break;

                }
                eventType = parser.next();
            }
            is.close();
            return prepapps;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "Exception", e, Log.ERROR);
            e.printStackTrace();
        }
        // Reached only after an exception, such as a missing or unparsable asset, so callers get
        // null rather than a partial set.
        return null;
    }

    public boolean isSystemApp(String packageName) {
        boolean isSystemApp = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // A package counts as a system app when FLAG_SYSTEM is set in its ApplicationInfo
            // flags; an unknown package name throws, and the method then returns false.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isSystemApp = true;
            }
        } catch (Exception e) {
            AppUtils.printLog(TAG, "isSystemApp Exception", e, Log.ERROR);
        }
        return isSystemApp;
    }
}

/*
 * Collects per-app battery drain and foreground time by running dumpsys batterystats in checkin
 * form and parsing its comma-separated lines. processBatteryStats drives one pass over a single
 * reader. The power section is read first into uid percentages, which are mapped to non-system
 * packages and then trimmed to the heaviest consumers, and the remaining lines supply foreground
 * times. The results stay in fields, so contains, getPercDrain and getForegroundTime only return
 * data after processBatteryStats has run; until then they return false or an empty string.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.PackageInfoHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BatteryStats {

    private static final String TAG = BatteryStats.class.getSimpleName();
    private HashMap<String, String> mAppNamePercDrainMap;
    /**
     * A key-set view of the drain map, set at the end of processBatteryStats and read by contains.
     */
    private Collection<String> mBatteryConsmngPakgNames;
    //pkg name with percentage battery drain
    private HashMap<String, String> mPackgNamePercDrainMap;

    private HashMap<String, String> mPackNameForegroundTimeMap;

    private HashMap<String, String> mLauncherAppsPackagMap;

    /**
     * Each call starts with a fresh drain map; a failure is logged, the maps keep whatever was
     * filled before it, and the reader and process are released in the finally block.
     */
    public HashMap<String, String> processBatteryStats(Context applicationContext, List<PackageInfo> packList) {

        mPackgNamePercDrainMap = new HashMap<>();
        BufferedReader bufferedReader = null;
        Process processCPU = null;

        try {
            processCPU = Runtime.getRuntime().exec("dumpsys batterystats --charged --checkin");
            bufferedReader = new BufferedReader(new InputStreamReader(processCPU.getInputStream()));
            extractBatteryConsmngApps(applicationContext, bufferedReader, packList);
            // Order matters: both steps read the same reader, so the foreground parse only sees
            // the lines left after the power section parse stopped.
            extractAppsForgroundTime(applicationContext, bufferedReader, packList);

        } catch (IOException e) {
            AppUtils.printLog(TAG, "Error IOException", e, Log.ERROR);
            e.printStackTrace();

        } catch (Exception e) {
            AppUtils.printLog(TAG, "Error Exception", e, Log.ERROR);
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    AppUtils.printLog(TAG, "Error IOException", e, Log.ERROR);
                    e.printStackTrace();
                }
            }
            if (processCPU != null) {
                processCPU.destroy();
            }
        }

        // The drain map can be null here because filterUserApps returns null when the package list
        // is null, and filterBatteryConsmngApps passes that null through.
        mBatteryConsmngPakgNames = null != mPackgNamePercDrainMap ? mPackgNamePercDrainMap.keySet() : null;
        return mPackgNamePercDrainMap;
    }

    private void extractAppsForgroundTime(Context context, BufferedReader reader,
                                          List<PackageInfo> packList) {

        String uid = null;
        if (null == reader) {
            return;
        }

        HashMap<String, Long> mUidForeGroownTime = new HashMap<>();
        mPackNameForegroundTimeMap = new HashMap<>();
        try {

            String line = null;

            while ((line = reader.readLine()) != null) {
                if (!line.trim().equals("")
                        && line.contains(",fg,")) {
                    String[] list = line.split(",");
                    // Field 1 is the key and field 4 the time in milliseconds; a later line with
                    // the same key replaces the earlier value.
                    mUidForeGroownTime.put(list[1], Long.parseLong(list[4]));
                }
            }

            for (PackageInfo info : packList) {
                if (PackageInfoHelper.getInstance(context).isSystemApp(info.packageName)) {
                    continue;
                }
                uid = "" + info.applicationInfo.uid;
                Long foregroundtime = mUidForeGroownTime.get(uid);
                if (null != foregroundtime) {
                    // Formats the duration as hours:minutes:seconds, e.g. 3600000 ms becomes
                    // "01:00:00". Hours may exceed 24.
                    long secs = foregroundtime / 1000;
                    mPackNameForegroundTimeMap.put(info.packageName, String.format(Locale.US,
                            "%02d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60));
                }
            }

        } catch (IOException e) {
            AppUtils.printLog(TAG, "extractAppsForgroundTime IOException", e, Log.ERROR);
            e.printStackTrace();
        } catch (Exception e) {
            AppUtils.printLog(TAG, "extractAppsForgroundTime Exception", e, Log.ERROR);
            e.printStackTrace();
        }
    }

    public String convertDate(long daemonTime, String format) {

        // The pattern is applied in the default locale and time zone, so for example "yyyy-MM-dd"
        // turns epoch milliseconds into that day's local date.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(daemonTime);

        String date = sdf.format(calendar.getTime());
        return date;

    }

    private void extractBatteryConsmngApps(Context context, BufferedReader reader,
                                           List<PackageInfo> packList) {
        //uid with percentage battery drain
        HashMap<String, String> uidPercMap = getPercntgListByUid(reader);

        // When no uid percentages were found the filters are skipped, and the drain map stays as
        // the empty map made in processBatteryStats.
        if (uidPercMap != null && uidPercMap.size() != 0) {
            //removed system apps
            HashMap<String, String> filteredUserApps = filterUserApps(context,
                    uidPercMap, packList);

            // filterUserApps fills and returns the drain map field itself, so this reassigns the
            // same map after its smaller entries have been removed in place.
            mPackgNamePercDrainMap = filterBatteryConsmngApps(filteredUserApps);
        }
    }

    /**
     * filter out apps which are consuming more battery.
     * <p>
     * Keeps only the entries whose drain is at least the mean plus the
     * sample standard deviation of all entries.
     * </p>
     *
     * @param uidPercMap
     * @return
     */
    private HashMap<String, String> filterBatteryConsmngApps(HashMap<String, String> uidPercMap) {

        if (null == uidPercMap) {
            return null;
        }

        float sum = 0;
        float difference;

        for (String key : uidPercMap.keySet()) {
            sum += Integer.parseInt(uidPercMap.get(key));
        }

        // Mean and sample standard deviation (dividing by size minus one) of the integer
        // percentages. Example: 10, 20 and 60 give mean 30, squared differences 400, 100 and 900,
        // deviation sqrt(1400 / 2) ≈ 26.46 and limit ≈ 56.46, so only 60 is kept. With one entry
        // the division is 0 / 0, the limit is NaN, no comparison is true and nothing is removed.
        float mean = sum / uidPercMap.size();

        sum = 0;
        for (String key : uidPercMap.keySet()) {
            difference = mean - Integer.parseInt(uidPercMap.get(key));
            sum += Math.pow(difference, 2);
        }
        float standardDeviation = (float) Math.sqrt(sum
                / (uidPercMap.size() - 1));

        float upperLimit = mean + standardDeviation;

        Iterator<Map.Entry<String, String>> iter = uidPercMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Entries strictly below the limit are removed; an entry equal to the limit stays.
            if (upperLimit > Float.parseFloat(entry.getValue())) {
                iter.remove();
            }
        }
        return uidPercMap;
    }

    /**
     * removed all system apps
     *
     * @param context
     * @param uidPercentageMap
     * @param packList
     * @return package name with persetage battery drain
     */
    private HashMap<String, String> filterUserApps(
            Context context, HashMap<String, String> uidPercentageMap,
            List<PackageInfo> packList) {

        if (null == packList || null == uidPercentageMap || null == context) {
            return null;
        }
        context.getPackageManager();
        int percentage = 0;

        for (PackageInfo info : packList) {
            if (PackageInfoHelper.getInstance(context).isSystemApp(info.packageName)) {
                continue;
            }

            // Matching is by uid string; system apps are skipped, and packages with no percentage
            // are left out.
            String uid = "" + (info.applicationInfo.uid);

            String percent = uidPercentageMap.get(uid);

            if (null != percent) {
                // Values from getPercntgListByUid are whole numbers written as strings, so
                // parseInt succeeds.
                percentage = Integer.parseInt(percent);
            }
            if (null != percent) {
                // Entries go into the drain map field created by processBatteryStats, so two
                // packages sharing a uid both get its percentage.
                mPackgNamePercDrainMap.put(info.packageName, percentage + "");
            }
        }
        return mPackgNamePercDrainMap;
    }

    /**
     * Get list of UIDs and associated battery drain percentage
     *
     * @param reader
     * @return UIDs with Percentage
     */
    private HashMap<String, String> getPercntgListByUid(BufferedReader reader) {

        if (null == reader) {
            return null;
        }

        HashMap<String, String> uidPercentageMap = new HashMap<String, String>();

        float totalBatteryUsage = 0;

        try {


            String line = null;

            // Lines are discarded up to and including the first one containing ",pws,"; the power
            // rows are read after it.
            while ((line = reader.readLine()) != null
                    && !line.contains(",pws,")) {
                continue;
            }

            while ((line = reader.readLine()) != null) {
                // Blank lines are passed over, and the first non-blank line without ",pwi," ends
                // the section.
                if (!line.trim().equals("")
                        && !line.contains(",pwi,")) {
                    break;
                }
                if (line.contains(",pwi,uid,")) {

                    // Field 1 is used as the uid key and field 5 as its drain value, which is also
                    // added to the running total.
                    String[] uidPercentArray = line.split(",");
                    String uid = uidPercentArray[1];

                    totalBatteryUsage = totalBatteryUsage
                            + Float.parseFloat(uidPercentArray[5]);

                    uidPercentageMap.put(uid, uidPercentArray[5]);
                    continue;

                } else if (line.contains(",pwi,")) {
                    String[] pwi = line.split(",");
                    // Other power rows add field 5 to the total unless field 4 is "over", so they
                    // enlarge the denominator without getting an entry.
                    if (pwi[4].equals("over")) {
                        continue;
                    } else {
                        totalBatteryUsage = totalBatteryUsage
                                + Float.parseFloat(pwi[5]);
                        continue;
                    }
                } else {
                    continue;
                }
            }
        } catch (IOException e) {
            AppUtils.printLog(TAG, "getPercntgListByUid Exception", e, Log.ERROR);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            AppUtils.printLog(TAG, "getPercntgListByUid Exception", e, Log.ERROR);
            e.printStackTrace();
            return null;
        }

        int round = round(totalBatteryUsage);
        // The "unacc" entry is dropped only after its value has been counted in the total.
        uidPercentageMap.remove("unacc");
        HashMap<String, String> fPercList = new HashMap<String, String>();

        for (String uid : uidPercentageMap.keySet()) {
            double par = Double
                    .parseDouble(uidPercentageMap.get(uid));
            // Example: values summing to 200.4 round to 200, so a uid at 5 gives 2.5, rounded to 3
            // and kept, while a uid at 2 gives exactly 1 and is dropped by the next check.
            int percentage = round((par / round) * 100);
            if (percentage > 1) {
                fPercList.put(uid, percentage + "");
            }
        }
        return fPercList;
    }

    /**
     * Rounds halves away from zero: 2.5 gives 3, -2.5 gives -3 and 2.49 gives 2.
     */
    public int round(double num) {
        double absNum = Math.abs(num);
        int intPart = (int) absNum;
        double fractPart = absNum - intPart;
        if (fractPart < .5) {
            return (int) (num < 0 ? -intPart : intPart);
        } else {
            return (int) (num < 0 ? -(intPart + 1) : intPart + 1);
        }
    }


    /**
     * False until processBatteryStats has set the key set, and false when the drain map ended up
     * null.
     */
    public boolean contains(String packageName) {
        return mBatteryConsmngPakgNames != null ? mBatteryConsmngPakgNames.contains(packageName) : false;
    }


    /**
     * Returns the stored percentage, or an empty string when the package has none or no stats have
     * been processed.
     */
    public String getPercDrain(String pkgName) {
        String percDrain = "";

        if (null != mPackgNamePercDrainMap && mPackgNamePercDrainMap.containsKey(pkgName)) {
            percDrain = mPackgNamePercDrainMap.get(pkgName);
            percDrain = (null == percDrain) ? "" : percDrain;
        }
        return percDrain;
    }

    public String getForegroundTime(String pkgName) {
        String fgTm = "";
        if (null != mPackNameForegroundTimeMap && mPackNameForegroundTimeMap.containsKey(pkgName)) {
            fgTm = mPackNameForegroundTimeMap.get(pkgName);
            fgTm = (null == fgTm) ? "" : fgTm;
        }
        return fgTm;
    }
}

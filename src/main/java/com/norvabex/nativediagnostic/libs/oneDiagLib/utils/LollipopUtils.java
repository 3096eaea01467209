/*
 * Queries the platform usage statistics service and turns its per-package records into a map from
 * package name to last-used time in epoch milliseconds. Both methods build the same map over
 * different windows, a short recent one and a long one reaching back years. Both return null
 * instead of throwing when any step fails, so callers must check for null.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.utils;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LollipopUtils {
    private static final String TAG = LollipopUtils.class.getCanonicalName();

    public HashMap<String,Long> getRecentlyUsedAppsWithTimestamp(Context context) {

        try{
            HashMap<String,Long> packageList = new HashMap<String,Long>();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            final Date date = new Date();
            final long abcLongValue = date.getTime();
            // Five days in milliseconds, 5*24*60*60*1000 = 432,000,000, which still fits in int
            // arithmetic before it is subtracted from the current time.
            final long xyYears = abcLongValue-5*24*60*60*1000;
            List<UsageStats> usageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_WEEKLY,xyYears,abcLongValue);
            for (int i = 0; i < usageStats.size(); i++) {
                UsageStats usageStat = usageStats.get(i);
                // The service may return several buckets for one package, and put replaces the
                // earlier value, so the map keeps the time from the last bucket in list order, not
                // necessarily the latest time.
                packageList.put(usageStat.getPackageName(),usageStat.getLastTimeUsed());
            }
            return packageList;
        }catch (Exception e){
            AppUtils.printLog(TAG, "Exception in getRecentlyUsedAppsWithTimestamp", e , Log.ERROR);
        }
        return null;
    }

    public HashMap<String,Long> getRecentlyUsedAppsFromLongTime(Context context) {
        try{
            HashMap<String,Long> packageList = new HashMap<String,Long>();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Only year, month and day are set, so the window start keeps the current hour, minute
            // and second.
            calendar.set(Calendar.DAY_OF_MONTH,1);
            calendar.set(Calendar.MONTH, Calendar.JANUARY );
            calendar.set(Calendar.YEAR,2012);
            final Date date = new Date();
            final long abcLongValue = date.getTime();
            List<UsageStats> usageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, calendar.getTimeInMillis(),abcLongValue);
            for (int i = 0; i < usageStats.size(); i++) {
                UsageStats usageStat = usageStats.get(i);
                packageList.put(usageStat.getPackageName(), usageStat.getLastTimeUsed());
            }
            return packageList;
        }catch (Exception e){
            AppUtils.printLog(TAG, "Exception in getRecentlyUsedAppsFromLongTime", e , Log.ERROR);
        }
        return null;
    }
}

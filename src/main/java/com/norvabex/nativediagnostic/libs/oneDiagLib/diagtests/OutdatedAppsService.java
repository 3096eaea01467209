/*
 * Finds installed apps from the com.android.vending installer whose store page shows a publish
 * date later than their local last-update time, and broadcasts their package names. onHandleIntent
 * collects the candidates and arms a timeout on mBaseTimerHandler. startCheckOutdatedappsTask then
 * checks one package at a time, and each CheckOutdatedapps result increments the shared count and
 * starts the next. When count reaches the candidate list size, or the timeout fires while a check
 * is running, the list gathered so far goes out as the outdatedapps extra of an
 * OUTDATED_APPS_CALLBACK_ACTION broadcast.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class OutdatedAppsService extends IntentService {

    public static final String OUTDATED_APPS_CALLBACK_ACTION = "org.pervacio.action.outdatedapps";
    private static final String TAG = OutdatedAppsService.class.getSimpleName();
    /**
     * Shared across the chain of checks: count is the index of the next package in
     * playstore_packages, and outdated_app_package collects the results.
     */
    List<PackageInfo> installed_packages = null;
    List<PackageInfo> playstore_packages = null;
    ArrayList<String> outdated_app_package = null;
    int count = 0;
    private CheckOutdatedapps checkOutdatedappsTask;
    /**
     * Milliseconds before giving up: 2 * 60 * 1000 = 120000 by default, replaced for each intent
     * by the outdatedapps_timeout extra.
     */
    private long OUTDATED_APPS_TIMEOUT = 2 * 60 * 1000;
    private static final int DISPATCH_EVENT = 0;


    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public OutdatedAppsService() {
        super("OutdatedAppsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        installed_packages = getPackageManager().getInstalledPackages(0);
        playstore_packages = new ArrayList<>();
        outdated_app_package = new ArrayList<>();
        for (int i = 0; i < installed_packages.size(); i++) {
            String installer_pckgname = getPackageManager().getInstallerPackageName(installed_packages.get(i).packageName);
            AppUtils.printLog(TAG, "#installer_pckgname:" + installer_pckgname, null, Log.INFO);
            // Keeps only packages whose installer name is com.android.vending; a null or empty
            // installer name is skipped.
            if (installer_pckgname != null && !installer_pckgname.equalsIgnoreCase("") && installer_pckgname.equalsIgnoreCase("com.android.vending")) {
                playstore_packages.add(installed_packages.get(i));
            }

        }
        OUTDATED_APPS_TIMEOUT = intent.getLongExtra("outdatedapps_timeout", 2 * 60 * 1000);
        AppUtils.printLog(TAG, "#OUTDATED_APPS_TIMEOUT:" + OUTDATED_APPS_TIMEOUT, null, Log.ERROR);
        // The timeout is measured from here, after the candidate scan, and covers the whole chain
        // of checks.
        mBaseTimerHandler.sendEmptyMessageDelayed(DISPATCH_EVENT, OUTDATED_APPS_TIMEOUT);
        startCheckOutdatedappsTask(count);

    }

    private void startCheckOutdatedappsTask(final int count1) {
        // When the index passes the end, including an empty candidate list, the collected list is
        // broadcast at once.
        if (count1 < playstore_packages.size()) {
            final String packagename = playstore_packages.get(count1).packageName;
            final long lastUpdatedTime = playstore_packages.get(count1).lastUpdateTime;

            // Each step creates a new CheckOutdatedapps and keeps it in checkOutdatedappsTask, so
            // the timeout handler can cancel the current one.
            Runnable runnable = new Runnable() {
                public void run() {
                    checkOutdatedappsTask = new CheckOutdatedapps(packagename, lastUpdatedTime);
                    checkOutdatedappsTask.execute();

                }
            };

            // Run the above code on a background thread
            new Thread(runnable).start();
        } else {
            Intent intent1 = new Intent();
            intent1.setAction(OUTDATED_APPS_CALLBACK_ACTION);
            intent1.putExtra("outdatedapps", outdated_app_package);
            sendBroadcast(intent1);
        }
    }

    class CheckOutdatedapps extends AsyncTask<Void, Void, String> {
        String package_name;
        long lastupdated_time;

        public CheckOutdatedapps(String packagename, long lastupdatedtime) {
            package_name = packagename;
            lastupdated_time = lastupdatedtime;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String published_date = null;
            try {
                Connection connection = Jsoup.connect(GlobalConfig.applyServerSetting("https://play.google.com/store/apps/details?id="
                        + package_name + "&hl=en"));
                connection.userAgent
                        ("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                connection.timeout(10000);
                Document document = connection.get();
                Elements div_datepublished = document.select("div[itemprop=datePublished]");
                published_date = div_datepublished.first().ownText();
                AppUtils.printLog(TAG, "date length before" + published_date.length(), null, Log.INFO);
                // Turns text of the form "Month D, YYYY" into "Month/D/YYYY" so getPublishedDate
                // can parse it with MMMM/dd/yyyy.
                published_date = published_date.replace(",", "");
                published_date = published_date.replace(" ", "/");

            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.printLog(TAG, "doInBackground Exception", e, Log.ERROR);
            }
            return published_date;
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            if (results != null) {
                try {
                    Date playstore_published_date = getPublishedDate(results);
                    Date app_lastupdated_date = getDateFromLastUpdatedTime(lastupdated_time);
                    AppUtils.printLog(TAG, "#playstore_published_date:" + playstore_published_date, null, Log.INFO);
                    AppUtils.printLog(TAG, "#app_lastupdated_date:" + app_lastupdated_date, null, Log.INFO);
                    count++;
                    // The app counts as outdated when its local update time, cut to the minute, is
                    // earlier than the published date, which parses to midnight of that day.
                    if (app_lastupdated_date.before(playstore_published_date)) {
                        AppUtils.printLog(TAG, "#outdatedpackage_added:" + app_lastupdated_date, null, Log.INFO);
                        outdated_app_package.add(package_name);
                    }
                    startCheckOutdatedappsTask(count);
                } catch (Exception e) {
                    AppUtils.printLog(TAG, "onPostExecute Exception", e, Log.ERROR);
                    e.printStackTrace();
                    count++;
                    startCheckOutdatedappsTask(count);
                }

            } else {
                count++;
                startCheckOutdatedappsTask(count);
            }


        }
    }

    private Date getPublishedDate(String publisheddate) throws Exception {

        // Parsed with English month names whatever the device locale; a parse failure throws into
        // the catch in onPostExecute.
        SimpleDateFormat df = new SimpleDateFormat("MMMM/dd/yyyy", Locale.ENGLISH);
        Date date = df.parse(publisheddate);
        return date;
    }

    /**
     * Formats the time to minute precision in the device time zone and parses it back, dropping
     * seconds and milliseconds; e.g. 10:15:42.500 becomes 10:15:00.000. If parsing fails, the
     * current time is returned.
     */
    private Date getDateFromLastUpdatedTime(long last_updated_time) {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        SimpleDateFormat temp = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        temp.setTimeZone(timeZone);

        String res = temp.format(new Date(last_updated_time));
        Date date = new Date();
        try {
            date = temp.parse(res);
        } catch (ParseException e) {
            AppUtils.printLog(TAG, "ParseException Exception", e, Log.ERROR);

            e.printStackTrace();
        }
        return date;
    }

    /**
     * Handles the timeout: it removes any queued timeout message and, only if a check task is
     * still running, cancels it and broadcasts the partial list, whether or not cancel succeeds;
     * otherwise nothing is sent.
     */
    protected Handler mBaseTimerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                AppUtils.printLog(TAG, "handleMessage ", null, Log.INFO);
                mBaseTimerHandler.removeMessages(0);
                if (checkOutdatedappsTask != null && checkOutdatedappsTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if (checkOutdatedappsTask.cancel(true)) {
                        Intent intent1 = new Intent();
                        intent1.setAction(OUTDATED_APPS_CALLBACK_ACTION);
                        intent1.putExtra("outdatedapps", outdated_app_package);
                        sendBroadcast(intent1);
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(OUTDATED_APPS_CALLBACK_ACTION);
                        intent1.putExtra("outdatedapps", outdated_app_package);
                        sendBroadcast(intent1);
                    }
                }
            }
        }
    };
}

/*
 * Builds an XML inventory of installed packages at a fixed path under /data/local/tmp and,
 * alongside it, an in-memory list of AppSegregationInfo records that getSegregatedAppsList
 * returns. getInstalledAppsInfo checks storage permissions first, then getInstalledApps walks
 * every installed package. For each one it writes the name, icon, version, installer, usage, size,
 * times, type and dangerous permissions, and classifies the package as risky, ad-carrying,
 * bandwidth-consuming or battery-consuming. The classification sets and the record list are
 * instance fields that no method clears, so a second run on the same instance appends a second
 * copy of every record. Start and outcome reach the TestListener through onTestStart and
 * onTestEnd.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.norvabex.nativediagnostic.libs.oneDiagLib.APPIDiag;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.LollipopUtils;
import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.PackageInfoHelper;
import com.norvabex.nativediagnostic.models.onDiag.AppSegregationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestSegregateApps {

	private static final String TAG = "TestSegregateApps";

	/**
	 * Holds fully qualified activity class names, not package names; a package counts as adware
	 * when any activity it declares matches one of them exactly.
	 */
	private static HashSet<String> adsPackages = new HashSet<String>();
	/**
	 * One result object is shared by verifyStoragePermissions and getInstalledApps, so each report
	 * overwrites the code and description set by the previous one.
	 */
	private TestResultDiag mTestResult = null;

	/**
	 * These are the permission tiers for the risky-app check: a level-1 permission marks a package
	 * risky on its own, while level-2 and level-3 mark it only when both appear in the same
	 * request list.
	 */
	private static HashSet<String> dangerousPermissionsLevel1 = new HashSet<String>();
	private static HashSet<String> dangerousPermissionsLevel2 = new HashSet<String>();
	private static HashSet<String> dangerousPermissionsLevel3 = new HashSet<String>();

	// AD packages
	static {
		adsPackages.add("com.google.android.gms.ads.AdActivity");
	}

	// Populate with required permissions as per level
	static {
		dangerousPermissionsLevel1.add(Manifest.permission.SEND_SMS);

		dangerousPermissionsLevel2.add(Manifest.permission.INTERNET);

		dangerousPermissionsLevel3.add(Manifest.permission.GET_ACCOUNTS);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_CALENDAR);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_CALL_LOG);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_CONTACTS);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_PHONE_STATE);
		dangerousPermissionsLevel3.add("android.permission.READ_CELL_BROADCASTS");
		dangerousPermissionsLevel3.add("android.permission.READ_PROFILE");
		dangerousPermissionsLevel3.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_SMS);
		dangerousPermissionsLevel3.add("android.permission.READ_SOCIAL_STREAM");
		dangerousPermissionsLevel3.add(Manifest.permission.READ_USER_DICTIONARY);
		dangerousPermissionsLevel3.add(Manifest.permission.RECORD_AUDIO);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_SYNC_SETTINGS);
		dangerousPermissionsLevel3.add(Manifest.permission.READ_SYNC_STATS);
		dangerousPermissionsLevel3.add("android.permission.USE_CREDENTIALS");
		dangerousPermissionsLevel3.add("com.android.browser.permission.READ_HISTORY_BOOKMARKS");
		dangerousPermissionsLevel3.add(Manifest.permission.GET_TASKS);
		dangerousPermissionsLevel3.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		dangerousPermissionsLevel3.add(Manifest.permission.ACCESS_FINE_LOCATION);
		dangerousPermissionsLevel3.add("android.permission.ACCESS_MOCK_LOCATION");
		dangerousPermissionsLevel3.add(Manifest.permission.CAMERA);
	}

	private Set<String> addWareAppsList = new HashSet<String>();
	private Set<String> bandWidthconsumingAppsList = new HashSet<String>();
	private Set<String> riskyAppsList = new HashSet<String>();
	private Set<String> batteryConsumingApps = new HashSet<String>();
	/**
	 * Holds one record per reported package, in the order getInstalledPackages returned them,
	 * mirroring the application element written to the file.
	 */
	private ArrayList<AppSegregationInfo> segregatedAppsList = new ArrayList<AppSegregationInfo>();

	public TestSegregateApps() {
		mTestResult = new TestResultDiag();
	}

	/**
	 * Scans only when storage read and write are both granted. Otherwise the failure has already
	 * been reported through callbacks and "" is returned.
	 */
	public String getInstalledAppsInfo(TestListener callbacks) {
		String path = "";

		if (verifyStoragePermissions(APPIDiag.getAppContext(), callbacks)) {
			path = getInstalledApps(callbacks);
		}
		return path;
	}

	/**
	 * Returns the absolute path of the XML file if it exists after the run, or "" otherwise.
	 * onTestEnd gets code 0 when the closing tags were written and code 1 when an exception
	 * escaped, for example when /data/local/tmp/pva is missing and the stream cannot open.
	 */
	public String getInstalledApps(TestListener callback) {
		String path = "";
		callback.onTestStart();
		File f = null;
		try {

			// The old file is deleted first, so a run whose stream cannot open leaves no file and
			// returns "" instead of an earlier inventory's path.
			f = new File("/data/local/tmp/pva/installedapps.xml");
			if(f.exists())f.delete();
		}catch (Exception e){

		}

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream("/data/local/tmp/pva/installedapps.xml");
			fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n".getBytes());
			fos.write("<root>\n".getBytes());
			fos.write("<info>\n".getBytes());
			// The value is epoch milliseconds from getCurrentTimeStamp, or empty if that call
			// failed.
			fos.write(("\t<devicetimestamp>" + getCurrentTimeStamp() + "</devicetimestamp>\n").getBytes());
			fos.write("</info>\n".getBytes());
			fos.write("<apps>\n".getBytes());

			final PackageManager pm =( APPIDiag.getAppContext()).getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);

			HashMap<String, Long> map = null;
			HashMap<String, Long> timestampMap = null;
			// If either usage lookup throws, the maps that were not yet set stay null, and the
			// matching recentlyused or rcutimestamp elements are then omitted for every app
			// instead of being written as false.
			try {
				map = new LollipopUtils().getRecentlyUsedAppsWithTimestamp(APPIDiag.getAppContext());
				timestampMap = new LollipopUtils().getRecentlyUsedAppsFromLongTime(APPIDiag.getAppContext());
			} catch (Exception e) {
			}

			// A failure while collecting app details ends the list but still closes the document
			try {
				ActivityManager activityManager = (ActivityManager) (APPIDiag.getAppContext())
						.getSystemService(Context.ACTIVITY_SERVICE);
				// The package owning the base activity of each of up to 100 running tasks counts
				// as battery-consuming; the set is built once before the loop and only looked up
				// per package.
				List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(100);

				for (int i = 0; i < services.size(); i++) {
					batteryConsumingApps.add(services.get(i).baseActivity.getPackageName());
				}

				for (int i = 0; i < packs.size(); i++) {
					AppSegregationInfo appSegregationInfo = new AppSegregationInfo();
					PackageInfo p = packs.get(i);
					ApplicationInfo a = p.applicationInfo;

					String appType = "";
					// Skip the diagnostic app itself
					String packageName = p.packageName;
					if ("org.pervacio.pvadiag".equalsIgnoreCase(packageName)) {
						continue;
					}
					String iconStr = "";

					fos.write("\t<application>\n".getBytes());

					// The label is loaded twice, once for the file and once for the record, and
					// both copies pass through AppUtils.utf8.
					fos.write(("\t\t<appname>" + AppUtils.utf8(p.applicationInfo.loadLabel(pm).toString()) + "</appname>\n").getBytes());
					appSegregationInfo.appName = AppUtils.utf8(p.applicationInfo.loadLabel(pm).toString());

					fos.write(("\t\t<packagename>" + AppUtils.utf8(packageName) + "</packagename>\n").getBytes());
					appSegregationInfo.packageName = AppUtils.utf8(packageName);
					// A missing or unencodable icon leaves iconStr empty, so an empty appicon
					// element is still written.
					try {
						Drawable iconDraw = APPIDiag.getAppContext().getPackageManager()
								.getApplicationIcon(packageName);
						iconStr = AppUtils.encodeIcon(iconDraw);
					} catch (Exception e) {
					}

					fos.write(("\t\t<appicon>" + AppUtils.utf8(iconStr) + "</appicon>\n").getBytes());
					appSegregationInfo.appIcon =AppUtils.utf8(iconStr);


					fos.write(("\t\t<version>" + AppUtils.utf8(p.versionName) + "</version>\n").getBytes());
					appSegregationInfo.versionName =AppUtils.utf8(p.versionName);


					fos.write(("\t\t<installer>" + AppUtils.utf8(pm.getInstallerPackageName(packageName)) + "</installer>\n").getBytes());
					appSegregationInfo.installer =AppUtils.utf8(pm.getInstallerPackageName(packageName));

					// When the map exists, a package that is not one of its keys gets false here
					// instead of having the element omitted.
					if (map != null) {
						boolean used = map.containsKey(packageName);
						fos.write(("\t\t<recentlyused>" + (used ? "true" : "false") + "</recentlyused>\n").getBytes());
						appSegregationInfo.lastUsed =(used ? "true" : "false") ;
					}

					if (timestampMap != null) {
						// rcutimestamp is written only for packages present in the long-range map,
						// as the decimal string form of the stored Long.
						if (timestampMap.containsKey(packageName)) {
							try {
								fos.write(("\t\t<rcutimestamp>" + timestampMap.get(packageName) + "</rcutimestamp>\n").getBytes());
								appSegregationInfo.rcutimestamp =(timestampMap.get(packageName) + "") ;
							} catch (Exception e) {
							}
						}
					}


					try {
						// Size is the byte length of the APK at sourceDir. Size, install time and
						// update time are skipped together when sourceDir is null.
						if (a.sourceDir != null) {
							File sourceFile = new File(a.sourceDir);
							fos.write(("\t\t<size>" + AppUtils.utf8("" + sourceFile.length()) + "</size>\n")
									.getBytes());
							appSegregationInfo.appSize = AppUtils.utf8("" + sourceFile.length());

							fos.write(("\t\t<installedtime>" + AppUtils.utf8("" + p.firstInstallTime)
									+ "</installedtime>\n").getBytes());
							appSegregationInfo.installedDate = AppUtils.utf8("" + p.firstInstallTime);

							fos.write(("\t\t<lastupdatetime>" + AppUtils.utf8("" + p.lastUpdateTime)
									+ "</lastupdatetime>\n").getBytes());
							appSegregationInfo.updatedDate =AppUtils.utf8("" + p.lastUpdateTime);
						}
					} catch (Exception e) {
					}

					// The type starts as whatever PackageInfoHelper reports (false on any
					// exception) and is then forced to user unless FLAG_SYSTEM is set. Both tests
					// must agree: FLAG_SYSTEM set while the helper returns false still gives user.
					appType = (isSystemApp(a.packageName) ? "system" : "user");
					// Only apps flagged as system can be reported as system apps
					appType = (((a.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? appType : "user");

					fos.write(("\t\t<type>" + AppUtils.utf8(appType) + "</type>\n").getBytes());
					appSegregationInfo.appType = (AppUtils.utf8(appType));
					// write dangerous permissions of non-system apps
					if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						ArrayList<String> permissions = new ArrayList<String>();
						String[] permissionsAvailable = p.requestedPermissions;
						if (permissionsAvailable != null) {
							// Only permissions whose base protection level is PROTECTION_DANGEROUS
							// are kept. Names unknown to the PackageManager throw and are
							// skipped.
							for (int j = 0; j < permissionsAvailable.length; j++) {
								try {
									PermissionInfo pinfo = pm.getPermissionInfo(permissionsAvailable[j],
											PackageManager.GET_META_DATA);
									if ((pinfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
										permissions.add(permissionsAvailable[j]);
									}
								} catch (Exception e) {

								}
							}
						}

						// When no dangerous permission was found, the permissions element is
						// omitted and the record's permission lists are not assigned.
						if (permissions.size() > 0) {
							fos.write("\t\t<permissions>\n".getBytes());

							ArrayList<String> riskyPermissions = new ArrayList<String>();
							ArrayList<String> permissionLevel = new ArrayList<String>();

							for (int k = 0; k < permissions.size(); k++) {
								fos.write("\t\t\t<permission>\n".getBytes());

								fos.write(("\t\t\t\t<name>" + AppUtils.utf8(permissions.get(k)) + "</name>\n")
										.getBytes());

								fos.write("\t\t\t\t<protlevel>dangerous</protlevel>\n".getBytes());
								riskyPermissions.add(permissions.get(k));
								// Every entry gets the level string dangerous because the filter
								// above admits nothing else, so the two lists stay the same length
								// and index-aligned.
								permissionLevel.add("dangerous");

								fos.write("\t\t\t</permission>\n".getBytes());
							}
							fos.write("\t\t</permissions>\n".getBytes());
							appSegregationInfo.permision = riskyPermissions;
							appSegregationInfo.permisionLevel = permissionLevel;

						}
					}


					// Logic for segregation
					PackageInfo packageInfo = p;
					try {
						ApplicationInfo targetApp = p.applicationInfo;
						// The package is queried again with GET_PERMISSIONS because the list came
						// from getInstalledPackages(0). If this throws NameNotFoundException, no
						// riskyapp element is written and packageInfo keeps the original entry for
						// the bandwidth check below.
						packageInfo = pm.getPackageInfo(targetApp.packageName,
								PackageManager.GET_PERMISSIONS);
						final String[] requestedPermissions = packageInfo.requestedPermissions;
						boolean hasInternetPermission = false;
						boolean hasStorageReadWritePermission = false;
						boolean isRisky = false;
						if (requestedPermissions != null) {

							for (int i1 = 0; i1 < requestedPermissions.length; i1++) {

								final String p1 = requestedPermissions[i1];
								// A level-1 match ends the scan at once. Otherwise the two flags
								// build up across iterations, so order does not matter: for
								// [CAMERA, INTERNET], CAMERA sets the level-3 flag and INTERNET
								// then makes the app risky.
								if (dangerousPermissionsLevel1.contains(p1)) {
									riskyAppsList.add(packageInfo.packageName);
									isRisky = true;

									break;
								}

								if (dangerousPermissionsLevel2.contains(p1)) {
									hasInternetPermission = true;
								}
								if (dangerousPermissionsLevel3.contains(p1)) {
									hasStorageReadWritePermission = true;
								}

								if (hasInternetPermission && hasStorageReadWritePermission) {
									riskyAppsList.add(packageInfo.packageName);
									isRisky = true;
									break;
								}

							}
						}

						fos.write(("\t\t<riskyapp>" + AppUtils.utf8("" + isRisky) + "</riskyapp>\n")
								.getBytes());
						appSegregationInfo.riskyapp =AppUtils.utf8("" + isRisky);

					} catch (PackageManager.NameNotFoundException e) {

					}


					// isAd stays false when the activity lookup throws or the package declares no
					// activities.
					boolean isAd = false;
					try {

						PackageInfo activityPackageInfo = pm.getPackageInfo(packs.get(i).packageName, PackageManager.GET_ACTIVITIES);
						ActivityInfo[] activityInfos = activityPackageInfo.activities;
						if (activityInfos != null) {

							for (ActivityInfo element : activityInfos) {
								if (adsPackages.contains(element.name)) {
									isAd = true;
									addWareAppsList.add(activityPackageInfo.packageName);
									break;

								}

							}
						}

					} catch (Exception e) {

					}

					fos.write(("\t\t<addware>" + AppUtils.utf8("" + isAd) + "</addware>\n")
							.getBytes());
					appSegregationInfo.addware =AppUtils.utf8("" + isAd);

					boolean requiresInternet = false;
					// This uses the GET_PERMISSIONS result when that query succeeded, and
					// otherwise the entry fetched with flags 0.
					final String[] requestedPermissions = packageInfo.requestedPermissions;

					if (requestedPermissions != null) {

						for (int i1 = 0; i1 < requestedPermissions.length; i1++) {
							try {

								// The name is read back from PermissionInfo, so a requested
								// permission the system does not know throws, is skipped, and
								// cannot count as INTERNET.
								String permission = pm
										.getPermissionInfo(requestedPermissions[i1], PackageManager.GET_META_DATA).name;

								if (permission.equalsIgnoreCase(Manifest.permission.INTERNET)) {
									bandWidthconsumingAppsList.add(packageInfo.packageName);
									requiresInternet = true;
									break;
								}
							} catch (Exception e) {
							}
						}
					}

					fos.write(("\t\t<bandwidthconsumingapp>" + AppUtils.utf8("" + requiresInternet)
							+ "</bandwidthconsumingapp>\n").getBytes());
					appSegregationInfo.bandwidthconsumingapp =AppUtils.utf8("" + requiresInternet);

					boolean isBatteryConsuming = batteryConsumingApps.contains(packageName);
					fos.write(("\t\t<batteryconsumingapps>" + AppUtils.utf8("" + isBatteryConsuming)
							+ "</batteryconsumingapps>\n").getBytes());
					appSegregationInfo.batteryconsumingapps =AppUtils.utf8("" + isBatteryConsuming);


					fos.write("\t</application>\n".getBytes());
					// A record is added only after its application element is fully written. An
					// exception outside the inner catches ends the whole loop, and that package is
					// not added.
					segregatedAppsList.add(appSegregationInfo);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The apps and root elements are closed even when the per-app loop stopped early on an
			// exception.
			fos.write("</apps>\n".getBytes());
			fos.write("</root>\n".getBytes());

			fos.close();

			try {
				// Before Oreo the file is given mode 644, which makes it readable by other users;
				// a failure here is only printed and does not change the result code.
				if(!AppUtils.VersionUtils.hasOreo())
					Runtime.getRuntime().exec("chmod 644 " + "/data/local/tmp/pva/installedapps.xml");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Code 0 is reported even if the loop's catch ended the list early.
			mTestResult.setResultCode(0);
			callback.onTestEnd(mTestResult);

		} catch (Exception e) {
			// After a write error the partial file is closed and left in place; because it exists,
			// its path is still returned below even though the code is 1.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception closeException) {
				}
			}
			mTestResult.setResultCode(1);
			mTestResult.setResultDescription("Test stopped due to exception raised.");
			callback.onTestEnd(mTestResult);
		}
		
		if(f != null && f.exists()) {
			path = f.getAbsolutePath();
		}
		return path;
	}

	/**
	 * Returns epoch milliseconds as a decimal string, for example a time of 12345 ms becomes
	 * "12345", and returns "" after logging if anything throws.
	 */
	public String getCurrentTimeStamp() {
		try {
			Date dateNow = new Date();
			return dateNow.getTime() + "";
		} catch (Exception e) {
			AppUtils.printLog(TAG, "Exception in getCurrentTimeStamp", e, Log.ERROR);
			return "";
		}
	}


	/**
	 * Any exception from the helper is treated as not system.
	 */
	private boolean isSystemApp(String packageName) {
		try {
			return PackageInfoHelper.getInstance(APPIDiag.getAppContext()).isSystemApp(packageName);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * WRITE and READ external storage must both be granted. On failure this method itself ends the
	 * test with code 1, and onTestStart is never called for that run.
	 */
	private boolean verifyStoragePermissions(Context context, TestListener callback) {
		// Check if we have read and write permissions
		int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permission1 = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED && permission1 == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		mTestResult.setResultCode(1);
		mTestResult.setResultDescription("File Read & Write Permissions Not Granted");
		callback.onTestEnd(mTestResult);

		return false;

	}
	
	/**
	 * Returns the live list, not a copy: it is empty until getInstalledApps runs and grows with
	 * each further run.
	 */
	public ArrayList<AppSegregationInfo> getSegregatedAppsList(){
		return segregatedAppsList;
	}
}

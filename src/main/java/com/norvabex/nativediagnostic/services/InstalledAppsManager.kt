/*
 * Lists non-system installed packages, builds an AppInfo for each with label, icon, install time,
 * APK size and an unknown-source flag, and returns only the flagged ones. getInstalledApps drives
 * the loop and asks isInstalledFromUnknownSource, which checks the installer package against
 * trustedSources. Flagged apps collect in a field that is cleared at the start of each call.
 */
package com.norvabex.nativediagnostic.services

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.norvabex.nativediagnostic.models.resolutions.AppInfo
import java.io.File

class InstalledAppsManager(private val context: Context) {

    /**
     * Installer package names treated as trusted; any other installer, including a null one, marks
     * the app as unknown-source.
     */
    private val trustedSources = listOf(
        "com.android.vending",       // Google Play Store
        "com.google.android.gms",    // Google Mobile Services
    )

    /**
     * The returned list is this same object, so a later getInstalledApps call clears and refills
     * what an earlier caller holds.
     */
    private val malwareApps = mutableListOf<AppInfo>()

    fun getInstalledApps(): List<AppInfo> {
        val packageManager = context.packageManager
        val packages = packageManager.getInstalledPackages(0)

        val installedApps = mutableListOf<AppInfo>() // Store only filtered apps
        malwareApps.clear()

        for (packageInfo in packages) {
            // Tests the FLAG_SYSTEM bit; the !! throws if a package has no applicationInfo.
            val isSystemApp = (packageInfo.applicationInfo?.flags!! and ApplicationInfo.FLAG_SYSTEM) != 0
            if (isSystemApp) continue // Skip system apps

            val appName = "${packageInfo.applicationInfo?.loadLabel(packageManager)}"
            val packageName = packageInfo.packageName
            val appIcon = packageInfo.applicationInfo?.loadIcon(packageManager)
            val installedDate = packageInfo.firstInstallTime
            // APK file length in whole KB by integer division, e.g. 2,500,000 bytes gives "2441".
            val appSizeKB = "${File(packageInfo.applicationInfo!!.publicSourceDir).length() / 1024}"
            val ramUsage = getUsedRam(context, packageName)
            val isInstalledFromUnknownSources = isInstalledFromUnknownSource(packageName)

            val appInfo = AppInfo()
            appInfo.apply {
                this.appName = appName
                this.appIcon = appIcon
                this.installedDate = installedDate
                this.usedRamKB = ramUsage
                setChecked(isInstalledFromUnknownSources)
                this.packageName = packageName
                this.appSizeKB = appSizeKB
            }

            installedApps.add(appInfo)

            // If app is from an unknown source, add it to malwareApps
            if (isInstalledFromUnknownSources) {
                malwareApps.add(appInfo)
            }
        }

        return malwareApps
    }

    private fun getUsedRam(context: Context, packageName: String): String{
        return "0"
    }

    private fun isInstalledFromUnknownSource(packageName: String): Boolean {
        val packageManager: PackageManager = context.packageManager
        return try {
            // From API 30 the initiating installer from getInstallSourceInfo is used; older
            // versions use the deprecated getInstallerPackageName.
            val installerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installSourceInfo = packageManager.getInstallSourceInfo(packageName)
                installSourceInfo.initiatingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
            !trustedSources.contains(installerPackageName)
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be found is logged and not flagged.
            e.printStackTrace()
            false
        }
    }
}

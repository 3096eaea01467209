/*
 * Carries one installed app's details in nullable fields that stay null until a caller sets them;
 * @JvmField exposes each as a public Java field, so Java code uses them directly without getters
 * or setters.
 */
package com.norvabex.nativediagnostic.models.onDiag

/**
 * One installed app in the segregation report that TestSegregateApps writes.
 */
class AppSegregationInfo {
    @JvmField var appName: String? = null
    @JvmField var packageName: String? = null
    @JvmField var appIcon: String? = null
    @JvmField var versionName: String? = null
    @JvmField var installer: String? = null
    @JvmField var lastUsed: String? = null
    @JvmField var rcutimestamp: String? = null
    @JvmField var appSize: String? = null
    @JvmField var installedDate: String? = null
    @JvmField var updatedDate: String? = null
    @JvmField var appType: String? = null
    @JvmField var riskyapp: String? = null
    @JvmField var addware: String? = null
    @JvmField var bandwidthconsumingapp: String? = null
    @JvmField var batteryconsumingapps: String? = null
    /**
     * Nothing here keeps these two lists the same length or paired by index.
     */
    @JvmField var permision: ArrayList<String>? = null
    @JvmField var permisionLevel: ArrayList<String>? = null
}

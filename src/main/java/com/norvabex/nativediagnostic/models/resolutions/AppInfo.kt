package com.norvabex.nativediagnostic.models.resolutions

import android.graphics.drawable.Drawable

/**
 * One installed app in the resolutions lists; checked marks it as picked in the list.
 */
class AppInfo {
    var appName: String? = null
    var appIcon: Drawable? = null
    var installedDate: Long = 0
    var usedRamKB: String? = null
    var packageName: String? = null
    var appSizeKB: String? = null
    private var checked = false

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }
}

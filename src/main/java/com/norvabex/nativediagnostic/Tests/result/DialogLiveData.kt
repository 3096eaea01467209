/*
 * Holds one process-wide Boolean LiveData, created on the first getInstance call, whose value
 * tells observers whether the offline dialog should be shown.
 */
package com.norvabex.nativediagnostic.Tests.result

import androidx.lifecycle.LiveData
import kotlin.jvm.JvmStatic

class DialogLiveData : LiveData<Boolean>() {
    companion object {
        private var instance: DialogLiveData? = null

        @JvmStatic
        fun getInstance(): DialogLiveData {
            if (instance == null) {
                instance = DialogLiveData()
            }
            return instance!!
        }
    }

    fun showDialog(showOfflineDialog: Boolean) {
        // This uses setValue, so callers must be on the main thread.
        value = showOfflineDialog
    }

}

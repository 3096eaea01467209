/*
 * Runnable that dismisses the fragment's dialogSDK2 and, when stateChange is false, shows
 * internetDialog if it exists and is not already showing.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

class ManualTesTryFragmentOnStateChange(private val fragment: ManualTesTryFragment, private val stateChange: Boolean) :
    Runnable {
    override fun run() {
        fragment.dialogSDK2!!.dismiss()
        if (!stateChange && fragment.internetDialog != null && !fragment.internetDialog!!.isShowing) {
            fragment.internetDialog!!.show()
        }
    }
}

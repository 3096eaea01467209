/*
 * Contract for passing key-down events on to a listener.
 */
package com.norvabex.nativediagnostic.Tests.manualtests

import android.view.KeyEvent

interface KeyEventListener {
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
}

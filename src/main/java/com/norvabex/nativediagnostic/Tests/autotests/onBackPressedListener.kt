package com.norvabex.nativediagnostic.Tests.autotests

/**
 * Implemented by screens that handle the back press themselves; the Boolean goes back to the
 * caller.
 */
interface onBackPressedListener {
    /**
     * Handles the back press event.
     */
    fun onBackPressed(): Boolean
}

/*
 * Callback that receives one yes/no answer given as input to a test.
 */
package com.norvabex.nativediagnostic.callBack

interface TestBooleanInputListener {
    fun onInput(input: Boolean)
}

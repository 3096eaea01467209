/*
 * Callback that receives a list of integers entered as input to a test.
 */
package com.norvabex.nativediagnostic.callBack

import java.util.ArrayList

interface TestNumericInputListener {
    fun onInput(numbers: ArrayList<Int>)
}

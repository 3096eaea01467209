/*
 * Chooses an activity theme from a process-wide customer value and reads theme attributes, such as
 * colours, as raw integers.
 */
package com.norvabex.nativediagnostic.util

import android.content.Context
import android.content.ContextWrapper
import android.text.TextUtils
import android.util.TypedValue
import com.norvabex.nativediagnostic.R
import kotlin.jvm.JvmStatic

object ThemeUtilDiag {
    private var currentCustomer //used to hold current customer to load different themes
            : String? = null

    fun setCustomer(customer: String) {
        currentCustomer = customer
    }

    /**
     * A null or empty customer selects AppTheme; any other value, whatever its content, selects
     * Theme_mobiru.
     */
    @JvmStatic
    fun onActivityCreateSetTheme(activity: ContextWrapper) {
        if (TextUtils.isEmpty(currentCustomer)) activity.setTheme(R.style.AppTheme) else activity.setTheme(
            R.style.Theme_mobiru
        )
    }

    @JvmStatic
    fun getColorsFromAttrs(context: Context, attrFields: Int): Int {
        val typedValue = TypedValue()
        val theme = context.theme
        // With resolveRefs set to true, references are followed to the final value; an unresolved
        // attribute leaves data at 0.
        theme.resolveAttribute(attrFields, typedValue, true)
        return typedValue.data
    }
}

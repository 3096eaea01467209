package com.norvabex.nativediagnostic.util

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide

/** Shows a test's instruction animation. */
object AnimatedGifUtils {
    /**
     * The animation is entry 1 of the test's typed array (R.array.<testName>, the array the
     * description texts come from); a test without one shows nothing.
     */
    @JvmStatic
    fun addToView(layout: LinearLayout, context: Context?, testName: String) {
        if (context == null) return
        layout.removeAllViews()
        val arrayId = context.resources.getIdentifier(testName.replace(" ", "_"), "array", context.packageName)
        if (arrayId == 0) return
        val entries = context.resources.obtainTypedArray(arrayId)
        val animationId = entries.getResourceId(1, 0)
        entries.recycle()
        if (animationId == 0) return
        val imageView = ImageView(context)
        layout.addView(
            imageView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        Glide.with(context).load(animationId).into(imageView)
    }
}

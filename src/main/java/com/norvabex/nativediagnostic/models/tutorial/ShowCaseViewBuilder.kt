package com.norvabex.nativediagnostic.models.tutorial

import android.view.View
import android.view.ViewGroup

/**
 * Settings of a tutorial overlay that highlights a target view and shows a custom view beside
 * it. Every setter returns the builder so the settings can be chained.
 */
class ShowCaseViewBuilder {
    var targetView: View? = null
        private set
    var backgroundOverlayColor: Int = 0
        private set
    var bgOverlayShape: Int = 0
        private set
    var roundRectCornerDirection: Int = 0
        private set
    var roundRectOffset: Float = 0f
        private set
    var ringColor: Int = 0
        private set
    var hideOnTouchOutside: Boolean = false
        private set
    var showcaseShape: Int = 0
        private set
    var ringWidth: Float = 0f
        private set
    private val customViews = ArrayList<View>()

    fun setTargetView(view: View): ShowCaseViewBuilder = apply { targetView = view }
    fun setBackgroundOverlayColor(color: Int): ShowCaseViewBuilder = apply { backgroundOverlayColor = color }
    fun setBgOverlayShape(shape: Int): ShowCaseViewBuilder = apply { bgOverlayShape = shape }
    fun setRoundRectCornerDirection(direction: Int): ShowCaseViewBuilder = apply { roundRectCornerDirection = direction }
    fun setRoundRectOffset(offset: Float): ShowCaseViewBuilder = apply { roundRectOffset = offset }
    fun setRingColor(color: Int): ShowCaseViewBuilder = apply { ringColor = color }
    fun setHideOnTouchOutside(hide: Boolean): ShowCaseViewBuilder = apply { hideOnTouchOutside = hide }
    fun setShowcaseShape(shape: Int): ShowCaseViewBuilder = apply { showcaseShape = shape }
    fun setRingWidth(width: Float): ShowCaseViewBuilder = apply { ringWidth = width }

    /**
     * Adds a view shown with the overlay, padded by the four offsets in pixels.
     */
    fun addCustomView(view: View, gravity: Int, left: Float, top: Float, right: Float, bottom: Float): ShowCaseViewBuilder = apply {
        view.setPadding(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        customViews.add(view)
    }

    /**
     * Takes the custom views off the screen.
     */
    fun hide() {
        for (view in customViews) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}

/*
 * Collects tutorial showcase settings through chained setters: each stores one value and returns
 * this same builder through apply, so calls can be strung together in any order. Values never set
 * keep zero, false or null.
 */
package com.norvabex.nativediagnostic.models.tutorial

import android.view.View
import android.view.ViewGroup

/**
 * Settings of a tutorial showcase: the view it points at, the overlay and ring drawn around it and
 * the explanation view placed beside it. hide() takes a shown explanation off the screen.
 */
class ShowCaseViewBuilder {
    /**
     * Readable by other code but changed only through setTargetView.
     */
    var targetView: View? = null
        private set
    private var backgroundOverlayColor = 0
    private var bgOverlayShape = 0
    private var roundRectCornerDirection = 0
    private var roundRectOffset = 0f
    private var ringColor = 0
    private var hideOnTouchOutside = false
    private var showcaseShape = 0
    private var ringWidth = 0f
    private var customView: View? = null
    private var customViewGravity = 0
    /**
     * Four margins of the custom view, indexed left 0, top 1, right 2, bottom 3.
     */
    private val customViewMargins = FloatArray(4)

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
     * A second call replaces the first view, its gravity and all four margins.
     */
    fun addCustomView(view: View, gravity: Int, left: Float, top: Float, right: Float, bottom: Float): ShowCaseViewBuilder = apply {
        customView = view
        customViewGravity = gravity
        customViewMargins[0] = left
        customViewMargins[1] = top
        customViewMargins[2] = right
        customViewMargins[3] = bottom
    }

    /**
     * Removes the custom view from its parent ViewGroup; with no custom view or no such parent it
     * does nothing, so a second call is harmless, and the builder keeps holding the view
     * reference.
     */
    fun hide() {
        (customView?.parent as? ViewGroup)?.removeView(customView)
    }
}

package com.norvabex.nativediagnostic.Tests

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Only drag moves are filtered; down, up and cancel still reach RecyclerView, so taps on items
 * keep working while scrolling is off.
 */
class CustomRecyclerview : RecyclerView {
    private var isScrollingEnabled = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Swallow move events so the list cannot scroll while scrolling is disabled
        return if (!isScrollingEnabled && e.action == MotionEvent.ACTION_MOVE) {
            false
        } else {
            super.onInterceptTouchEvent(e)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Swallow move events so the list cannot scroll while scrolling is disabled
        return if (!isScrollingEnabled && e.action == MotionEvent.ACTION_MOVE) {
            false
        } else {
            super.onTouchEvent(e)
        }
    }

    /**
     * Applies from the next touch event; programmatic scrolls such as scrollToPosition are not
     * blocked by this flag.
     */
    fun setScrollingEnabled(enabled: Boolean) {
        isScrollingEnabled = enabled
    }
}

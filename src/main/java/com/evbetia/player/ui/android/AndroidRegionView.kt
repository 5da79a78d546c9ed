/*
 * Adapts a FrameLayout to IRegionView: children, posted callbacks, position and size all go
 * straight to the layout.
 */
package com.evbetia.player.ui.android

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.evbetia.player.ui.view.IRegionView
import com.evbetia.player.ui.view.IView

/** A region on a FrameLayout, which fills its parent until it is placed. */
class AndroidRegionView(val layout: FrameLayout) : AndroidView(layout), IRegionView {
    init {
        layout.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    }

    /**
     * isShown is true only when the layout and every ancestor are visible and the view is attached
     * to a window.
     */
    override val isVisible: Boolean
        get() = layout.isShown

    override fun addView(view: IView) {
        layout.addView((view as AndroidView).view)
    }

    override fun postDelayed(action: Runnable, delayMillis: Long) {
        layout.postDelayed(action, delayMillis)
    }

    override fun removeCallbacks(action: Runnable) {
        layout.removeCallbacks(action)
    }

    override fun setPosition(x: Float, y: Float) {
        layout.x = x
        layout.y = y
    }

    /**
     * Assigning the params again makes Android lay the view out anew; the floats are truncated,
     * e.g. 640.9 becomes 640.
     */
    override fun setDimensions(width: Float, height: Float) {
        layout.layoutParams = layout.layoutParams.apply {
            this.width = width.toInt()
            this.height = height.toInt()
        }
    }
}

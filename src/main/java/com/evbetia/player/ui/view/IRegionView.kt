/*
 * Declares a container view that nests other views, runs delayed work on the UI thread, and is
 * placed and sized in pixels within its parent.
 */
package com.evbetia.player.ui.view

/** A view that holds other views. It fills its parent until setPosition/setDimensions place it. */
interface IRegionView : IView {
    /** True while the view and all its parents are shown on screen. */
    val isVisible: Boolean

    fun addView(view: IView)

    /** Runs [action] on the UI thread after [delayMillis]. */
    fun postDelayed(action: Runnable, delayMillis: Long)

    fun removeCallbacks(action: Runnable)

    /** Pixels from the parent's top left corner. */
    fun setPosition(x: Float, y: Float)

    fun setDimensions(width: Float, height: Float)
}

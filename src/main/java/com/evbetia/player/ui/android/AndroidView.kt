/*
 * Wraps any Android View as IView: alpha maps directly, the background colour reads 0 when the
 * background is not a ColorDrawable, and removeFromParent does nothing without a ViewGroup parent.
 */
package com.evbetia.player.ui.android

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.evbetia.player.ui.view.IView

open class AndroidView(val view: View) : IView {
    override var alpha: Float
        get() = view.alpha
        set(value) {
            view.alpha = value
        }

    override var backgroundColor: Int
        get() = (view.background as? ColorDrawable)?.color ?: 0
        set(value) = view.setBackgroundColor(value)

    override fun removeFromParent() {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}

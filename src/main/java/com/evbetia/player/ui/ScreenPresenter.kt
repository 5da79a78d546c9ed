/*
 * Owns the root FrameLayout that the activity shows, the playlist presenter and the popup, and
 * keeps the screen size current. The size starts from the display metrics and is replaced by the
 * root view's laid-out size, and each change is passed on to the popup.
 */
package com.evbetia.player.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.android.AndroidRegionView
import com.evbetia.player.ui.android.AndroidView
import com.evbetia.player.ui.view.IRegionView
import com.evbetia.player.ui.view.IView

/** The whole screen: item views and the popup are placed in its region. */
class ScreenPresenter(appContext: AppContext, context: Context) : ModelPresenterBase(appContext) {
    /**
     * AndroidRegionView gives it MATCH_PARENT params, so the root takes the size of the activity's
     * content area.
     */
    val view = AndroidRegionView(FrameLayout(context))
    val presenterView: IRegionView
        get() = view
    val rootView: View
        get() = view.layout
    val playlistPresenter = PlaylistPresenter(this)
    val popup = PlaylistItemPopup()

    /** The screen's size in pixels: the display's until the view is laid out, then the view's. */
    var width = context.resources.displayMetrics.widthPixels
        private set
    var height = context.resources.displayMetrics.heightPixels
        private set

    init {
        // Fires on every layout pass, and the comparison passes on only real changes: e.g. a 1920
        // by 1080 display laid out at 1920 by 1032 gives one update to a height of 1032, and later
        // passes at that size give none.
        rootView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            if (right - left != width || bottom - top != height) {
                width = right - left
                height = bottom - top
                // Posted: the popup changes layout params, which must not happen inside a layout pass.
                rootView.post { popup.updateScreenSize(width, height) }
            }
        }
    }

    /** A new region in [parent]'s context; the caller adds it where it belongs. */
    fun createPresenterView(parent: IView): AndroidRegionView =
        AndroidRegionView(FrameLayout((parent as AndroidView).view.context))

    fun showNotification(text: String) {
        Platform.UI.showScreenNotification(view, text)
    }
}

/*
 * Base for item presenters: createModelView builds a region through the screen presenter, lets the
 * subclass fill it and then records it, while start, stop and destroy do nothing unless
 * overridden.
 */
package com.evbetia.player.ui.item

import android.widget.FrameLayout
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.PlaylistPresenter
import com.evbetia.player.ui.view.IRegionView
import com.evbetia.player.ui.view.IView

/** Shows one playlist item, with content of type T, in a region of its own. */
abstract class PlaylistItemPresenter<T>(val playlistPresenter: PlaylistPresenter) : Loggable() {
    /** The item's region, placed on the screen by its owner. */
    lateinit var presenterView: IRegionView
        private set

    /** The item's view (its region), null until createModelView. */
    var view: IView? = null
        private set

    /** Makes the item's region for [parentView]; the caller adds the returned view to it. */
    fun createModelView(parentView: IRegionView, item: PlaylistItem<*>): IView {
        // Built in parentView's context; the cast inside createPresenterView requires parentView
        // to be an AndroidView.
        val region = playlistPresenter.screenPresenter.createPresenterView(parentView)
        // Unchecked, so a wrong content type fails only when a subclass uses the content;
        // addContent runs before the fields are set, so if it throws, view stays null.
        @Suppress("UNCHECKED_CAST")
        addContent(region.layout, item as PlaylistItem<T>)
        presenterView = region
        view = region
        return region
    }

    /** Puts the item's own views into [layout]. */
    protected abstract fun addContent(layout: FrameLayout, item: PlaylistItem<T>)

    open fun start() {}

    open fun stop() {}

    open fun destroy() {}
}

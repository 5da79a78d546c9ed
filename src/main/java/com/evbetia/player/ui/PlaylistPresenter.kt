/*
 * Maps an item's type string to a new presenter on each call; "image" is the only known type, and
 * any other type throws IllegalArgumentException naming it.
 */
package com.evbetia.player.ui

import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.item.ImageItemPresenter
import com.evbetia.player.ui.item.PlaylistItemPresenter

/** Makes the presenter of each item type the app can show. */
class PlaylistPresenter(val screenPresenter: ScreenPresenter) {
    fun createPresenter(item: PlaylistItem<*>): PlaylistItemPresenter<*> = when (item.type) {
        "image" -> ImageItemPresenter(this)
        else -> throw IllegalArgumentException("no presenter for ${item.type} items")
    }
}

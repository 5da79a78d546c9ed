/*
 * A fallback presenter with no loading or timing: addContent fills the region with one centred,
 * white-on-dark-grey TextView, and a null message shows as empty text.
 */
package com.evbetia.player.ui.item

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.PlaylistPresenter

/** Shows [message] in place of an item that can't be shown. */
class ErrorItemPresenter(playlistPresenter: PlaylistPresenter, private val message: String?) :
    PlaylistItemPresenter<Any?>(playlistPresenter) {

    /**
     * The item's content is never read; only the message given at construction appears.
     */
    override fun addContent(layout: FrameLayout, item: PlaylistItem<Any?>) {
        val text = TextView(layout.context)
        text.text = message
        text.gravity = Gravity.CENTER
        text.setTextColor(Color.WHITE)
        text.setBackgroundColor(Color.DKGRAY)
        layout.addView(text, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}

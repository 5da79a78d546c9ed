/*
 * Shows one image from a URL: addContent adds a FIT_CENTER ImageView, start downloads on a new
 * thread and decodes the cached file, stop marks the current load terminated, and destroy drops
 * the bitmap. Each start makes a fresh handler, so stop affects only the latest load.
 */
package com.evbetia.player.ui.item

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.update.HttpUpdateHandlerLoader
import com.evbetia.player.model.update.UpdateHandlerBase
import com.evbetia.player.ui.PlaylistPresenter
import com.evbetia.player.ui.view.ISizeable
import java.io.IOException
import java.security.MessageDigest

/** An "image" item: start() loads the image URL into the content cache, then shows the cached file. */
class ImageItemPresenter(playlistPresenter: PlaylistPresenter) :
    PlaylistItemPresenter<String>(playlistPresenter), ISizeable {

    private lateinit var imageView: ImageView
    private var url: String? = null
    private var handler: UpdateHandlerBase<String>? = null

    override fun addContent(layout: FrameLayout, item: PlaylistItem<String>) {
        url = item.content
        imageView = ImageView(layout.context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        layout.addView(imageView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    override fun setSize(width: Int, height: Int) {
        imageView.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun start() {
        val url = url
        val handler = object : UpdateHandlerBase<String>() {}
        this.handler = handler
        // One cache file a URL, named after its SHA-1.
        val fileName = "image-" + MessageDigest.getInstance("SHA-1").digest(url.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The name is "image-" plus 40 hex digits, two for each digest byte, e.g. byte -1 becomes
        // ff and 10 becomes 0a; the loader and the later cache lookup have to use this same name.
        val cacheManager = playlistPresenter.screenPresenter.appContext.cacheManager
        // Loading runs off the UI thread; the bitmap goes back through the main looper, because
        // views may be touched only there.
        Thread({
            try {
                HttpUpdateHandlerLoader().loadData(handler, url, fileName, null, null)
                // decodeFile returns null for a file it cannot decode, and that is turned into an
                // IOException.
                val bitmap = BitmapFactory.decodeFile(cacheManager.getCachedFile(fileName).path)
                    ?: throw IOException("not an image: $url")
                Handler(Looper.getMainLooper()).post {
                    // Checked on the main thread, so a stop() that came during loading keeps the
                    // image from being shown.
                    if (!handler.isTerminated) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            } catch (e: InterruptedException) {
                // Caught before the general Exception, so a cancel is logged at debug level and
                // not as an error.
                logDebug("image load canceled: $url")
            } catch (e: Exception) {
                logError("can't load image $url", e)
            }
        }, "image-loader").start()
    }

    override fun stop() {
        handler?.isTerminated = true
    }

    override fun destroy() {
        imageView.setImageDrawable(null)
    }
}

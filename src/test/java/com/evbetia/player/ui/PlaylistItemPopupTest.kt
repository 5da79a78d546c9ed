/*
 * Drives the popup of MainActivity's screen presenter with playlist items whose image URL points
 * at a local HTTP server. The tests check the popup's fill and view, their place in screen pixels,
 * the in and out animations, sounds played through Robolectric's MediaPlayer shadow, and errors
 * shown as toasts or inside the popup. Time moves on the paused main looper through idleFor. The
 * image itself arrives over a real socket and is waited for in real time.
 */
package com.evbetia.player.ui

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.config.ItemConfig
import com.evbetia.player.model.item.config.popup.BackgroundFill
import com.evbetia.player.model.item.config.popup.PopupConfig
import com.evbetia.player.model.item.config.popup.Position
import com.evbetia.player.ui.android.AndroidView
import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
class PlaylistItemPopupTest {
    /**
     * Port 0 lets the system pick a free port, which item() reads back for the image URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Getters, not values, so they reach the presenter only after setUp has run setup().
     */
    private val sp get() = controller.get().screenPresenter
    private val screen get() = sp.rootView as ViewGroup
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Shadows of every MediaPlayer created, in creation order, filled by the create listener set
     * in setUp.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        val png = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC")
        server.createContext("/a.png") { ex ->
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        // Set before setup, so players created while the activity starts are caught too.
        ShadowMediaPlayer.setCreateListener { _, s -> players.add(s) }
        controller.setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        stopKoin()
        server.stop(0)
    }

    /**
     * By default the popup sits at 25,25 with size 50,50 in percent, on a green fill at half
     * alpha, with a duration of 5.0. The first test sees it close after that time. conf = false
     * leaves the item with no popup config.
     */
    private fun item(anim: String? = "fadeIn", type: String = "image", units: String = "percent", conf: Boolean = true) =
        PlaylistItem(
            type, "http://127.0.0.1:${server.address.port}/a.png", "k", 5.0,
            ItemConfig(if (conf) PopupConfig(Position(units, 25f, 25f, 50f, 50f), BackgroundFill(0x00FF00, 0.5f), anim) else null)
        )

    private fun view(p: PlaylistItemPresenter<*>) = (p.view as AndroidView).view as ViewGroup

    private fun place(p: PlaylistItemPresenter<*>) =
        view(p).let { listOf(it.x, it.y, it.layoutParams.width, it.layoutParams.height) }

    @Test
    fun showsImageItemWithSoundsAndClosesAfterItsDuration() {
        val act = controller.get()
        val sound = { n: String -> DataSource.toDataSource(act, Uri.fromFile(File(act.filesDir, "sounds/$n"))) }
        ShadowMediaPlayer.addMediaInfo(sound("a.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Asks for a.mp3, which has 1000 ms of media info, and then b.mp3, which has none, so
        // playing it fails.
        act.appContext.remoteEventPropertiesStore.eventProperties = mapOf("sounds" to "[\"a.mp3\",\"b.mp3\"]")

        val p = sp.popup.show(sp, item())
        val v = view(p)
        // Fill 0x00FF00 at alpha 0.5: 0.5 × 255 = 127.5 rounds to 0x80, giving 0x8000FF00; the
        // fill is child 0 and the popup child 1.
        assertEquals(0x8000FF00.toInt(), (screen.getChildAt(0).background as ColorDrawable).color)
        assertSame(v, screen.getChildAt(1))
        assertEquals(listOf(480f, 270f, 960, 540), place(p))
        assertTrue(shadowOf(v).animations.single() is AlphaAnimation)

        // 600 ms covers the fade-in, after which the first sound is playing.
        looper.idleFor(Duration.ofMillis(600))
        assertEquals(1f, v.alpha)
        assertEquals(sound("a.mp3"), players[0].dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
        val img = v.getChildAt(0) as ImageView
        // The image is fetched on another thread over a real socket, so this waits up to 5 s of
        // real time, idling the looper to run what that thread posts.
        val end = System.currentTimeMillis() + 5000
        while (img.drawable == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            looper.idle()
        }
        assertNotNull(img.drawable)
        // After 1100 ms the 1000 ms of a.mp3 have run out, and b.mp3 has been tried.
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals("Can't play sound b.mp3", ShadowToast.getTextOfLatestToast().substringBefore(':'))

        // About 5.7 s of looper time in all passes the 5.0 duration: the out animation is added,
        // the fill and the popup are gone, and the image is released.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(2, shadowOf(v).animations.size)
        assertEquals(0, screen.childCount)
        assertNull(img.drawable)
    }

    @Test
    fun eachAnimationTypeSetsItsOwnInAndOutAnimations() {
        // Each entry gives the start value of the in animation and the end value of the out one,
        // read from the animation classes' own fields. The popup is at x 480, width 960, y 270,
        // height 540 on 1920 × 1080. Sliding left starts 1920 − 480 = 1440 to the right, and
        // sliding right starts 480 + 960 = 1440 to the left. Sliding up starts 1080 − 270 = 810
        // below, and sliding down starts 270 + 540 = 810 above.
        for ((type, field, value) in listOf(
            Triple("fadeIn", "Alpha", 0f), Triple("zoomIn", "X", 0f),
            Triple("slideLeft", "XValue", 1440f), Triple("slideRight", "XValue", -1440f),
            Triple("slideUp", "YValue", 810f), Triple("slideDown", "YValue", -810f)
        )) {
            val v = view(sp.popup.show(sp, item(type)))
            // Closing at once adds the out animation, so the view holds the in animation and then
            // the out one.
            sp.popup.close()
            val (inAnim, outAnim) = shadowOf(v).animations
            assertEquals(type, value, getField<Float>(inAnim, "mFrom$field"))
            assertEquals(type, value, getField<Float>(outAnim, "mTo$field"))
        }
    }

    @Test
    fun secondShowClosesTheFirstAndResizingPlacesItAgain() {
        val first = sp.popup.show(sp, item())
        // The second show replaces the first; null gives it no animation.
        val second = sp.popup.show(sp, item(null))
        looper.idleFor(Duration.ofMillis(600))
        // Closing the handle of the first popup, which is no longer shown, leaves the second popup
        // and its fill as the two children.
        sp.popup.close(first)
        assertEquals(2, screen.childCount)
        assertSame(screen, view(second).parent)

        // The new root size of 1000 × 800 is picked up within 100 ms: 25% and 50% give 250, 200,
        // 500 and 400.
        screen.layoutParams = FrameLayout.LayoutParams(1000, 800)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf(250f, 200f, 500, 400), place(second))
    }

    @Test
    fun missingConfigUnknownTypeAndOtherUnitsAreReported() {
        // Each failure is reported differently: no popup config gives a toast, a type with no
        // presenter shows its message inside the popup, and units "px" make show throw.
        sp.popup.show(sp, item(conf = false))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't display popup"))
        val error = view(sp.popup.show(sp, item(type = "video"))).getChildAt(0) as TextView
        assertEquals("no presenter for video items", error.text.toString())
        assertThrows(IllegalArgumentException::class.java) { sp.popup.show(sp, item(units = "px")) }
    }
}

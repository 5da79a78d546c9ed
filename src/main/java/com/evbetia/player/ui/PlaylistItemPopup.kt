/*
 * Shows one playlist item at a time as a timed overlay on a screen presenter, with a tinted
 * background view behind it. show builds the item's presenter and view, places them from a
 * percent-based position and picks in/out animations by animation type. It then runs the
 * in-transition, which starts the item and plays event sounds, and schedules an auto-close after
 * the item's duration. The single currentPopup holds everything needed to resize or tear down the
 * popup, and the sizing and animation helpers read it. Closing cancels the pending auto-close,
 * runs the out-transition when the screen view is visible, then stops and destroys the item.
 */
package com.evbetia.player.ui

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.config.popup.PopupConfig
import com.evbetia.player.model.item.config.popup.Position
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.graphics.Color
import com.evbetia.player.ui.item.ErrorItemPresenter
import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters
import com.evbetia.player.ui.view.IRegionView
import com.evbetia.player.ui.view.ISizeable
import com.evbetia.player.ui.view.IView

class PlaylistItemPopup : Loggable() {
    /**
     * Null while nothing is shown. It is cleared in close before teardown starts, so a second
     * close call finds nothing and does nothing.
     */
    private var currentPopup: PopupData? = null

    fun show(screenPresenter: ScreenPresenter, item: PlaylistItem<*>): PlaylistItemPresenter<*> {
        // Only one popup exists at a time, so any earlier one is closed before the new one is
        // built.
        if (currentPopup != null) {
            close()
        }

        val backgroundView = screenPresenter.createPresenterView(screenPresenter.view)
        val itemPresenter = createItemPresenter(screenPresenter, item, backgroundView)
        val popupConf = item.config?.popupConfig
        // Without a popup config, the views already attached by createItemPresenter are removed
        // and the presenter is destroyed. The caller still gets that destroyed presenter, and
        // currentPopup stays null.
        if (popupConf == null) {
            Platform.UI.showScreenNotification(
                screenPresenter.view,
                "Can't display popup. Popup config could not be read: " + item.config
            )
            backgroundView.removeFromParent()
            itemPresenter.view?.removeFromParent()
            itemPresenter.destroy()
            return itemPresenter
        }

        // Passing itemPresenter makes close act only while this popup is still the current one.
        val onAutoClose = Runnable {
            logDebug("close item popup")
            close(itemPresenter)
        }

        val popupData = PopupData(itemPresenter, screenPresenter, popupConf, onAutoClose, backgroundView)
        val rect = convertToPixelsRect(popupConf.position, screenPresenter)

        logDebug("Position: " + popupConf.position)
        backgroundView.backgroundColor = getBackgroundColor(popupConf)
        // Must be assigned before updatePopupSize and setupAnimation, because both read
        // currentPopup and do nothing while it is null.
        currentPopup = popupData

        updatePopupSize(rect)
        setupAnimation(rect, screenPresenter, popupConf)
        // Runs the in-transition with no outgoing presenter and this item as the incoming one. The
        // callback starts the item and then plays the event sounds.
        popupData.transitionHandler.invoke(
            screenPresenter.presenterView,
            { _, to, _, _ ->
                to.start()
                playSound(screenPresenter)
            },
            popupData.transitionDefinition,
            null,
            itemPresenter
        )

        // Duration is in seconds and postDelayed takes milliseconds, so 7.5 becomes 7500.
        screenPresenter.presenterView.postDelayed(onAutoClose, (item.duration * 1000).toLong())
        return itemPresenter
    }

    companion object {
        private const val sounds = "sounds"
        private fun createItemPresenter(
            presenter: ScreenPresenter,
            item: PlaylistItem<*>,
            presenterView: IRegionView
        ): PlaylistItemPresenter<*> {
            // Any exception while creating the presenter or its view is replaced by an
            // ErrorItemPresenter. The caller therefore always gets a presenter whose view is
            // attached.
            var itemPresenter: PlaylistItemPresenter<*>
            var itemView: IView
            try {
                itemPresenter = presenter.playlistPresenter.createPresenter(item)
                itemView = itemPresenter.createModelView(presenter.presenterView, item)
            } catch (e: Exception) {
                AppContext.logger().error(
                    PlaylistItemPopup::class.java, "error creating view for " +
                            item.type + " " + item.logCreativeKey + " item, creating error view",
                    e
                )
                val errorItemPresenter =
                    ErrorItemPresenter(presenter.playlistPresenter, e.message)
                itemView = errorItemPresenter.createModelView(presenter.presenterView, item)
                itemPresenter = errorItemPresenter
            }
            // The item view starts fully transparent, so it is not seen until the popup is placed
            // and the transition shows it.
            itemView.alpha = 0f
            // The background is added before the item view, so the item sits above it.
            presenter.presenterView.addView(presenterView)
            presenter.presenterView.addView(itemView)
            return itemPresenter
        }

        /**
         * The auto-close callback is removed first, so a close started another way is not followed
         * by a second one from the timer. The out-transition goes from the item to nothing, and
         * cleanup runs in its callback. When the screen view is not visible, cleanup runs at once.
         */
        private fun closePopup(popupData: PopupData) {
            popupData.screenPresenter.presenterView.removeCallbacks(popupData.onAutoClose)
            popupData.transitionHandler.reset()
            if (popupData.screenPresenter.presenterView.isVisible) {
                popupData.transitionHandler.invoke(
                    popupData.screenPresenter.presenterView,
                    { _, _, _, _ ->
                        cleanup(popupData)
                    },
                    popupData.transitionDefinition,
                    popupData.itemPresenter,
                    null
                )
            } else {
                cleanup(popupData)
            }
        }

        /**
         * Stops any sound that playSound started, then detaches the background, stops the item and
         * destroys it.
         */
        private fun cleanup(popupData: PopupData) {
            popupData.screenPresenter.appContext.soundService?.stop()
            popupData.backgroundView.removeFromParent()
            popupData.itemPresenter.stop()
            popupData.itemPresenter.view?.removeFromParent()
            popupData.itemPresenter.destroy()
        }
    }

    /**
     * The "sounds" event property must be a JSON string array; for example ["a.mp3","b.mp3"] is
     * played in order. A value that is not a String or is not valid JSON ends in the catch block,
     * which shows a notification.
     */
    private fun playSound(presenter: ScreenPresenter) {
        val eventProps = presenter.appContext.remoteEventPropertiesStore.eventProperties
        if (eventProps != null) {
            val soundsProp = eventProps.get(sounds)

            if (soundsProp != null) {
                try {
                    val listType = object : TypeToken<List<String>>() {}.type
                    @Suppress("UNCHECKED_CAST")
                    val soundsList = Gson().fromJson<Any>(
                        soundsProp as String,
                        listType
                    ) as List<String>

                    presenter.appContext.soundService?.playSoundFilesSequentially(soundsList) { error ->
                        presenter.showNotification(error)
                    }
                } catch (e: Exception) {
                    presenter.showNotification("Exception when trying to play sound " + e.message)
                    logError("Can't parse list of sounds: $soundsProp", e)
                }
            } else {
                logInfo("no sounds received from event")
            }
        } else {
            logInfo("eventProperties are null")
        }
    }

    /**
     * A missing backgroundFill gives color 0 with alpha 0f.
     */
    private fun getBackgroundColor(popupConf: PopupConfig): Int {
        val color = popupConf.backgroundFill?.color ?: 0
        val alpha = popupConf.backgroundFill?.alpha ?: 0f
        return Color.getColor(color, alpha)
    }

    /**
     * Only "percent" units are accepted. For example, a 1920x1080 screen with left 25 and width 50
     * gives left 480 and width 960 in pixels.
     */
    private fun convertToPixelsRect(position: Position, presenter: ScreenPresenter): Rect {
        if (position.units != "percent") {
            throw IllegalArgumentException(position.units + " is not supported")
        }
        val percent = 100f
        val screenWidth: Float = presenter.width.toFloat()
        val screenHeight: Float = presenter.height.toFloat()
        return Rect(
            screenWidth * position.left / percent,
            screenHeight * position.top / percent,
            screenWidth * position.width / percent,
            screenHeight * position.height / percent
        )
    }

    /**
     * The offsets measure from the popup's left and top edges to the screen's right and bottom
     * edges. For example, screen width 1920 with left 480 gives leftWidth 1440, which slideLeft
     * uses as its x offset. An unknown animation type leaves the default transition definition
     * unchanged.
     */
    private fun setupAnimation(rect: Rect, presenter: ScreenPresenter, popupConf: PopupConfig) {
        val leftWidth = presenter.width - rect.left
        val topHeight = presenter.height - rect.top
        when (popupConf.animationType) {
            "zoomIn" -> setupZoomInAnimation()
            "fadeIn" -> setupFadeInAnimation()
            "slideLeft" -> setupTransitionAnimation(leftWidth, 0f)
            "slideUp" -> setupTransitionAnimation(0f, topHeight)
            "slideDown" -> setupTransitionAnimation(0f, -topHeight)
            "slideRight" -> setupTransitionAnimation(-leftWidth, 0f)
        }
    }

    /**
     * Changes the current popup's transition definition: it fades in from alpha 0 to 1 and fades
     * out from 1 to 0.
     */
    private fun setupFadeInAnimation() {
        val animationFactory = Platform.UI.createAnimationFactory()
        val presenterTransition = currentPopup?.transitionDefinition
        presenterTransition?.inAnimation = animationFactory.createAlphaAnimation(
            AlphaAnimationParameters(0f, 1f)
        )
        presenterTransition?.outAnimation = animationFactory.createAlphaAnimation(
            AlphaAnimationParameters(1f, 0f)
        )
    }

    /**
     * The in-animation scales from 0 to 1. The out-animation uses the two-value
     * ZoomAnimationParameters form.
     */
    private fun setupZoomInAnimation() {
        val animationFactory = Platform.UI.createAnimationFactory()
        val presenterTransition = currentPopup?.transitionDefinition
        presenterTransition?.inAnimation = animationFactory.createScaleAnimation(
            ZoomAnimationParameters(0f, 0f, 1.0f, 1.0f)
        )
        presenterTransition?.outAnimation = animationFactory.createScaleAnimation(
            ZoomAnimationParameters(1.0f, 1.0f)
        )
    }

    /**
     * The in-animation takes the offset (x, y). The out-animation runs from (0, 0) to the same
     * offset, so the popup leaves along the same path it came in on.
     */
    fun setupTransitionAnimation(x: Float, y: Float) {
        val animationFactory = Platform.UI.createAnimationFactory()
        val presenterTransition = currentPopup?.transitionDefinition
        presenterTransition?.inAnimation = animationFactory.createTranslateAnimation(
            TranslateAnimationParameters(x, y)
        )
        presenterTransition?.outAnimation = animationFactory.createTranslateAnimation(
            TranslateAnimationParameters(0f, 0f, x, y)
        )
    }

    /**
     * With no argument, this closes whatever popup is current. With a presenter, it closes the
     * popup only if that presenter is the current one, so an old auto-close cannot close a newer
     * popup.
     */
    fun close(itemPresenter: PlaylistItemPresenter<*>? = null) {
        currentPopup?.let { popupData ->
            if (itemPresenter == null || itemPresenter === popupData.itemPresenter) {
                currentPopup = null
                closePopup(popupData)
            }
        }
    }

    /**
     * Recomputes the rectangle from the screen presenter's own width and height, then reapplies
     * the size and the animations. It does nothing when no popup is shown.
     */
    fun updateScreenSize(screenWidth: Int, screenHeight: Int) {
        val popupConf = currentPopup?.popupConf
        val screenPresenter = currentPopup?.screenPresenter
        if (popupConf?.position != null && screenPresenter != null) {
            val rect = convertToPixelsRect(popupConf.position, screenPresenter)
            updatePopupSize(rect)
            setupAnimation(rect, screenPresenter, popupConf)
        }
    }

    /**
     * Sets the item's presenter view position and size in pixels. ISizeable presenters also get
     * the size as integers, truncated, so 540.6 becomes 540.
     */
    private fun updatePopupSize(rect: Rect) {
        if (currentPopup != null) {
            val x = rect.left
            val y = rect.top
            val width = rect.width
            val height = rect.height

            val presenterView = currentPopup!!.itemPresenter.presenterView
            presenterView.setPosition(x, y)
            presenterView.setDimensions(width, height)

            if (currentPopup!!.itemPresenter is ISizeable) {
                (currentPopup!!.itemPresenter as ISizeable).setSize(width.toInt(), height.toInt())
            }
        }
    }

    /**
     * All values are in pixels, and the last two are width and height, not the right and bottom
     * edges.
     */
    private data class Rect(val left: Float, val top: Float, val width: Float, val height: Float)

    /**
     * Each popup gets its own transition handler and definition, and the setup*Animation methods
     * change that definition in place.
     */
    private class PopupData(
        val itemPresenter: PlaylistItemPresenter<*>,
        val screenPresenter: ScreenPresenter,
        val popupConf: PopupConfig,
        val onAutoClose: Runnable,
        val backgroundView: IView
    ) {
        val transitionHandler = Platform.UI.createPresenterTransition()
        val transitionDefinition = transitionHandler.createDefaultDefinition()
    }
}

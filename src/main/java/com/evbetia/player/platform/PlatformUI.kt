/*
 * Toolkit-neutral interface; AndroidPlatformUI implements it, and MainActivity installs that
 * instance as Platform.UI before it builds the screen.
 */
package com.evbetia.player.platform

import com.evbetia.player.ui.transition.PresenterTransition
import com.evbetia.player.ui.transition.animation.AnimationFactory
import com.evbetia.player.ui.view.IView

/** What the UI needs from the platform's toolkit. */
interface PlatformUI {
    /** Shows [text] on the screen that [view] is on. */
    fun showScreenNotification(view: IView, text: String)

    fun createAnimationFactory(): AnimationFactory

    fun createPresenterTransition(): PresenterTransition
}

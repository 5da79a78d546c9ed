/*
 * Android side of PlatformUI: notifications become long toasts on the held context, and each
 * create call returns a new AndroidAnimationFactory or PresenterTransition, so callers share no
 * transition state.
 */
package com.evbetia.player.ui.android

import android.content.Context
import android.widget.Toast
import com.evbetia.player.platform.PlatformUI
import com.evbetia.player.ui.transition.PresenterTransition
import com.evbetia.player.ui.transition.animation.AnimationFactory
import com.evbetia.player.ui.view.IView

class AndroidPlatformUI(private val context: Context) : PlatformUI {
    // A toast shows over the whole screen, so the view needs no part in it here.
    override fun showScreenNotification(view: IView, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    override fun createAnimationFactory(): AnimationFactory = AndroidAnimationFactory()

    override fun createPresenterTransition() = PresenterTransition()
}

/*
 * Builds Android view animations from toolkit-neutral parameters and wraps each in an
 * AndroidAnimation, which fixes the duration, keeps the end state, runs on an AndroidView and
 * reports its end on the view's thread. One AndroidAnimation holds one Animation, and starting it
 * again replaces its listener.
 */
package com.evbetia.player.ui.android

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.AnimationFactory
import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters
import com.evbetia.player.ui.view.IView

/** Android view animations of [DURATION_MS]. */
class AndroidAnimationFactory : AnimationFactory {
    override fun createAlphaAnimation(params: AlphaAnimationParameters): IAnimation =
        AndroidAnimation(AlphaAnimation(params.from, params.to))

    /**
     * Pivots at half the view's own width and height, so scaling happens about its centre, e.g. 1
     * to 0 shrinks the view into its middle.
     */
    override fun createScaleAnimation(params: ZoomAnimationParameters): IAnimation = AndroidAnimation(
        ScaleAnimation(
            params.fromX, params.toX, params.fromY, params.toY,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
    )

    /**
     * This TranslateAnimation constructor takes absolute pixel deltas, e.g. fromX 200 to toX 0
     * slides the view in from 200 px to the right.
     */
    override fun createTranslateAnimation(params: TranslateAnimationParameters): IAnimation =
        AndroidAnimation(TranslateAnimation(params.fromX, params.toX, params.fromY, params.toY))

    companion object {
        const val DURATION_MS = 500L
    }
}

class AndroidAnimation(private val animation: Animation) : IAnimation {
    private var view: View? = null

    init {
        animation.duration = AndroidAnimationFactory.DURATION_MS
        // Keeps the end state (e.g. hidden after an out animation) until the view is removed.
        animation.fillAfter = true
    }

    /**
     * Casts to AndroidView, so any other IView throws ClassCastException; the view is kept so that
     * cancel can clear it.
     */
    override fun start(view: IView, onEnd: Runnable) {
        val v = (view as AndroidView).view
        this.view = v
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(a: Animation) {}

            override fun onAnimationRepeat(a: Animation) {}

            // Posted: the end comes while the parent draws, and onEnd may remove the view.
            override fun onAnimationEnd(a: Animation) {
                v.post(onEnd)
            }
        })
        v.startAnimation(animation)
    }

    /**
     * Clears the animation from the view it last started on, then forgets that view, so a cancel
     * before start, or a second cancel, does nothing.
     */
    override fun cancel() {
        view?.clearAnimation()
        view = null
    }
}

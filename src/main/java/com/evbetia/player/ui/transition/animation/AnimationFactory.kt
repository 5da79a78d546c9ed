/*
 * Toolkit-neutral animation API: the factory turns parameter objects into IAnimation instances,
 * and PresenterTransition only starts and cancels them, without seeing platform types.
 */
package com.evbetia.player.ui.transition.animation

import com.evbetia.player.ui.view.IView

/** Makes the platform's animations. */
interface AnimationFactory {
    fun createAlphaAnimation(params: AlphaAnimationParameters): IAnimation

    fun createScaleAnimation(params: ZoomAnimationParameters): IAnimation

    fun createTranslateAnimation(params: TranslateAnimationParameters): IAnimation
}

/**
 * AndroidAnimation implements this; its start posts onEnd to the animated view.
 */
interface IAnimation {
    /** Runs the animation on [view] and calls [onEnd] on the UI thread once it has ended. */
    fun start(view: IView, onEnd: Runnable)

    /** Stops the animation; the view goes back to its own state. */
    fun cancel()
}

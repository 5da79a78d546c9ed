/*
 * Chains two optional animations through end callbacks and keeps each started one in running,
 * which reset cancels. The fields have no locks; IAnimation reports its ends on the UI thread.
 */
package com.evbetia.player.ui.transition

import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.view.IRegionView
import com.evbetia.player.ui.view.IView

/**
 * Moves from one item presenter to another: the out animation runs on [from]'s view, then the in
 * animation on [to]'s view, then onEnd is called. A missing animation or presenter is skipped.
 */
open class PresenterTransition {
    class Definition {
        var inAnimation: IAnimation? = null
        var outAnimation: IAnimation? = null
    }

    // Raised by reset(), so that a transition reset midway takes no further step.
    private var run = 0
    private val running = ArrayList<IAnimation>()

    /** No animations: views are shown and hidden at once. */
    fun createDefaultDefinition() = Definition()

    /** Cancels the running transition; its onEnd is not called. */
    fun reset() {
        run++
        running.forEach { it.cancel() }
        running.clear()
    }

    fun invoke(
        view: IRegionView,
        onEnd: TransitionEndListener,
        definition: Definition,
        from: PlaylistItemPresenter<*>?,
        to: PlaylistItemPresenter<*>?
    ) {
        // E.g. run is 3 here; a reset during the out animation makes it 4, so the out animation's
        // end sees 3 != 4, and neither the in animation nor onEnd follows.
        val thisRun = run
        animate(from?.view, definition.outAnimation, thisRun) {
            // Item views are added hidden (alpha 0); the in animation runs on the shown view.
            to?.view?.alpha = 1f
            animate(to?.view, definition.inAnimation, thisRun) {
                // Both animations have ended by now, so nothing is left for reset to cancel.
                running.clear()
                onEnd.onEnd(from, to, view, definition)
            }
        }
    }

    private fun animate(view: IView?, animation: IAnimation?, thisRun: Int, next: () -> Unit) {
        // Skipping calls next at once, so with the default definition onEnd runs before invoke
        // returns.
        if (view == null || animation == null) {
            next()
            return
        }
        running.add(animation)
        animation.start(view, Runnable { if (thisRun == run) next() })
    }
}

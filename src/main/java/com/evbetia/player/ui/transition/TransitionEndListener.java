/*
 * A single-method callback that PresenterTransition.invoke calls once both of its steps are done.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.view.IRegionView;

/**
 * Called when a presenter transition has ended. Java, so that Kotlin lambdas see platform types:
 * from is null when the transition only shows, to when it only hides.
 */
public interface TransitionEndListener {
    /**
     * Receives the same presenters, region view and definition that were passed to invoke.
     */
    void onEnd(PlaylistItemPresenter<?> from, PlaylistItemPresenter<?> to, IRegionView view,
               PresenterTransition.Definition definition);
}

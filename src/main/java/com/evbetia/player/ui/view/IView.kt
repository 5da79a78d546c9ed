/*
 * Declares the properties every view shares: opacity, background colour and detaching.
 */
package com.evbetia.player.ui.view

/** A view on the screen. */
interface IView {
    var alpha: Float

    /** An ARGB colour. */
    var backgroundColor: Int

    fun removeFromParent()
}

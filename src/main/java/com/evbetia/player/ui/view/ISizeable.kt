/*
 * Declares one callback that gives a presenter its region's width and height.
 */
package com.evbetia.player.ui.view

/** A presenter that wants to know the pixel size of its region. */
interface ISizeable {
    fun setSize(width: Int, height: Int)
}

/*
 * Packs a 0 to 1 alpha into an RGB Int; an alpha of 1 makes the top byte 255, so the Int comes out
 * negative.
 */
package com.evbetia.player.ui.graphics

import kotlin.math.roundToInt

object Color {
    /** [color]'s RGB with [alpha] (0 to 1) as its alpha byte, e.g. 0x00FF00 and 0.5 give 0x8000FF00. */
    fun getColor(color: Int, alpha: Float): Int = (color and 0xFFFFFF) or ((alpha * 255).roundToInt() shl 24)
}

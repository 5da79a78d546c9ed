/*
 * Mutable popup settings: a required Position, with the fill and animation type left null when
 * unset.
 */
package com.evbetia.player.model.item.config.popup

class PopupConfig(
    var position: Position,
    var backgroundFill: BackgroundFill? = null,
    // zoomIn, fadeIn, slideLeft, slideUp, slideDown or slideRight
    var animationType: String? = null
)

/** An ARGB colour and an alpha from 0 to 1. */
class BackgroundFill(var color: Int, var alpha: Float)

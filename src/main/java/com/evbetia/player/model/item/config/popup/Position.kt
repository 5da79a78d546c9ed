package com.evbetia.player.model.item.config.popup

/** A rectangle in [units] ("percent" of the screen). */
data class Position(
    var units: String,
    var left: Float,
    var top: Float,
    var width: Float,
    var height: Float
)

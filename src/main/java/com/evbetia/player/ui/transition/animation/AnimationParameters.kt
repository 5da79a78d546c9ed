package com.evbetia.player.ui.transition.animation

/** Alpha from 0 (transparent) to 1 (opaque). */
class AlphaAnimationParameters(val from: Float, val to: Float)

/** Scale factors of the view's size, around its centre. With two values the view shrinks to nothing. */
class ZoomAnimationParameters(val fromX: Float, val fromY: Float, val toX: Float = 0f, val toY: Float = 0f)

/** Offsets in pixels from the view's place. With two values the view moves from the offset to its place. */
class TranslateAnimationParameters(val fromX: Float, val fromY: Float, val toX: Float = 0f, val toY: Float = 0f)

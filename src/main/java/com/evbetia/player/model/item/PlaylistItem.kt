package com.evbetia.player.model.item

import com.evbetia.player.model.item.config.ItemConfig
import com.evbetia.player.model.item.schedule.SchedulingConfig

/**
 * One item of a playlist. [content] is what the item shows (for an "image" item, the image URL).
 * Legacy scheduling: dates as yyyy-MM-dd, daily window in seconds of day, weekday bitmask.
 */
open class PlaylistItem<T>(
    var type: String,
    var content: T? = null,
    var logCreativeKey: String? = null,
    // seconds
    var duration: Double = 0.0,
    var config: ItemConfig? = null,
    var startDate: String? = null,
    var expireDate: String? = null,
    var startReccurenceTime: Int? = null,
    var expireReccurenceTime: Int? = null,
    var selectedReccurenceDays: Int? = null,
    var schedulingConfig: SchedulingConfig? = null
)

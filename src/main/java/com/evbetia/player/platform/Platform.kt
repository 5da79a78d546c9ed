/*
 * Process-wide holder of the UI toolkit, and a thin wrapper over Android's TrafficStats thread
 * tagging.
 */
package com.evbetia.player.platform

import android.net.TrafficStats

object Platform {
    /** The screen's UI toolkit, set by the start. */
    lateinit var UI: PlatformUI

    fun setThreadTrafficStatsTag(tag: Int) {
        TrafficStats.setThreadStatsTag(tag)
    }
}

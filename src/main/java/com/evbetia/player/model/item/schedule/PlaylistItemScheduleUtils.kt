/*
 * Decides whether a playlist item may play right now, and how long a forced schedule lets it run.
 * The item-level isAllowedToPlay uses the item's scheduling config when it has one and otherwise
 * uses the item's own legacy date and recurrence fields. Both paths end in the private
 * five-argument check, which takes the current date, time of day and weekday results from
 * StringDateUtil. calculateScheduledDurationMillis combines the forced duration of the first
 * matching schedule with the legacy expire time. convertToStringDuration formats second counts for
 * the trace log.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.util.StringDateUtil

import java.util.concurrent.TimeUnit

import kotlin.math.min

object PlaylistItemScheduleUtils {
    /**
     * All three checks run before logging so the trace shows each result, and the item may play
     * only when all three pass.
     */
    private fun isAllowedToPlay(startDateStr: String?, expireDateStr: String?,
                                startReccurenceTime: Int?,
                                expireReccurenceTime: Int?,
                                selectedReccurenceDays: Int?): Boolean {
        val isInRange = StringDateUtil.isCurrentDateBeetwen(startDateStr, expireDateStr)
        val isInRecurrence = StringDateUtil.isCurrentTimeWithinRecurrenceTime(
                startReccurenceTime, expireReccurenceTime)
        val isInDays = StringDateUtil.isCurrentDayWithinSelectedDays(selectedReccurenceDays)
        val logger = AppContext.logger()
        // The guard skips building the long message when tracing is off for this class.
        if (logger.isTrace(javaClass.simpleName)) {
            logger.trace(javaClass.simpleName, "isAllowedToPlay: dates: $startDateStr - $expireDateStr " +
                    "time: ${convertToStringDuration(startReccurenceTime)} - ${convertToStringDuration(expireReccurenceTime)} " +
                    "selectedDays: ${selectedReccurenceDays?.toString(2)} " +
                    "isInRange: $isInRange " +
                    "isInDays: $isInDays " +
                    "isInRecurrence: $isInRecurrence")
        }
        return isInRange && isInRecurrence && isInDays
    }

    @JvmStatic
    fun isAllowedToPlayLegacy(item: PlaylistItem<*>): Boolean {
        return isAllowedToPlay(item.startDate, item.expireDate,
                item.startReccurenceTime, item.expireReccurenceTime, item.selectedReccurenceDays)
    }

    @JvmStatic
    fun isAllowedToPlay(item: PlaylistItem<*>): Boolean {
        if (item.schedulingConfig != null) {
            return isAllowedToPlayNew(item)
        }
        return isAllowedToPlayLegacy(item)
    }

    /**
     * With no config, or an empty schedule list, the item always plays. Otherwise every date range
     * of every schedule is paired with every daytime range of that schedule and checked against
     * that schedule's daysOfWeek. The first passing pair returns true. A schedule with no dates or
     * no hoursOfDay can never match.
     */
    fun isAllowedToPlayNew(item: PlaylistItem<*>): Boolean {
        val config = item.schedulingConfig
        if (config?.schedules == null || config.schedules!!.isEmpty()) {
            return true
        }
        config.schedules!!.forEach { schedule ->
            schedule.dates.forEach { date ->
                schedule.hoursOfDay.forEach { daytime ->
                    if (isAllowedToPlay(date, daytime, schedule.daysOfWeek)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Only schedules whose timingOptions set forceDuration are searched. The first passing date
     * and daytime pair returns that daytime's end, or 0 when its end is null, converted by
     * StringDateUtil. A result of 0 means no forced duration.
     */
    private fun getScheduledDurationNew(item: PlaylistItem<*>): Long {
        val config = item.schedulingConfig
        config?.schedules?.forEach { schedule ->
            if (schedule.timingOptions?.forceDuration == true) {
                schedule.dates.forEach { date ->
                    schedule.hoursOfDay.forEach { daytime ->
                        if (isAllowedToPlay(date, daytime, schedule.daysOfWeek)) {
                            return StringDateUtil.getDurationToSecondsOfDayInMillis(daytime.to ?: 0)
                        }
                    }
                }
            }
        }

        return 0L
    }

    fun isAllowedToPlay(dateRange: DateRange,
                        timeRange: DaytimeRange,
                        selectedDays: Int?): Boolean {
        return isAllowedToPlay(dateRange.from, dateRange.to, timeRange.from, timeRange.to, selectedDays)
    }

    @JvmStatic
    fun secToMillis(sec: Long): Long {
        return sec * 1000
    }

    @JvmStatic
    fun calculateScheduledDurationMillis(item: PlaylistItem<*>): Long {
        var itemScheduledDurationMillis = getScheduledDurationNew(item)
        // min keeps the smaller value, so the legacy expire time can only shorten a forced
        // duration. A 0 from the scheduling config (no forced duration) takes the legacy one.
        item.expireReccurenceTime?.let {
            val legacyMillis = StringDateUtil.getDurationToSecondsOfDayInMillis(it)
            itemScheduledDurationMillis = if (itemScheduledDurationMillis == 0L) legacyMillis else min(legacyMillis, itemScheduledDurationMillis)
        }
        return itemScheduledDurationMillis
    }

    @JvmStatic
    fun convertToStringDuration(reccurenceTime: Int?): String {
        if (reccurenceTime == null) {
            return "0"
        }
        val seconds = reccurenceTime.toLong()
        return String.format("%02d:%02d:%02d",
                TimeUnit.SECONDS.toHours(seconds),
                TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
                TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)))
    }
}

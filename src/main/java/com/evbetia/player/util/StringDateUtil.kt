/*
 * Checks the current device date, time of day and weekday against optional schedule bounds, and
 * measures the time left until a second of today. Each check reads the clock itself, so
 * consecutive calls may see different instants.
 */
package com.evbetia.player.util

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Schedule checks against the device clock (default time zone). Dates are yyyy-MM-dd, times are
 * seconds of day, weekday masks use bit 0 = Monday .. bit 6 = Sunday. A null bound or mask restricts nothing.
 */
object StringDateUtil {
    /** Today within [from] .. [to], both inclusive. */
    fun isCurrentDateBeetwen(from: String?, to: String?): Boolean {
        val today = LocalDate.now()
        // The negated comparisons make both ends inclusive; LocalDate.parse throws
        // DateTimeParseException on a string that is not in ISO form.
        return (from == null || !today.isBefore(LocalDate.parse(from)))
                && (to == null || !today.isAfter(LocalDate.parse(to)))
    }

    /** Now within [from] (inclusive) .. [to] (exclusive), in seconds of day. */
    fun isCurrentTimeWithinRecurrenceTime(from: Int?, to: Int?): Boolean {
        val now = LocalTime.now().toSecondOfDay()
        return (from == null || now >= from) && (to == null || now < to)
    }

    fun isCurrentDayWithinSelectedDays(days: Int?): Boolean {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a Wednesday (3) tests bit 2,
        // mask value 4.
        return days == null || days and (1 shl (LocalDate.now().dayOfWeek.value - 1)) != 0
    }

    /** Milliseconds from now until [secondsOfDay] of today (negative once passed). */
    fun getDurationToSecondsOfDayInMillis(secondsOfDay: Int): Long {
        val now = ZonedDateTime.now()
        // Adding seconds to midnight accepts 86400 or more, which gives a time on a later day.
        val target = now.toLocalDate().atStartOfDay().plusSeconds(secondsOfDay.toLong()).atZone(now.zone)
        return Duration.between(now, target).toMillis()
    }
}

/*
 * Mutable schedule data: a config holds optional schedules, each pairing date ranges with daytime
 * ranges, plus optional weekdays and timing options; these classes only hold values and check none
 * of them.
 */
package com.evbetia.player.model.item.schedule

class SchedulingConfig(var schedules: List<Schedule>? = null)

/** Plays within any of [dates] combined with any of [hoursOfDay], on the weekdays of [daysOfWeek]. */
class Schedule(
    var dates: List<DateRange>,
    var hoursOfDay: List<DaytimeRange>,
    var daysOfWeek: Int? = null,
    var timingOptions: TimingOptions? = null
)

class TimingOptions(var forceDuration: Boolean? = null)

/** Dates as yyyy-MM-dd, both inclusive; null is open. */
class DateRange(var from: String? = null, var to: String? = null)

/** Seconds of day, from inclusive, to exclusive; null is open. */
class DaytimeRange(var from: Int? = null, var to: Int? = null)

/*
 * Tests PlaylistItemScheduleUtils deciding whether a playlist item may play now and for how long.
 * Every item is built from the date, second of day and weekday bit captured in setUp. An item uses
 * either PlaylistItem's legacy date, time and day fields or a SchedulingConfig, which replaces
 * those fields whenever it is set. Duration checks allow up to 5 s of drift between setUp and the
 * call.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.schedule.PlaylistItemScheduleUtils.calculateScheduledDurationMillis
import com.evbetia.player.model.item.schedule.PlaylistItemScheduleUtils.isAllowedToPlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class PlaylistItemScheduleUtilsTest {
    private lateinit var today: String
    private lateinit var yesterday: String
    private lateinit var tomorrow: String
    private var s = 0 // now, seconds of day
    private var day = 0 // today's bit, bit 0 = Monday

    @Before
    fun setUp() {
        AndroidAppContext(RuntimeEnvironment.getApplication())
        // keep the date from changing during a test
        while (LocalTime.now().toSecondOfDay() > 86390) Thread.sleep(1000)
        val d = LocalDate.now()
        today = d.toString(); yesterday = d.minusDays(1).toString(); tomorrow = d.plusDays(1).toString()
        s = LocalTime.now().toSecondOfDay()
        // ordinal is 0 for Monday, so a Wednesday gives bit 2, value 4, matching the mask layout
        // in StringDateUtil.
        day = 1 shl d.dayOfWeek.ordinal
    }

    private fun item(from: String? = null, to: String? = null, start: Int? = null, end: Int? = null,
                     days: Int? = null, config: SchedulingConfig? = null) =
        PlaylistItem("image", "http://127.0.0.1/a.png", "creative", 10.0, null, from, to, start, end, days, config)

    private fun sched(date: DateRange, time: DaytimeRange, days: Int? = null, force: Boolean? = null) =
        Schedule(listOf(date), listOf(time), days, TimingOptions(force))

    /**
     * ms must lie within the 5 s before sec; for example, 1800 accepts 1795000 to 1800000.
     */
    private fun assertNear(sec: Int, ms: Long) = assertTrue("$ms", ms in sec * 1000L - 5000..sec * 1000L)

    @Test
    fun imageItemPlaysForItsForcedSchedule() {
        // A forced schedule for today only, from now for 1800 s, on today's weekday.
        val i = item(config = SchedulingConfig(listOf(
            sched(DateRange(today, today), DaytimeRange(s, s + 1800), day, true))))
        assertTrue(isAllowedToPlay(i))
        assertNear(1800, calculateScheduledDurationMillis(i))
    }

    @Test
    fun legacyFields() {
        assertTrue(isAllowedToPlay(item(today, today, s, s + 60, day)))
        // An item with no bounds may always play.
        assertTrue(isAllowedToPlay(item()))
        assertFalse(isAllowedToPlay(item(from = tomorrow)))
        assertFalse(isAllowedToPlay(item(to = yesterday)))
        // A start one minute ahead is not reached yet.
        assertFalse(isAllowedToPlay(item(start = s + 60)))
        // An end equal to now already fails, so the end second is excluded.
        assertFalse(isAllowedToPlay(item(end = s)))
        // The mask holds every weekday except today.
        assertFalse(isAllowedToPlay(item(days = 0x7F xor day)))
    }

    @Test
    fun schedulingConfigReplacesLegacyFields() {
        // The legacy fields alone forbid play, with an end date of yesterday and no weekdays.
        val out = item(to = yesterday, days = 0)
        // A config, even one with an empty list, ignores those fields and allows play.
        assertTrue(isAllowedToPlay(out.apply { schedulingConfig = SchedulingConfig() }))
        assertTrue(isAllowedToPlay(out.apply { schedulingConfig = SchedulingConfig(listOf()) }))
        // The ranges inside one schedule are alternatives: one date range ends yesterday and one
        // starts today, one time range ends at s and one starts at s, so now matches.
        val any = Schedule(listOf(DateRange(to = yesterday), DateRange(from = today)),
            listOf(DaytimeRange(to = s), DaytimeRange(from = s)), day)
        assertTrue(isAllowedToPlay(out.apply { schedulingConfig = SchedulingConfig(listOf(any)) }))
        // out still holds this config, so changing the days in place excludes today.
        any.daysOfWeek = 0x7F xor day
        assertFalse(isAllowedToPlay(out))
        // A schedule that starts a minute from now does not allow play yet.
        val late = sched(DateRange(), DaytimeRange(from = s + 60))
        assertFalse(isAllowedToPlay(out.apply { schedulingConfig = SchedulingConfig(listOf(late)) }))
    }

    @Test
    fun scheduledDuration() {
        // The first forced schedule ended yesterday and the second is not forced, so only the
        // third counts, giving 1800 s.
        val forced = SchedulingConfig(listOf(
            sched(DateRange(to = yesterday), DaytimeRange(to = s + 900), force = true),
            sched(DateRange(), DaytimeRange(to = s + 300)),
            sched(DateRange(), DaytimeRange(to = s + 1800), force = true)))
        assertNear(1800, calculateScheduledDurationMillis(item(config = forced)))
        // With a legacy end at s + 600 the result is 600 s.
        assertNear(600, calculateScheduledDurationMillis(item(end = s + 600, config = forced)))
        forced.schedules = forced.schedules!!.take(2)
        // Without the third schedule no forced schedule applies, and the legacy end still gives
        // 600 s.
        assertNear(600, calculateScheduledDurationMillis(item(end = s + 600, config = forced)))
        // No schedule and no end give 0.
        assertEquals(0L, calculateScheduledDurationMillis(item()))
        // 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", PlaylistItemScheduleUtils.convertToStringDuration(3725))
        assertEquals("0", PlaylistItemScheduleUtils.convertToStringDuration(null))
    }
}

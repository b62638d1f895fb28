/*
 * Robolectric tests call SolarTermDatabase and computeBazi directly, with no UI. They cover lunar
 * year, month and day lists and conversion both ways, solar-term lookups at 立春, the split late 子
 * hour, the direction of luck, daylight-saving correction and the end of the data range.
 */
package com.raldevan.paipan

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** The calendar data and the pillar rules that the charts, the picker and the almanac rest on. */
@RunWith(AndroidJUnit4::class)
class CalendarTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val database = SolarTermDatabase(context)

    @Test fun leapMonthsRoundTripBetweenCalendars() {
        assertEquals(1000..2100, database.dataYearRange())
        val years = database.lunarYears()
        val index = years.indexOfFirst { it.label == "2025" }
        // A year's months are bounded by the next year's entry, so index + 1 is passed; the leap
        // 6月 makes thirteen months and puts 5月 to 7月 at indices 4 to 7.
        val months = database.lunarMonths(years[index], years[index + 1])
        assertEquals(listOf("5月", "6月", "闰6月", "7月"), months.map { it.label }.subList(4, 8))
        assertEquals(13, months.size)
        assertEquals(29, database.lunarDays(years[index], months[6], years[index + 1]))
        assertEquals(LocalDate.of(2025, 7, 25), database.solarDate(years[index], months[6], 1))
        // The reverse lookup gives the year index, month index 6 (the leap month), the leap flag
        // and day 1.
        assertEquals(SolarTermDatabase.LunarSelection(index, 6, true, 1), database.lunarSelection(LocalDate.of(2025, 7, 25)))
        assertEquals(listOf("正月", "冬月", "腊月"), listOf(1, 11, 12).map { lunarMonthName(it) })
        assertEquals(listOf("初十", "二十", "廿一", "三十"), listOf(10, 20, 21, 30).map { lunarDayName(it) })
    }

    @Test fun termsBoundTheYearAndMonthPillars() {
        val liChun = database.latestLiChun(LocalDateTime.of(2024, 3, 1, 0, 0))!!.dateTime
        assertEquals(LocalDateTime.of(2024, 2, 4, 16, 26, 53), liChun)
        // Asking at the term's exact instant still returns that term, while nearestJie skips that
        // instant in both directions, giving 惊蛰 ahead and 小寒 behind.
        assertEquals(liChun, database.latestLiChun(liChun)!!.dateTime)
        assertEquals("惊蛰", database.nearestJie(liChun, true)!!.name)
        assertEquals("小寒", database.nearestJie(liChun, false)!!.name)
        val before = computeBazi(context, liChun.minusMinutes(1), "", "男", ziShi = true, dst = false)
        val after = computeBazi(context, liChun.plusMinutes(1), "", "男", ziShi = true, dst = false)
        assertEquals(listOf("癸卯", "乙丑"), before.pillars.take(2))
        // One minute on either side of 立春 changes both the year and the month pillar, so both turn
        // at the term and not at the lunar or calendar new year.
        assertEquals(listOf("甲辰", "丙寅"), after.pillars.take(2))
    }

    @Test fun lateZiHourStaysOnTheDayOnlyWhenSplit() {
        val late = LocalDateTime.of(1984, 2, 4, 23, 30)
        // At 23:30 the hour takes the next day's stem in both modes (a 己 day's 子 hour is 甲子); only
        // with ziShi does the day pillar stay 戊辰 instead of rolling on to 己巳.
        assertEquals(listOf("甲子", "丙寅", "戊辰", "甲子"), computeBazi(context, late, "", "男", ziShi = true, dst = false).pillars)
        assertEquals(listOf("甲子", "丙寅", "己巳", "甲子"), computeBazi(context, late, "", "男", ziShi = false, dst = false).pillars)
    }

    @Test fun luckRunsForwardOrBackByGenderAndYearStem() {
        val date = LocalDateTime.of(2000, 1, 1, 12, 0)
        val man = computeBazi(context, date, "", "男", ziShi = true, dst = false)
        val woman = computeBazi(context, date, "", "女", ziShi = true, dst = false)
        // 己卯 is a yin year: a man's luck runs back from 丙子, a woman's forward.
        assertEquals(listOf("乙亥", "甲戌"), man.fortunes.take(2))
        assertEquals(listOf("丁丑", "戊寅"), woman.fortunes.take(2))
        val summer = computeBazi(context, date, "", "男", ziShi = true, dst = true)
        // Daylight saving takes one hour off the given time; with no place and no daylight saving,
        // correctedDate stays null.
        assertEquals(date.minusHours(1), summer.correctedDate)
        assertEquals(null, man.correctedDate)
        // The data stop at 2100, as dataYearRange shows, so a birth in 2101 is rejected.
        assertThrows(IllegalArgumentException::class.java) { computeBazi(context, LocalDateTime.of(2101, 6, 1, 0, 0), "", "男", ziShi = true, dst = false) }
    }
}

/*
 * Answers calendar questions from an SQLite database copied out of the app assets and opened
 * read-only, plus a JSON asset of daily lists and a SharedPreferences cache for the home screen.
 * Dates are stored as zero-padded text, so range filters, MIN/MAX and ordering work by plain
 * string comparison. Lunar navigation goes through lunarYears first: lunarMonths and lunarDays
 * bound a year by the next year's start, and solarDate maps a choice back to a Gregorian date.
 * lunarSelection and lunarDate go the other way and return an index into that same year list.
 * Every query's cursor is closed by use.
 */
package com.raldevan.paipan

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction does disk I/O: it may copy the asset, and it always opens the database file.
 */
class SolarTermDatabase(context: Context) {
    /**
     * Keeps the application context, so the instance does not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    data class Term(val year: Int, val name: String, val dateTime: LocalDateTime)
    /**
     * yearIndex is a position in the list from lunarYears, not a calendar year.
     */
    data class LunarSelection(val yearIndex: Int, val month: Int, val isLeap: Boolean, val day: Int)
    /**
     * label is the Gregorian year of the first lunar day, e.g. a start of 2024-02-10 gives "2024".
     */
    data class LunarYear(val startDate: LocalDate, val label: String)
    data class LunarMonth(val month: Int, val isLeap: Boolean, val label: String)
    /**
     * The four pillar fields are filled from the year_branch, month_branch, day_branch and
     * zi_hour_branch columns.
     */
    data class CalendarDay(
        val gregorianDate: String,
        val lunarMonth: Int,
        val lunarDay: Int,
        val isLeapMonth: Boolean,
        val yearPillar: String,
        val monthPillar: String,
        val dayPillar: String,
        val ziHourPillar: String,
        val solarTerm: String
    )
    data class HuangliDay(val yi: List<String>, val ji: List<String>)

    /**
     * Must match the text in gregorian_datetime, both for parsing and for the string comparisons
     * in the WHERE clauses, where zero padding makes text order equal time order.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val database: SQLiteDatabase
    private val preferences = appContext.getSharedPreferences("home_calendar", Context.MODE_PRIVATE)

    init {
        // Copy the bundled database out of the assets once, then open it read-only.
        val databaseFile = File(context.noBackupFilesDir, "meta_divination.db")
        // The bundled database is copied only when the file is missing or empty. An existing
        // non-empty file is opened as it is. The lock keeps a second instance from opening a copy
        // that is still being written.
        synchronized(SolarTermDatabase::class.java) {
            // The zero-length check also catches a file that was created but never filled.
            if (!databaseFile.exists() || databaseFile.length() == 0L) {
                context.assets.open("meta_divination.db").use { input ->
                    databaseFile.outputStream().use { input.copyTo(it) }
                }
            }
        }
        database = SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * Takes the first four characters of the earliest and latest date text as years, e.g.
     * "1900-01-31" and "2100-12-31" give 1900..2100. Returns null when the table is empty (MIN
     * yields null) or a prefix is not numeric.
     */
    fun dataYearRange(): IntRange? {
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("MIN(gregorian_date)", "MAX(gregorian_date)"),
            null,
            null,
            null,
            null,
            null
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            val start = it.getString(0)?.take(4)?.toIntOrNull() ?: return null
            val end = it.getString(1)?.take(4)?.toIntOrNull() ?: return null
            return start..end
        }
    }

    /**
     * The lunar year is the last year start on or before the date. With starts 2023-01-22 and
     * 2024-02-10, the date 2024-01-15 gets the index of the 2023 start. Returns null if the date
     * has no row or comes before the first start.
     */
    fun lunarSelection(date: LocalDate): LunarSelection? {
        val day = calendarDay(date) ?: return null
        val years = lunarYears()
        val yearIndex = years.indices.lastOrNull { years[it].startDate <= date } ?: return null
        return LunarSelection(yearIndex, day.lunarMonth, day.isLeapMonth, day.lunarDay)
    }

    /**
     * Matches by exact text, so the stored dates must use the yyyy-MM-dd form that
     * LocalDate.toString produces.
     */
    fun calendarDay(date: LocalDate): CalendarDay? {
        val value = date.toString()
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("lunar_month", "lunar_day", "is_leap_month", "year_branch", "month_branch", "day_branch", "zi_hour_branch", "solar_term"),
            "gregorian_date = ?",
            arrayOf(value),
            null,
            null,
            null,
            "1"
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            // Only an is_leap_month of exactly 1 counts as a leap month.
            return CalendarDay(value, it.getInt(0), it.getInt(1), it.getInt(2) == 1, it.getString(3), it.getString(4), it.getString(5), it.getString(6), it.getString(7))
        }
    }

    /**
     * Reads and parses the whole asset on every call. Because the lambda is inline, a date missing
     * from the JSON returns null straight from this method, and any read or parse error also gives
     * null.
     */
    fun huangliDay(date: LocalDate): HuangliDay? {
        return runCatching {
            val text = appContext.assets.open("huangli_daily.json").bufferedReader().use { it.readText() }
            val day = JSONObject(text).optJSONObject(date.toString()) ?: return null
            HuangliDay(day.stringList("yi"), day.stringList("ji"))
        }.getOrNull()
    }

    /**
     * Covers today and the next 365 days, querying the database only for dates not already cached,
     * then writes the whole map back. Previously cached entries are kept as they are.
     */
    fun prepareHomeCalendarCache(now: LocalDate = LocalDate.now()): HomeCalendarData {
        val cache = loadHomeCalendarCache().toMutableMap()
        (0 until 366).forEach { offset ->
            val date = now.plusDays(offset.toLong()).toString()
            if (!cache.containsKey(date)) {
                calendarDay(LocalDate.parse(date))?.let { cache[date] = it }
            }
        }
        saveHomeCalendarCache(cache)
        // today is null when the date has no database row, and the daily lists are then not
        // loaded.
        val today = cache[now.toString()]
        return HomeCalendarData(today, if (today != null) huangliDay(now) else null)
    }

    private fun loadHomeCalendarCache(): Map<String, CalendarDay> {
        // If the stored text is not valid JSON, the cache starts empty.
        val root = runCatching { JSONObject(preferences.getString("days", "{}") ?: "{}") }.getOrDefault(JSONObject())
        return root.keys().asSequence().associateWith { root.getJSONObject(it).toCalendarDay() }
    }

    private fun saveHomeCalendarCache(cache: Map<String, CalendarDay>) {
        val root = JSONObject()
        cache.forEach { (date, day) -> root.put(date, day.toJson()) }
        // apply writes in the background, so the returned data does not wait for the save.
        preferences.edit().putString("days", root.toString()).apply()
    }

    /**
     * The keys must stay identical to those read in toCalendarDay, or cached entries fail to load.
     */
    private fun CalendarDay.toJson() = JSONObject()
        .put("gregorianDate", gregorianDate)
        .put("lunarMonth", lunarMonth)
        .put("lunarDay", lunarDay)
        .put("isLeapMonth", isLeapMonth)
        .put("yearPillar", yearPillar)
        .put("monthPillar", monthPillar)
        .put("dayPillar", dayPillar)
        .put("ziHourPillar", ziHourPillar)
        .put("solarTerm", solarTerm)

    private fun JSONObject.toCalendarDay() = CalendarDay(
        getString("gregorianDate"),
        getInt("lunarMonth"),
        getInt("lunarDay"),
        getBoolean("isLeapMonth"),
        getString("yearPillar"),
        getString("monthPillar"),
        getString("dayPillar"),
        getString("ziHourPillar"),
        getString("solarTerm")
    )

    private fun JSONObject.stringList(key: String): List<String> {
        // A missing key gives an empty list.
        val array = optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * A year starts on the non-leap first day of month 1. Ascending order keeps the indices used
     * by lunarSelection and lunarDate stable. Rows whose date fails to parse are skipped.
     */
    fun lunarYears(): List<LunarYear> {
        val years = mutableListOf<LunarYear>()
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("gregorian_date"),
            "lunar_month = 1 AND lunar_day = 1 AND is_leap_month = 0",
            null,
            null,
            null,
            "gregorian_date ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                val date = runCatching { LocalDate.parse(it.getString(0)) }.getOrNull() ?: continue
                years += LunarYear(date, date.year.toString())
            }
        }
        return years
    }

    fun lunarMonths(year: LunarYear, nextYear: LunarYear?): List<LunarMonth> {
        // Without a next year, "9999-12-31" serves as an upper bound that is past any stored date.
        val endDate = nextYear?.startDate?.toString() ?: "9999-12-31"
        val months = mutableListOf<LunarMonth>()
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("lunar_month", "is_leap_month"),
            "gregorian_date >= ? AND gregorian_date < ? AND lunar_day = 1",
            arrayOf(year.startDate.toString(), endDate),
            null,
            null,
            "gregorian_date ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                val month = it.getInt(0)
                val isLeap = it.getInt(1) == 1
                months += LunarMonth(month, isLeap, if (isLeap) "闰${month}月" else "${month}月")
            }
        }
        // Each first-of-month row becomes one entry, and repeats of the same month and leap pair
        // are dropped, keeping the first.
        return months.distinctBy { it.month to it.isLeap }
    }

    /**
     * Returns the highest stored lunar day of that month within the year, clamped to 1..30.
     */
    fun lunarDays(year: LunarYear, month: LunarMonth, nextYear: LunarYear?): Int {
        val endDate = nextYear?.startDate?.toString() ?: "9999-12-31"
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("MAX(lunar_day)"),
            "gregorian_date >= ? AND gregorian_date < ? AND lunar_month = ? AND is_leap_month = ?",
            arrayOf(year.startDate.toString(), endDate, month.month.toString(), if (month.isLeap) "1" else "0"),
            null,
            null,
            null
        )
        cursor.use {
            return if (it.moveToFirst()) it.getInt(0).coerceIn(1, 30) else 30
        }
    }

    fun solarDate(year: LunarYear, month: LunarMonth, day: Int): LocalDate? {
        // Finds the end bound itself from lunarYears instead of taking a next year. Returns null
        // when that day does not exist in the month.
        val endDate = lunarYears().firstOrNull { it.startDate > year.startDate }?.startDate?.toString() ?: "9999-12-31"
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("gregorian_date"),
            "gregorian_date >= ? AND gregorian_date < ? AND lunar_month = ? AND lunar_day = ? AND is_leap_month = ?",
            arrayOf(year.startDate.toString(), endDate, month.month.toString(), day.toString(), if (month.isLeap) "1" else "0"),
            null,
            null,
            "gregorian_date ASC",
            "1"
        )
        cursor.use {
            return if (it.moveToFirst()) LocalDate.parse(it.getString(0)) else null
        }
    }

    /**
     * Same year lookup as lunarSelection, but without the leap flag.
     */
    fun lunarDate(date: LocalDate): Triple<Int, Int, Int>? {
        val day = calendarDay(date) ?: return null
        val years = lunarYears()
        val yearIndex = years.indices.lastOrNull { years[it].startDate <= date } ?: return null
        return Triple(yearIndex, day.lunarMonth, day.lunarDay)
    }

    /**
     * The most recent jie term at or before the moment.
     */
    fun latestJie(at: LocalDateTime): Term? =
        queryLatest(at, "jie_qi_type = ?", arrayOf("jie"))

    fun latestLiChun(at: LocalDateTime): Term? =
        queryLatest(at, "solar_term_name = ?", arrayOf("立春"))

    /**
     * Uses a strict comparison, so a term exactly at the moment is excluded; queryLatest includes
     * it.
     */
    fun nearestJie(at: LocalDateTime, forward: Boolean): Term? {
        val target = at.format(formatter)
        val comparison = if (forward) "gregorian_datetime > ?" else "gregorian_datetime < ?"
        val order = if (forward) "gregorian_datetime ASC" else "gregorian_datetime DESC"
        val cursor = database.query(
            "solar_term",
            arrayOf("year", "solar_term_name", "gregorian_datetime"),
            "jie_qi_type = ? AND $comparison",
            arrayOf("jie", target),
            null,
            null,
            order,
            "1"
        )
        cursor.use {
            if (!it.moveToFirst()) return null
            return Term(it.getInt(0), it.getString(1), LocalDateTime.parse(it.getString(2), formatter))
        }
    }

    /**
     * Matches the stored branch text exactly and lists the newest dates first. Dates that fail to
     * parse are dropped silently.
     */
    fun reverseDates(yearPillar: String, dayPillar: String): List<LocalDate> {
        val values = mutableListOf<LocalDate>()
        val cursor = database.query(
            "calendar_solar_term",
            arrayOf("gregorian_date"),
            "year_branch = ? AND day_branch = ?",
            arrayOf(yearPillar, dayPillar),
            null,
            null,
            "gregorian_date DESC"
        )
        cursor.use {
            if (it.moveToFirst()) {
                do {
                    runCatching { values += LocalDate.parse(it.getString(0)) }
                } while (it.moveToNext())
            }
        }
        return values
    }

    private fun queryLatest(dateTime: LocalDateTime, where: String, args: Array<String>): Term? {
        val target = dateTime.format(formatter)
        val cursor = database.query(
            "solar_term",
            arrayOf("year", "solar_term_name", "gregorian_datetime"),
            "$where AND gregorian_datetime <= ?",
            args + target,
            null,
            null,
            "gregorian_datetime DESC",
            "1"
        )
        cursor.use {
            if (!it.moveToFirst()) {
                return null
            }
            return Term(it.getInt(0), it.getString(1), LocalDateTime.parse(it.getString(2), formatter))
        }
    }
    /**
     * Both fields are null when today has no row in the database.
     */
    data class HomeCalendarData(val calendarDay: CalendarDay?, val huangliDay: HuangliDay?)
}

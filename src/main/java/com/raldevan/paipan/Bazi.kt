/*
 * Computes a four-pillar chart from a birth time: it shifts the clock time for DST and city
 * longitude, reads year, month and day boundaries from a SolarTermDatabase, and derives the hour
 * pillar by arithmetic. Per-pillar attributes come from index arithmetic over constant tables, and
 * computeBazi assembles them into a BaziChart. reverseSearch runs the other way: it asks the
 * database for candidate dates and re-runs fourPillars on trial times, keeping those that
 * reproduce the input. Pillars are two-character strings, stem then branch, and most helpers work
 * on indices into GAN and ZHI; a missing database row throws IllegalArgumentException via
 * outOfRange.
 */
package com.raldevan.paipan

import android.content.Context
import java.time.Duration
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Indexed 0–9; even indices are yang stems and odd ones yin, and stem / 2 pairs them, which
 * tenGodOf and changshengOf rely on.
 */
internal const val GAN = "甲乙丙丁戊己庚辛壬癸"
/**
 * Indexed 0–11; ganzhi pairs GAN[i % 10] with ZHI[i % 12], so only stem and branch indices of
 * equal parity ever meet.
 */
internal const val ZHI = "子丑寅卯辰巳午未申酉戌亥"
/**
 * Twelve two-character names; index / 2 gives the month offset counted from the branch at ZHI
 * index 2.
 */
private const val JIE = "立春惊蛰清明立夏芒种小暑立秋白露寒露立冬大雪小寒"
/**
 * Thirty three-character names, one for each consecutive pair of the sixty indices.
 */
private const val NAYIN = "海中金炉中火大林木路旁土剑锋金山头火涧下水城头土白蜡金杨柳木泉中水屋上土霹雳火松柏木长流水" +
    "沙中金山下火平地木壁上土金箔金覆灯火天河水大驿土钗钏金桑柘木大溪水沙中土天上火石榴木大海水"
private val STAGES = "长生 沐浴 冠带 临官 帝旺 衰 病 死 墓 绝 胎 养".split(" ")
/**
 * One branch per stem, the branch at which STAGES[0] falls.
 */
private const val CHANGSHENG_START = "亥午寅酉寅酉巳子申卯"
/**
 * Hidden-stem groups indexed by branch, each character a stem.
 */
private val CANGGAN = "癸 己癸辛 甲丙戊 乙 戊乙癸 丙庚戊 丁己 己丁乙 庚壬戊 辛 戊辛丁 壬甲".split(" ")
/**
 * Ten two-character names indexed by the relation number from tenGodOf.
 */
private const val TEN_GODS = "比肩劫财食神伤官偏财正财七杀正官偏印正印"
private const val PILLAR_LABELS = "年月日时"
/**
 * Two branches per stem, read by byStem with width 2; WENCHANG below holds one per stem.
 */
private const val GUIREN = "丑未子申亥酉亥酉丑未子申丑未寅午卯巳卯巳"
private const val WENCHANG = "巳午申酉申酉亥子寅卯"

// 穷通宝鉴调候用神, per day stem, months 寅 … 丑
private val QIONG_TONG = listOf(
    "丙癸 庚丙丁戊己 庚丁壬 癸丁庚 癸丁庚 癸丁庚 庚丁壬 庚丁丙 庚甲丁壬癸 庚丁丙戊 丁庚丙 丁庚丙",
    "丙癸 丙癸 癸丙戊 癸 癸丙 癸丙 丙癸己 癸丙丁 癸辛 丙戊 丙 丙",
    "壬庚 壬己 壬甲 壬庚癸 壬庚 壬庚 壬戊 壬癸 甲壬 甲戊庚壬 壬戊己 壬甲",
    "甲庚 庚甲 甲庚 甲庚 壬庚癸 甲壬庚 甲庚丙戊 甲庚丙戊 甲庚戊 甲庚 甲庚 甲庚",
    "丙甲癸 丙甲癸 甲丙癸 甲丙癸 壬甲丙 癸丙甲 丙癸甲 丙癸 甲丙癸 甲丙 丙甲 丙甲",
    "丙庚甲 甲癸丙 丙癸甲 癸丙 癸丙 癸丙 丙癸 丙癸 甲丙癸 丙甲戊 丙甲戊 丙甲戊",
    "戊甲壬丙丁 丁甲庚丙 甲丁壬癸 壬戊丙丁 壬癸 丁甲 丁甲 丁甲丙 甲壬 丁丙 丁甲丙 丙丁甲",
    "己壬庚 壬甲 壬甲 壬甲癸 壬己癸 壬庚甲 壬甲戊 壬甲 壬甲 壬丙 丙戊壬甲 丙壬戊己",
    "庚丙戊 戊辛庚 甲庚 壬辛庚癸 癸庚辛 辛甲 戊丁 甲庚 甲丙 戊丙庚 戊丙 丙丁甲",
    "辛丙 庚辛 丙辛甲 辛 庚辛壬癸 庚辛壬癸 丁 辛丙 辛甲壬癸 庚辛戊丁 丙辛 丙丁"
).map { it.split(" ") }

/**
 * month must be 1–12; any other value indexes out of bounds.
 */
internal fun lunarMonthName(month: Int): String = "${"正二三四五六七八九十冬腊"[month - 1]}月"

internal fun lunarDayName(day: Int): String {
    val d = "一二三四五六七八九十"
    return when {
        // day must be 1–30. Example: 15 gives 十 plus the fifth digit and 23 gives 廿 plus the
        // third; 10 stays under 初, and 30 or more is 三十.
        day <= 10 -> "初${d[day - 1]}"
        day < 20 -> "十${d[day - 11]}"
        day == 20 -> "二十"
        day < 30 -> "廿${d[day - 21]}"
        else -> "三十"
    }
}

internal fun ganzhi(index: Int): String {
    // floorMod wraps any integer into 0–59, so ganzhi(-1) equals ganzhi(59) and callers may step
    // past either end.
    val i = Math.floorMod(index, 60)
    return "${GAN[i % 10]}${ZHI[i % 12]}"
}

/**
 * Inverse of ganzhi: 6s − 5b mod 60 is the index whose value mod 10 is s and mod 12 is b. Example:
 * stem 3, branch 1 gives 18 − 5 = 13. Only equal-parity pairs round-trip; any other pair yields a
 * different pair.
 */
internal fun ganzhiIndex(pillar: String): Int = Math.floorMod(6 * GAN.indexOf(pillar[0]) - 5 * ZHI.indexOf(pillar[1]), 60)

/**
 * The Nothing type lets it stand on the right of ?: in any expression.
 */
private fun outOfRange(): Nothing = throw IllegalArgumentException("日期超出支持范围（1000-2100 年）")

/** DST subtracts one hour; a known city shifts by (longitude − 120) × 4 minutes. */
internal fun correctedTime(date: LocalDateTime, location: String, dst: Boolean): LocalDateTime {
    val t = if (dst) date.minusHours(1) else date
    val city = findCity(location) ?: return t
    // Example: longitude 116.4 gives −3.6 × 4 = −14.4, truncated toward zero to −14 minutes. An
    // unmatched location leaves only the DST shift.
    return t.plusMinutes(((city.longitude - 120.0) * 4.0).toLong())
}

internal fun findCity(location: String): CityOption? {
    val l = location.trim()
    if (l.isEmpty()) return null
    // Of the city names contained in the input the longest wins; failing that, the first city
    // whose name contains the input, so partial typing still matches.
    return baziCities.filter { l.contains(it.name) }.maxByOrNull { it.name.length }
        ?: baziCities.firstOrNull { it.name.contains(l) }
}

/**
 * The year of the 立春 that latestLiChun returns for t decides the pillar, so times before that 立春
 * keep the previous year; subtracting 4 maps years 4, 64 and so on to index 0.
 */
internal fun yearPillarAt(db: SolarTermDatabase, t: LocalDateTime): String =
    ganzhi((db.latestLiChun(t) ?: outOfRange()).dateTime.year - 4)

/** Month branch from the latest 节, stem by 五虎遁 from the year stem. */
internal fun monthPillarAt(db: SolarTermDatabase, t: LocalDateTime, yearPillar: String = yearPillarAt(db, t)): String {
    // k is the 节's position / 2, from 0 to 11, and the branch is k + 2. For year stems 0 or 5 the
    // stem is (2 + k) % 10, so k = 0 gives stem 2. A 节 name missing from JIE also ends in
    // outOfRange.
    val k = JIE.indexOf((db.latestJie(t) ?: outOfRange()).name).takeIf { it >= 0 }?.div(2) ?: outOfRange()
    return "${GAN[(GAN.indexOf(yearPillar[0]) % 5 * 2 + 2 + k) % 10]}${ZHI[(k + 2) % 12]}"
}

/**
 * Each branch spans two hours starting at an odd hour: 23 and 0 give 0, 1 and 2 give 1, 22 gives
 * 11.
 */
internal fun hourBranch(hour: Int): Int = (hour + 1) / 2 % 12

/** dateStem is the stem of the clock date; 23:00 takes the next day's 子 stem by 五鼠遁. */
internal fun hourPillar(dateStem: Int, hour: Int): String {
    val b = hourBranch(hour)
    // The +2 at 23:00 equals moving the date stem on by one: stem 0 at hour 23 gives 0 + 0 + 2 =
    // 2, the same as stem 1 at hour 0.
    return "${GAN[(dateStem % 5 * 2 + b + if (hour == 23) 2 else 0) % 10]}${ZHI[b]}"
}

/** With ziShi false, 23:00–24:00 belongs to the next day. */
internal fun dayPillarAt(db: SolarTermDatabase, t: LocalDateTime, ziShi: Boolean): String {
    val pillar = (db.calendarDay(t.toLocalDate()) ?: outOfRange()).dayPillar
    // ganzhiIndex + 1 steps to the next pair of the sixty, and ganzhi wraps 59 back to 0.
    return if (!ziShi && t.hour == 23) ganzhi(ganzhiIndex(pillar) + 1) else pillar
}

internal fun fourPillars(db: SolarTermDatabase, t: LocalDateTime, ziShi: Boolean): List<String> {
    val year = yearPillarAt(db, t)
    val day = dayPillarAt(db, t, ziShi)
    // When dayPillarAt has already moved to the next day, the stem is stepped back one so
    // hourPillar, which adds its own 23:00 shift, does not shift twice; floorMod turns −1 into 9.
    val dateStem = GAN.indexOf(day[0]) - if (!ziShi && t.hour == 23) 1 else 0
    // The year pillar is computed once and reused for the month stem.
    return listOf(year, monthPillarAt(db, t, year), day, hourPillar(Math.floorMod(dateStem, 10), t.hour))
}

/**
 * index / 2 × 3 selects the name shared by each pair: index 5 gives slot 2, characters 6 to 8.
 */
internal fun nayinOf(pillar: String): String = ganzhiIndex(pillar).let { NAYIN.substring(it / 2 * 3, it / 2 * 3 + 3) }

/** 十二长生: yang stems count forward from their 长生 branch, yin stems backward. */
internal fun changshengOf(dayStem: Int, branch: Int): String {
    val start = ZHI.indexOf(CHANGSHENG_START[dayStem])
    // Example: a yang stem starting at branch 11, at branch 1, gives (1 − 11) mod 12 = 2, so
    // STAGES[2]; a yin stem with that start counts 11 − 1 = 10.
    return STAGES[Math.floorMod(if (dayStem % 2 == 0) branch - start else start - branch, 12)]
}

internal fun cangganOf(branch: Int): List<String> = CANGGAN[branch].map { it.toString() }

internal fun tenGodOf(dayStem: Int, stem: Int): String {
    // stem / 2 gives a stem's pair; the distance between pairs mod 5, times 2, picks the name
    // pair, and a parity difference adds 1. Example: day stem 0 and stem 3 give 1 × 2 + 1 = 3,
    // characters 6 and 7; equal stems give 0.
    val relation = Math.floorMod(stem / 2 - dayStem / 2, 5) * 2 + if (stem % 2 == dayStem % 2) 0 else 1
    return TEN_GODS.substring(relation * 2, relation * 2 + 2)
}

internal fun shenShaOf(pillars: List<String>): List<Pair<String, String>> {
    // s holds the stem indices of year, month, day and hour, b their branch characters; yg and dg
    // group the year and day branches by index mod 4.
    val s = pillars.map { GAN.indexOf(it[0]) }
    val b = pillars.map { it[1] }
    val yg = ZHI.indexOf(b[0]) % 4
    val dg = ZHI.indexOf(b[2]) % 4
    // byStem takes the stem's slot of the given width; byGroup takes one character for the year
    // group and one for the day group, so those rules have up to two targets.
    fun byStem(table: String, width: Int, stem: Int) = table.substring(stem * width, stem * width + width).toSet()
    fun byGroup(table: String) = setOf(table[yg], table[dg])
    val rules = listOf(
        "天乙贵人" to byStem(GUIREN, 2, s[2]) + byStem(GUIREN, 2, s[0]),
        "文昌" to byStem(WENCHANG, 1, s[2]) + byStem(WENCHANG, 1, s[0]),
        "禄神" to byStem("寅卯巳午巳午申酉亥子", 1, s[2]),
        "羊刃" to byStem("卯辰午未午未酉戌子丑", 1, s[2]),
        "驿马" to byGroup("寅亥申巳"),
        "桃花" to byGroup("酉午卯子"),
        "华盖" to byGroup("辰丑戌未"),
        "将星" to byGroup("子酉午卯")
    )
    // Each rule lists, in pillar order joined with 、, the labels of pillars whose branch is a
    // target; rules with no hit are dropped and the rest keep the order of rules.
    val result = rules.mapNotNull { (name, targets) ->
        val where = (0..3).filter { b[it] in targets }.joinToString("、") { PILLAR_LABELS[it].toString() }
        if (where.isEmpty()) null else name to where
    }
    // Picked by the month branch's group and, unlike the rules above, matched against each
    // pillar's stem; added last only when some pillar matches.
    val yueDe = "壬庚丙甲"[ZHI.indexOf(b[1]) % 4]
    val yueDeWhere = (0..3).filter { pillars[it][0] == yueDe }.joinToString("、") { PILLAR_LABELS[it].toString() }
    return if (yueDeWhere.isEmpty()) result else result + ("月德贵人" to yueDeWhere)
}

/**
 * floorMod(monthBranch − 2) makes branch 2 column 0 and branches 0 and 1 columns 10 and 11; each
 * stem character of the entry is joined with 、.
 */
internal fun qiongTongOf(dayStem: Int, monthBranch: Int): String =
    "调候用神：" + QIONG_TONG[dayStem][Math.floorMod(monthBranch - 2, 12)].toList().joinToString("、")

internal fun computeBazi(
    context: Context,
    date: LocalDateTime,
    name: String,
    gender: String,
    location: String = "",
    ziShi: Boolean,
    dst: Boolean
): BaziChart {
    // Each call opens its own SolarTermDatabase; the corrected time t, not the input date, drives
    // every pillar and 起运.
    val db = SolarTermDatabase(context)
    val t = correctedTime(date, location, dst)
    val pillars = fourPillars(db, t, ziShi)
    val stems = pillars.map { GAN.indexOf(it[0]) }
    val branches = pillars.map { ZHI.indexOf(it[1]) }
    val dayStem = stems[2]
    // Only the exact text 男 counts as male; any other value takes the female direction below.
    val male = gender == "男"

    // At 23:00 with ziShi off the next day's calendar row is used, matching dayPillarAt.
    val lunarDay = t.toLocalDate().plusDays(if (!ziShi && t.hour == 23) 1 else 0)
    val row = db.calendarDay(lunarDay) ?: outOfRange()
    // A lunar month 11 or 12 falling in Gregorian January or February belongs to the lunar year
    // that began the year before, so the year drops by one.
    val lunarYear = lunarDay.year - if (row.lunarMonth >= 11 && lunarDay.monthValue <= 2) 1 else 0
    val lunarText = "农历${ganzhi(lunarYear - 4)}年${if (row.isLeapMonth) "闰" else ""}" +
        "${lunarMonthName(row.lunarMonth)}${lunarDayName(row.lunarDay)} ${ZHI[hourBranch(t.hour)]}时"

    // 起运: 3 days = 1 year, 1 day = 4 months, 12 minutes = 1 day; start years are the whole years.
    val forward = (stems[0] % 2 == 0) == male
    // Direction is forward when a yang year stem meets male or a yin one meets female, and
    // nearestJie searches ahead or back to match.
    val jie = db.nearestJie(t, forward) ?: outOfRange()
    // Both ends are truncated to whole minutes before the absolute gap is taken.
    val minutes = abs(Duration.between(t.truncatedTo(ChronoUnit.MINUTES), jie.dateTime.truncatedTo(ChronoUnit.MINUTES)).toMinutes())
    // 4320 minutes make 1 year, 360 make 1 month and 12 make 1 day. Example: 5000 gives 1 year,
    // leaving 680 for 1 month, leaving 320 for 26 days; leftover minutes under 12 are dropped.
    val years = (minutes / 4320).toInt()
    val months = (minutes % 4320 / 360).toInt()
    val days = (minutes % 360 / 12).toInt()
    // The stem of the calendar year in which 起运 falls.
    val startStem = Math.floorMod(t.plusYears(years.toLong()).plusMonths(months.toLong()).plusDays(days.toLong()).year - 4, 10)
    // That stem and the one five apart, sorted: stem 8 gives 3 and 8.
    val jiaoTuo = listOf(startStem, (startStem + 5) % 10).sorted().joinToString("、") { GAN[it].toString() }
    // The eight 大运 step one pair at a time from the month pillar, in the same direction as 起运.
    val monthIndex = ganzhiIndex(pillars[1])

    // correctedDate is null when correction changed nothing; the day slot of tenGods holds 元男 or
    // 元女 instead of a relation.
    return BaziChart(
        date = date,
        correctedDate = t.takeIf { it != date },
        ziShiSplit = ziShi,
        name = name,
        gender = gender,
        location = location,
        pillars = pillars,
        lunarDate = lunarText,
        nayin = pillars.map { nayinOf(it) },
        changsheng = branches.map { changshengOf(dayStem, it) },
        canggan = branches.map { cangganOf(it) },
        tenGods = stems.mapIndexed { i, s -> if (i == 2) (if (male) "元男" else "元女") else tenGodOf(dayStem, s) },
        shenSha = shenShaOf(pillars),
        qiyun = "出生后${years}年${months}个月${days}天起运",
        jiaoTuo = "每逢${jiaoTuo}年交脱",
        qiyunStartYears = years,
        fortunes = (1..8).map { ganzhi(monthIndex + if (forward) it else -it) },
        qiongTong = qiongTongOf(dayStem, branches[1])
    )
}

/**
 * Candidates for four pillars, checked with the same rules as computeBazi (ziShi on, no correction), newest first.
 * Each two-hour slot is tried at its start and, when a 节 falls inside it, at the minute after that 节.
 */
internal fun reverseSearch(context: Context, pillars: List<String>): List<ReverseCandidate> {
    if (pillars.size != 4 || pillars.any { it.length != 2 }) throw IllegalArgumentException("请完整输入四柱")
    val db = SolarTermDatabase(context)
    val dateStem = GAN.indexOf(pillars[2][0])
    // The year index is shifted by −1 and +1 below; for those neighbours only dates in months 1 to
    // 3 are kept.
    val year = ganzhiIndex(pillars[0])
    // Dates are stored with their noon year pillar, so 立春 days of the neighbouring years are checked too.
    val dates = (-1..1).flatMap { k -> db.reverseDates(ganzhi(year + k), pillars[2]).filter { k == 0 || it.monthValue <= 3 } }
    // Slots start at hours 1, 3 … 23 and 0; 0 and 23 share branch 0 but differ in stem, so each is
    // tested separately.
    return dates.flatMap { day ->
        ((1..23 step 2) + 0).filter { hourPillar(dateStem, it) == pillars[3] }.mapNotNull { hour ->
            val start = day.atTime(hour, 0)
            // The slots at 0 and 23 last one hour, the others two.
            val end = start.plusMinutes(if (hour == 0 || hour == 23) 59 else 119)
            // The latest 节 before the slot's end counts only if it falls after the slot's start;
            // seconds are cleared and one minute added so the trial lands just after it.
            val jie = db.latestJie(end)?.dateTime?.takeIf { it > start }?.withSecond(0)?.plusMinutes(1)
            // The slot start is tried first; runCatching turns out-of-range times into no match,
            // and mapNotNull drops slots where neither time reproduces the pillars.
            listOfNotNull(start, jie).firstOrNull { runCatching { fourPillars(db, it, true) }.getOrNull() == pillars }
        }
    }.map { ReverseCandidate(it, pillars) }.sortedByDescending { it.date }
}

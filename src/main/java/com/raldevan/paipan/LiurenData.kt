/*
 * Derives named shen sha markers for a liuren chart from a date and the day's stem-branch string,
 * pairing each name with an earthly branch. Year and month branches come from the date by modular
 * arithmetic, while the day stem and branch pick lookup tables and triad groups. A JSONArray
 * helper turns arrays into string lists.
 */
package com.raldevan.paipan

import java.time.LocalDate
import org.json.JSONArray

internal fun calculateLiurenShenSha(date: LocalDate, dayGanzhi: String): List<Pair<String, String>> {
    val ganList = "甲乙丙丁戊己庚辛壬癸"
    val zhiList = "子丑寅卯辰巳午未申酉戌亥"
    val dayGan = dayGanzhi.first()
    val dayZhi = dayGanzhi.last()
    val yearGanzhi = run {
        // Index 0 is 甲子 in 1984, and floorMod keeps earlier years within 0..59; for example, 2024
        // gives 40, which yields 甲辰.
        val index = Math.floorMod(date.year - 1984, 60)
        "${ganList[index % 10]}${zhiList[index % 12]}"
    }
    val yearZhi = yearGanzhi.last()
    // Month 1 maps to 寅, month 11 to 子 and month 12 to 丑.
    val monthZhi = zhiList[Math.floorMod(date.monthValue + 1, 12)]
    // Branch triads share a group index, and any other character falls to 3.
    val dayGroup = when (dayZhi) {
        '子', '申', '辰' -> 0
        '午', '寅', '戌' -> 1
        '丑', '巳', '酉' -> 2
        else -> 3
    }
    // An unknown stem yields an empty string.
    val luZhi = mapOf(
        '甲' to "寅", '乙' to "卯", '丙' to "巳", '丁' to "午", '戊' to "巳",
        '己' to "午", '庚' to "申", '辛' to "酉", '壬' to "亥", '癸' to "子",
    )[dayGan] ?: ""
    val yearGroup = when (yearZhi) {
        '子', '申', '辰' -> 0
        '午', '寅', '戌' -> 1
        '丑', '巳', '酉' -> 2
        else -> 3
    }
    val yangRen = mapOf(
        '甲' to "卯", '乙' to "寅", '丙' to "午", '丁' to "巳", '戊' to "午",
        '己' to "巳", '庚' to "酉", '辛' to "申", '壬' to "子", '癸' to "亥",
    )[dayGan] ?: ""
    fun opposite(value: Char): String = zhiList[Math.floorMod(zhiList.indexOf(value) + 6, 12)].toString()
    fun branchAfter(startZhi: String, steps: Int): String {
        val start = zhiList.indexOf(startZhi.first())
        return zhiList[Math.floorMod(start + steps, 12)].toString()
    }
    val nianpo = opposite(yearZhi)
    val yuepo = opposite(monthZhi)
    val shengqi = branchAfter(monthZhi.toString(), -2)
    val siqi = opposite(shengqi.first())
    // First branch of the day's xun (ten-day cycle)
    val xunStart = zhiList[Math.floorMod(zhiList.indexOf(dayZhi) - ganList.indexOf(dayGan), 12)]
    // Counts three steps after the xun start; for example, 子 becomes 卯.
    val xunDing = branchAfter(xunStart.toString(), 3)
    return buildList {
        add("太岁" to yearZhi.toString())
        add("大耗" to opposite(yearZhi))
        add("孤辰" to listOf("巳", "申", "亥", "寅")[yearGroup])
        add("寡宿" to listOf("丑", "辰", "未", "戌")[yearGroup])
        add("岁破" to nianpo)
        add("生气" to shengqi)
        add("死气" to siqi)
        add("死神" to branchAfter(siqi, -1))
        add("月破" to yuepo)
        add("天医" to branchAfter(monthZhi.toString(), 8))
        add("天喜" to listOf("戌", "丑", "辰", "未")[dayGroup])
        add("日禄" to luZhi)
        add("羊刃" to yangRen)
        add("桃花" to listOf("酉", "卯", "午", "子")[dayGroup])
        add("旬丁" to xunDing)
    }
}

/**
 * Reads every index with optString, so the list length matches the array length.
 */
internal fun JSONArray.toStringList(): List<String> = buildList { repeat(length()) { add(optString(it)) } }

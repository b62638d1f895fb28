/*
 * Turns a date into a lookup key and fills a LiurenDetail from two bundled JSON assets. The day
 * stem-branch comes from the day count since a fixed base date, and the key joins it with the
 * calendar month. That key selects an object in each asset: one gives the plate, lessons and
 * transmissions, and the other gives course text and topic pairs. A missing key or field gives
 * empty lists, empty strings or fixed placeholder text, and both assets are read and parsed again
 * on every call.
 */
package com.raldevan.paipan

import android.content.Context
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class LiurenRepository(private val context: Context) {
    private val stems = "甲乙丙丁戊己庚辛壬癸"
    private val branches = "子丑寅卯辰巳午未申酉戌亥"

    fun calculate(date: LocalDate): LiurenDetail {
        val base = LocalDate.of(1900, 1, 1)
        // Position in the sixty-day cycle; 1900-01-01 sits at offset 10
        val sixtyIndex = Math.floorMod(ChronoUnit.DAYS.between(base, date).toInt() + 10, 60)
        // Stems repeat every 10 days and branches every 12, so one 0–59 index sets both; for
        // 1900-01-01 the index 10 gives stems[0] and branches[10], which is 甲戌.
        val dayGanzhi = "${stems[sixtyIndex % 10]}${branches[sixtyIndex % 12]}"
        // The calendar month also serves as the bureau number in the result.
        val month = date.monthValue.coerceIn(1, 12)
        // Keys look like "甲戌_1"; 60 day pairs times 12 months give 720 possible keys.
        val key = "${dayGanzhi}_$month"
        // optJSONObject returns null for an absent key, so every later read goes through a safe
        // call.
        val liurenPan = JSONObject(context.assets.open("liuren/liuren720.json").bufferedReader().use { it.readText() }).optJSONObject(key)
        val yuding = JSONObject(context.assets.open("liuren/yuding.json").bufferedReader().use { it.readText() }).optJSONObject(key)
        val transmissions = buildList {
            val array = liurenPan?.optJSONArray("sc")
            if (array != null) for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                // A null entry is kept as a transmission with blank fields, not skipped.
                add(LiurenTransmission(item?.optString("lq").orEmpty(), item?.optString("gz").orEmpty(), item?.optString("j1").orEmpty()))
            }
        }
        val shensha = calculateLiurenShenSha(date, dayGanzhi)
        val topics = buildList<Pair<String, String>> {
            val topicObject = yuding?.optJSONObject("topics")
            // Each topic name is paired with its text as a string.
            if (topicObject != null) topicObject.keys().forEach { topic -> add(topic to topicObject.optString(topic)) }
        }
        // Both earthlyBranches and courseLower read this object's "sh" array, so they hold the
        // same list.
        val kechuan = liurenPan?.optJSONObject("sk")
        return LiurenDetail(
            key = key,
            dayGanzhi = dayGanzhi,
            bureau = month,
            courseType = yuding?.optString("ct").orEmpty().ifBlank { "离线课体" },
            courseMeaning = yuding?.optString("cy").orEmpty().ifBlank { "暂无课义" },
            explanation = yuding?.optString("jie").orEmpty().ifBlank { "暂无解曰" },
            judgement = yuding?.optString("duan").orEmpty(),
            weather = yuding?.optString("tianshi").orEmpty(),
            bifa = yuding?.optString("bifa").orEmpty(),
            topics = topics,
            transmissions = transmissions,
            shenSha = shensha,
            heavenlyPlate = liurenPan?.optJSONArray("pan")?.toStringList() ?: emptyList(),
            earthlyBranches = liurenPan?.optJSONObject("sk")?.optJSONArray("sh")?.toStringList() ?: emptyList(),
            heavenlyGenerals = liurenPan?.optJSONArray("j1")?.toStringList() ?: emptyList(),
            courseLower = kechuan?.optJSONArray("sh")?.toStringList() ?: emptyList(),
            courseUpper = kechuan?.optJSONArray("xi")?.toStringList() ?: emptyList(),
            courseGenerals = kechuan?.optJSONArray("j1")?.toStringList() ?: emptyList()
        )
    }
}

/*
 * Converts history entries to and from JSON and supplies two small time helpers. historyToJson
 * writes every field under its own key, with the line list as a JSON array, and the enum type is
 * stored by its name. historyFromJson reads those keys back and fills any that are absent with
 * fixed fallbacks, so older or partial records still load. parseDate turns any parse failure into
 * the caller's fallback, and nowText stamps the current time to the minute.
 */
package com.raldevan.paipan

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The type is stored as the enum constant's name because historyFromJson restores it with valueOf,
 * so renaming a HistoryType constant makes earlier records of that type fail to load.
 */
internal fun historyToJson(entry: HistoryEntry): JSONObject = JSONObject()
    .put("id", entry.id)
    .put("type", entry.type.name)
    .put("createdAt", entry.createdAt)
    .put("name", entry.name)
    .put("gender", entry.gender)
    .put("location", entry.location)
    .put("baziDate", entry.baziDate)
    .put("ziShiSplit", entry.ziShiSplit)
    .put("dst", entry.dst)
    .put("subject", entry.subject)
    .put("liuyaoDate", entry.liuyaoDate)
    .put("liuyaoMethod", entry.liuyaoMethod)
    .put("liuyaoLines", JSONArray(entry.liuyaoLines))
    .put("mainHexagram", entry.mainHexagram)
    .put("liurenDate", entry.liurenDate)
    .put("liurenMode", entry.liurenMode)

/** A missing key reads as the field's default; an unknown type throws, which ends loading. */
internal fun historyFromJson(json: JSONObject): HistoryEntry {
    // A record without a line array reads as an empty list rather than failing.
    val lines = json.optJSONArray("liuyaoLines") ?: JSONArray()
    // The fallbacks are "男" for gender, true for ziShiSplit, 0 for the numbers and the id, and ""
    // for the other strings, so {"type":"BAZI"} yields an entry with only the type set.
    return HistoryEntry(
        id = json.optLong("id"),
        type = HistoryType.valueOf(json.getString("type")),
        createdAt = json.optString("createdAt"),
        name = json.optString("name"),
        gender = json.optString("gender", "男"),
        location = json.optString("location"),
        baziDate = json.optString("baziDate"),
        ziShiSplit = json.optBoolean("ziShiSplit", true),
        dst = json.optBoolean("dst"),
        subject = json.optString("subject"),
        liuyaoDate = json.optString("liuyaoDate"),
        liuyaoMethod = json.optInt("liuyaoMethod"),
        liuyaoLines = List(lines.length()) { lines.getInt(it) },
        mainHexagram = json.optString("mainHexagram"),
        liurenDate = json.optString("liurenDate"),
        liurenMode = json.optInt("liurenMode"),
    )
}

/**
 * Any exception from LocalDateTime.parse gives the fallback, so "bad" returns the fallback, while
 * ISO text such as "2024-02-04T16:27" parses.
 */
internal fun parseDate(text: String, fallback: LocalDateTime): LocalDateTime =
    runCatching { LocalDateTime.parse(text) }.getOrDefault(fallback)

/**
 * Seconds are dropped, so two calls within the same minute give equal text.
 */
internal fun nowText(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

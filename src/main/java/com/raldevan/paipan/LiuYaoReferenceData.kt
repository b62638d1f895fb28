/*
 * Loads three bundled JSON assets once, at construction, into two in-memory maps keyed by hexagram
 * code, and then answers lookups from them. Tips are read first into a temporary map keyed by
 * hexagram name, so that each classic entry can attach its tip by name. Palace data is read
 * separately. Construction does blocking asset reads, and a missing asset or required key throws
 * from the constructor.
 */
package com.raldevan.paipan

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class LiuYaoReferenceData(context: Context) {
    data class Line(
        val position: String,
        val text: String,
        val xiang: String,
    )

    data class Classic(
        val name: String,
        val guaCi: String,
        val lines: List<Line>,
        val tip: String,
    )

    data class PalaceLine(
        val qin: String,
        val branch: String,
        val wuXing: String,
        val isShi: Boolean,
        val isYing: Boolean,
    )

    data class Palace(
        val name: String,
        val gong: String,
        val stage: String,
        val lines: List<PalaceLine>,
    )

    private val classics = mutableMapOf<String, Classic>()
    private val palaces = mutableMapOf<String, Palace>()

    init {
        /**
         * Keyed by hexagram name, not code. If two tips share a name, the later one wins, and
         * optString stores an empty string when "tip" is absent.
         */
        val tips = mutableMapOf<String, String>()
        val tipsText =
            context.assets.open("liuyao_tips.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val tipItems = JSONArray(tipsText)
        for (i in 0 until tipItems.length()) {
            val item = tipItems.getJSONObject(i)
            tips[item.getString("name")] = item.optString("tip")
        }

        val classicsText =
            context.assets.open("liuyao_classics.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val classicJson = JSONObject(classicsText)
        val classicItems = classicJson.getJSONArray("hexagrams")
        for (i in 0 until classicItems.length()) {
            val item = classicItems.getJSONObject(i)
            val linesJson = item.getJSONArray("yao")
            // Lines keep the order of the "yao" array. The count is not checked, so a list may
            // have other than six entries.
            val lines = (0 until linesJson.length()).map { index ->
                val line = linesJson.getJSONObject(index)
                Line(
                    position = line.getString("position"),
                    text = line.getString("text"),
                    xiang = line.optString("xiang"),
                )
            }
            // A repeated guaCode replaces the earlier entry. A name with no tip gets an empty
            // string through orEmpty.
            classics[item.getString("guaCode")] = Classic(
                name = item.getString("name"),
                guaCi = item.getString("guaCi"),
                lines = lines,
                tip = tips[item.getString("name")].orEmpty(),
            )
        }

        val palaceText =
            context.assets.open("liuyao_palace_lines.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val palaceJson = JSONObject(palaceText)
        val palaceItems = palaceJson.getJSONArray("hexagrams")
        for (i in 0 until palaceItems.length()) {
            val item = palaceItems.getJSONObject(i)
            val linesJson = item.getJSONArray("lines")
            val lines = (0 until linesJson.length()).map { index ->
                val line = linesJson.getJSONObject(index)
                PalaceLine(
                    qin = line.getString("qin"),
                    branch = line.getString("branch"),
                    wuXing = line.getString("wuXing"),
                    isShi = line.optBoolean("isShi"),
                    isYing = line.optBoolean("isYing"),
                )
            }
            // A repeated guaCode overwrites the earlier entry. The JSON key "palace" fills gong.
            palaces[item.getString("guaCode")] = Palace(
                name = item.getString("name"),
                gong = item.getString("palace"),
                stage = item.getString("palaceStage"),
                lines = lines,
            )
        }
    }

    /**
     * Returns null for any code not present in the loaded asset.
     */
    fun classic(code: String): Classic? = classics[code]

    fun palace(code: String): Palace? = palaces[code]
}

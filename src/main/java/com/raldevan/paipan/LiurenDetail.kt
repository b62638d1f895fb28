/*
 * Holds one computed liuren reading as an immutable value: day pillar, bureau number, descriptive
 * texts, topic and shen sha name-value pairs, transmissions, and string lists for the plates,
 * generals and course rows.
 */
package com.raldevan.paipan

data class LiurenDetail(
    val key: String,
    val dayGanzhi: String,
    val bureau: Int,
    val courseType: String,
    val courseMeaning: String,
    val explanation: String,
    val judgement: String,
    val weather: String,
    val bifa: String,
    val topics: List<Pair<String, String>>,
    val transmissions: List<LiurenTransmission>,
    val shenSha: List<Pair<String, String>>,
    val heavenlyPlate: List<String>,
    val earthlyBranches: List<String>,
    val heavenlyGenerals: List<String>,
    val courseLower: List<String>,
    val courseUpper: List<String>,
    val courseGenerals: List<String>,
)

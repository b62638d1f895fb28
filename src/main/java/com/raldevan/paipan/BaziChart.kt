/*
 * Immutable record of one finished chart, holding its inputs and computed results; as a data class
 * it compares by value and offers copy, but holds no logic.
 */
package com.raldevan.paipan

import java.time.LocalDateTime

/**
 * correctedDate may be null, and nothing here checks that the list fields share a length.
 */
internal data class BaziChart(
    val date: LocalDateTime,
    val correctedDate: LocalDateTime?,
    val ziShiSplit: Boolean,
    val name: String,
    val gender: String,
    val location: String,
    val pillars: List<String>,
    val lunarDate: String,
    val nayin: List<String>,
    val changsheng: List<String>,
    val canggan: List<List<String>>,
    val tenGods: List<String>,
    val shenSha: List<Pair<String, String>>,
    val qiyun: String,
    val jiaoTuo: String,
    val qiyunStartYears: Int,
    val fortunes: List<String>,
    val qiongTong: String
)

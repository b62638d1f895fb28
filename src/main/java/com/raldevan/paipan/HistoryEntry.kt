package com.raldevan.paipan

/** 历史记录。 */
internal data class HistoryEntry(
    val id: Long,
    val type: HistoryType,
    val createdAt: String,
    val name: String = "",
    val gender: String = "男",
    val location: String = "",
    val baziDate: String = "",
    val ziShiSplit: Boolean = true,
    val dst: Boolean = false,
    val subject: String = "",
    val liuyaoDate: String = "",
    val liuyaoMethod: Int = 0,
    val liuyaoLines: List<Int> = emptyList(),
    val mainHexagram: String = "",
    val liurenDate: String = "",
    val liurenMode: Int = 0,
)

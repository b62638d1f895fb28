/*
 * Names the three kinds of history record, each with a display title.
 */
package com.raldevan.paipan

internal enum class HistoryType(val title: String) {
    BAZI("八字"),
    LIUYAO("六爻"),
    LIUREN("大六壬"),
}

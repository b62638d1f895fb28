/*
 * Picker targets; LIUYAO and LIUREN share the same dialog title.
 */
package com.raldevan.paipan

enum class TimePickerTarget(val title: String) { BAZI("选择出生时间"), LIUYAO("选择起课时间"), LIUREN("选择起课时间") }

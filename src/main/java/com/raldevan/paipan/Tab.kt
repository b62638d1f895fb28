/*
 * Tabs, each with a display title and a short mark.
 */
package com.raldevan.paipan

enum class Tab(val title: String, val mark: String) { HOME("首页", "⌂"), BAZI("八字", "八"), LIUYAO("六爻", "爻"), LIUREN("大六壬", "壬"), SETTINGS("我", "我") }

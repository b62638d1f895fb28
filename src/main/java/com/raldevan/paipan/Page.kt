/*
 * Names every screen the app can navigate between.
 */
package com.raldevan.paipan

enum class Page { HOME, BAZI_INPUT, BAZI_RESULT, BAZI_REVERSE, LIUYAO_INPUT, LIUYAO_RESULT, LIUREN, HISTORY, SETTINGS }

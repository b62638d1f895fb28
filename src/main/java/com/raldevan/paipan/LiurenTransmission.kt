/*
 * Holds one transmission row: kinship, ganzhi and general strings.
 */
package com.raldevan.paipan

data class LiurenTransmission(val kinship: String, val ganzhi: String, val general: String)

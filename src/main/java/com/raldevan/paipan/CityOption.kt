/*
 * Immutable city entry pairing name and pinyin with latitude and longitude.
 */
package com.raldevan.paipan

internal data class CityOption(
    val name: String,
    val pinyin: String,
    val latitude: Double,
    val longitude: Double
)

/*
 * Bundles the cast line values with the question's subject and the casting time.
 */
package com.raldevan.paipan

import java.time.LocalDateTime

internal data class LiuYaoChart(val lines: List<Int>, val subject: String, val date: LocalDateTime)

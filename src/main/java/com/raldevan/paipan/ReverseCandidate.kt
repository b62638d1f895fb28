/*
 * Pairs a date-time with the pillar strings found for it by reverse search.
 */
package com.raldevan.paipan

import java.time.LocalDateTime

internal data class ReverseCandidate(val date: LocalDateTime, val pillars: List<String>)

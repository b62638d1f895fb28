/*
 * Keeps the reverse pane's state in Compose mutable state, so any composable that reads a field
 * recomposes when that field is reassigned. The pillars list starts with four empty strings and
 * must be replaced as a whole, since changes inside a list are not observed.
 */
package com.raldevan.paipan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ReversePaneState {
    var pillars by mutableStateOf(listOf("", "", "", ""))
    var gender by mutableStateOf("男")
    var candidates by mutableStateOf<List<ReverseCandidate>>(emptyList())
    var searching by mutableStateOf(false)
    var error by mutableStateOf("")
    var pillarIndex by mutableStateOf(0)
    var selectingStem by mutableStateOf(true)
}

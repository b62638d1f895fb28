/*
 * Editable input form state whose properties are Compose state, so composables reading them
 * recompose whenever they change.
 */
package com.raldevan.paipan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime

internal class BaziDraft {
    var name by mutableStateOf("")
    var location by mutableStateOf("")
    var locationFocused by mutableStateOf(false)
    /**
     * Stays null until set.
     */
    var longitude by mutableStateOf<Double?>(null)
    /**
     * Defaults to 男.
     */
    var gender by mutableStateOf("男")
    /**
     * Defaults to the clock time when the draft is constructed.
     */
    var date by mutableStateOf(LocalDateTime.now())
    var ziShiSplit by mutableStateOf(true)
    var dst by mutableStateOf(false)
    var locating by mutableStateOf(false)
    var locationMessage by mutableStateOf("")
}

/*
 * Holds the editable casting inputs as Compose state, so screens that read them recompose when
 * they change.
 */
package com.raldevan.paipan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime

/** 六爻起卦状态。 */
internal class LiuYaoDraft {
    var subject by mutableStateOf("")
    var date by mutableStateOf(LocalDateTime.now())
    var method by mutableStateOf(0)
    /**
     * Starts with six lines, each set to zero.
     */
    var lines by mutableStateOf(List(6) { 0 })
    var expanded by mutableStateOf<Int?>(null)
}

/*
 * Font sizes in scaled pixels, each 1.25 times the matching detail size.
 */
package com.raldevan.paipan

import androidx.compose.ui.unit.sp

internal object BaziResultTypography {
    val baseInfo = 25.92.sp
    val body = 25.92.sp
    val compact = 25.92.sp
    val pillar = 54.sp
    val table = 25.92.sp
    val tableSmall = 18.72.sp
    val genderLabel = 25.92.sp
    val highlightedBody = 19.44.sp
}

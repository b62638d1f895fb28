/*
 * Fixed font sizes in scaled pixels for a detail view, each a plain constant.
 */
package com.raldevan.paipan

import androidx.compose.ui.unit.sp

internal object BaziDetailTypography {
    /**
     * Shared sizes are 0.8 of the result sizes, e.g. 25.92 × 0.8 = 20.736.
     */
    val baseInfo = 20.736.sp
    val body = 20.736.sp
    val compact = 20.736.sp
    val pillar = 43.2.sp
    val table = 20.736.sp
    val tableSmall = 14.976.sp
    val genderLabel = 20.736.sp
    val highlightedBody = 15.552.sp
    val birthInfo = 14.sp
    /**
     * Equals 0.9 × pillar: 43.2 × 0.9 = 38.88.
     */
    val pillarReduced = 38.88.sp
    val fortuneLabel = 11.52.sp
    val fortuneCell = 13.824.sp
    val fortuneHighlight = 19.584.sp
}

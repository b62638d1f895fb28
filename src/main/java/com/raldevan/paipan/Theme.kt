/*
 * Defines the app's colours and wraps content in a Material light colour scheme built from them.
 * Ink serves as primary and text colour, Red as secondary, Gold as tertiary, Paper as background
 * and PaperSoft as surface.
 */
package com.raldevan.paipan

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF2B2620)
val InkSoft = Color(0xFF5F584D)
val Gold = Color(0xFFC9A45C)
val Red = Color(0xFF9B2C1F)
val Paper = Color(0xFFF3EBDD)
val PaperSoft = Color(0xFFFAF5EA)

/** Ink on paper, with gold and red accents. */
@Composable
fun OfflinePaipanTheme(content: @Composable () -> Unit) {
    // surfaceVariant and outline use the same literals as the input field fill and the card border
    // in Widgets.kt.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Ink, onPrimary = Color.White, secondary = Red, onSecondary = Color.White, tertiary = Gold,
            background = Paper, onBackground = Ink, surface = PaperSoft, onSurface = Ink, surfaceVariant = Color(0xFFEBE1C8),
            onSurfaceVariant = InkSoft, outline = Color(0xFFD8C9A1)
        ),
        content = content
    )
}

package com.raldevan.paipan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LiuYaoCardContent(
    private val draft: LiuYaoDraft,
    private val inputFontScale: Float,
    private val methodNames: List<String>
) {
    /**
     * Declared on ColumnScope so the card body is invoked inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                       Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("起卦方式", color = Color(0xFF6B6354), fontSize = 21.sp * inputFontScale)
                    Box(
                        modifier = Modifier
                            .padding(start = 20.dp)
                            .offset(x = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Menu visibility is local to this composition. It opens on button click
                        // and closes on dismiss or when an item's callback runs.
                        var menuOpen by remember { mutableStateOf(false) }
                        Button(
                            onClick = { menuOpen = true },
                            modifier = Modifier.width(130.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF1976D2)
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) { MethodButtonText(methodNames, draft, inputFontScale) }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItems(methodNames, draft, inputFontScale) { menuOpen = false }
                        }
                    }
                    // The weighted spacer takes the leftover row width, pushing the reset button
                    // to the right edge.
                    Spacer(Modifier.weight(1f))
                    // Resets all six lines to 0. Keying remember on draft keeps the same click
                    // lambda across recompositions and builds a new one only when a different
                    // draft is passed in.
                    TextButton(onClick = remember(draft) { { draft.lines = List(6) { 0 } } }) { TextButtonLabel(inputFontScale) }
                }
                // Only 0 and 1 are matched; any other method value, including negative or
                // out-of-range ones, shows the random-hexagram text.
                when (draft.method) {
                    0 -> CoinLines(draft)
                    1 -> Text("时间卦：按农历年支序、农历月日和时辰支序计算上卦、下卦与动爻。", color = Color(0xFF6B6354), fontSize = 19.5.sp * inputFontScale, lineHeight = 31.5.sp * inputFontScale)
                    else -> Text("随机卦：按三枚铜钱概率模拟生成六爻。", color = Color(0xFF6B6354), fontSize = 21.sp * inputFontScale)
                }
    }
}

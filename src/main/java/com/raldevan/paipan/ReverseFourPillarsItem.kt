/*
 * Renders the reverse-lookup card for entering four stem and branch pillars, with a reset button,
 * a gender selector, a row of four stem cells and a row of four branch cells. Tapping a cell
 * writes pillarIndex and selectingStem into the shared ReversePaneState, and a cell shows as
 * selected only when both fields match it. Each cell's text comes from the matching pillars entry,
 * and labels must hold at least four entries.
 */
package com.raldevan.paipan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReverseFourPillarsItem(
    reverseState: ReversePaneState,
    state: AppState,
    secondaryPane: Boolean,
    labels: List<String>,
) {
    InputCard("四柱干支") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            // Reset goes through AppState, and secondaryPane tells it which pane to clear.
            TextButton(
                onClick = { state.resetReverse(secondaryPane) },
            ) {
                Text("重置")
            }
        }
        ReverseGenderSegment(reverseState = reverseState)
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A stem cell shows the pillar's first character, or a placeholder when the pillar is
            // blank: "甲子" shows 甲, and "" shows the label followed by 干.
            repeat(4) { index ->
                reversePillarCell(
                    modifier = Modifier.weight(1f),
                    label = "${labels[index]}干",
                    value = reverseState.pillars[index].take(1).ifBlank { "${labels[index]}干" },
                    selected = reverseState.pillarIndex == index && reverseState.selectingStem,
                ) {
                    // Both fields are set together, so selection moves to this stem cell.
                    reverseState.pillarIndex = index
                    reverseState.selectingStem = true
                }
            }
        }
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A branch cell shows the last character only when the pillar has exactly two
            // characters, so "甲" alone still shows the branch placeholder.
            repeat(4) { index ->
                reversePillarCell(
                    modifier = Modifier.weight(1f),
                    label = "${labels[index]}支",
                    value = reverseState.pillars[index].takeIf { it.length == 2 }?.takeLast(1) ?: "${labels[index]}支",
                    selected = reverseState.pillarIndex == index && !reverseState.selectingStem,
                ) {
                    reverseState.pillarIndex = index
                    reverseState.selectingStem = false
                }
            }
        }
    }
}

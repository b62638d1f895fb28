/*
 * Shows a tappable list of candidate times from a reverse lookup and opens a chart for the one
 * tapped. The class keeps the reverse pane state, app state, context and a pane flag. Content
 * draws a header, then one bordered row per candidate with its time and pillars. A click passes
 * that candidate to selectCandidate, which builds a chart through computeBazi and writes it to
 * either the secondary-pane fields or the main fields of AppState. Content is a ColumnScope
 * extension, so it can only be called from inside a Column's content.
 */
package com.raldevan.paipan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

internal class BaziReverseColumnContent(
    private val reverseState: ReversePaneState,
    private val context: Context,
    private val state: AppState,
    private val secondaryPane: Boolean
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(3.dp).height(16.dp).background(Red, RoundedCornerShape(2.dp)))
                Text("候选时间", Modifier.padding(start = 6.dp), color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // Rows follow the order of reverseState.candidates; an empty list leaves only the
            // header showing.
            reverseState.candidates.forEach { candidate ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(8.dp))
                        .clickable { selectCandidate(context, candidate, reverseState, state, secondaryPane) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all leftover width, which keeps the arrow
                    // pinned to the right edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The pattern keeps only minutes, so two candidates that differ only in
                        // seconds show the same text.
                        Text(candidate.date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), color = Ink, fontWeight = FontWeight.Bold)
                        // The pillars are joined by single spaces into one line.
                        Text(candidate.pillars.joinToString(" "), color = Color(0xFF8A8172))
                    }
                    Text("›", color = Gold, fontSize = 28.sp)
                }
            }
        }
    }

    // Opens the chart for the chosen candidate time, either in the secondary pane or as the main result.
    private fun selectCandidate(context: Context, candidate: ReverseCandidate, reverseState: ReversePaneState, state: AppState, secondaryPane: Boolean) {
        // The zi-hour and DST options are read from AppState when the row is tapped, so the chart
        // uses the current settings rather than those from when the list was built.
        val chart = computeBazi(context, candidate.date, "", reverseState.gender, ziShi = state.baziZiShi, dst = state.baziDst)
        if (secondaryPane) {
            // The chart is stored before the page switches, so the result page already has it when
            // it is shown.
            state.secondaryBazi = chart
            state.secondaryPage = Page.BAZI_RESULT
        } else {
            // The main chart is assigned before showBaziResult is called, keeping the same order
            // as the secondary branch.
            state.bazi = chart
            state.showBaziResult(Page.BAZI_REVERSE)
        }
    }
}

/*
 * Draws the 大六壬 screen: the input card, or, once a chart exists and the detail flag is set, a back
 * button and the full detail. LiurenDetailView spreads a LiurenDetail over titled Sections. It
 * uses Line for label/value pairs and Cells for grids of centred columns, and leaves out optional
 * sections when their text is empty. The liurenDay extension derives the day pillar from the
 * chosen date.
 */
package com.raldevan.paipan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Mode names handed to the card. A mode's position here is its index.
 */
private val liurenModes = listOf("时间起课", "随机时辰", "日辰起课", "手动输入")

/** The day pillar of liurenDate, counted as LiurenRepository counts it: 1900-01-01 is 甲戌 (index 10). */
internal val AppState.liurenDay: String
    get() = ganzhi(ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), liurenDate.toLocalDate()).toInt() + 10)

/** Both panes share the liuren state: the card, or the detail view once a chart is cast. */
@Composable
internal fun LiurenPage(state: AppState, secondaryPane: Boolean) {
    val context = LocalContext.current
    val detail = state.liuren
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Both conditions are needed, so a set flag with no cast chart still shows the card.
        if (state.liuRenDetail && detail != null) {
            TextButton(onClick = { state.liuRenDetail = false }, Modifier.padding(start = 4.dp)) { Text("返回起课", color = Ink) }
            LiurenDetailView(detail)
        } else {
            Column(cardModifier) { LiuRenCardContent(state, context, liurenModes).run { LiuRenCard() } }
        }
    }
}

@Composable
private fun LiurenDetailView(d: LiurenDetail) {
    Section("${d.key} · 第${d.bureau}局") {
        Line("日干支", d.dayGanzhi)
        Line("课体", d.courseType)
        Line("课义", d.courseMeaning)
        Line("解曰", d.explanation)
    }
    Section("三传") {
        // zip pairs at most three transmissions with the three names, and any extra transmission
        // is not shown.
        d.transmissions.zip(listOf("初传", "中传", "末传")) { t, name ->
            Text("$name  ${t.kinship}  ${t.ganzhi}  ${t.general}", color = Ink, fontSize = 16.sp)
        }
    }
    Section("四课") {
        // One column per lower lesson. A missing general or upper entry shows blank, and the
        // labels "一二三四" cover four lessons.
        Cells(List(d.courseLower.size) {
            listOf("第${"一二三四"[it]}课", d.courseGenerals.getOrElse(it) { "" }, d.courseUpper.getOrElse(it) { "" }, d.courseLower[it])
        })
    }
    Section("天地盘（将 / 天盘 / 地盘）") {
        // chunked(1) splits ZHI into one-character strings. Each branch is stacked under the
        // general and heavenly plate at the same index, and chunked(4) lays the columns out in
        // rows of four.
        ZHI.chunked(1).mapIndexed { i, earth ->
            listOf(d.heavenlyGenerals.getOrElse(i) { "" }, d.heavenlyPlate.getOrElse(i) { "" }, earth)
        }.chunked(4).forEach { Cells(it) }
    }
    Section("神煞") {
        // 神煞 pairs are printed three to a row.
        d.shenSha.chunked(3).forEach { row ->
            Text(row.joinToString("    ") { "${it.first} ${it.second}" }, color = Ink, fontSize = 14.sp)
        }
    }
    // Each of these sections is skipped when its text is empty.
    listOf("断曰" to d.judgement, "天时" to d.weather, "毕法" to d.bifa).forEach { (title, text) ->
        if (text.isNotEmpty()) Section(title) { Text(text, color = Ink, fontSize = 14.sp) }
    }
    if (d.topics.isNotEmpty()) Section("占事") { d.topics.forEach { Line(it.first, it.second) } }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Red bold title over the content on the shared card.
    Column(cardModifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Red, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun Line(label: String, text: String) {
    Row {
        Text(label, color = Color(0xFF706657), fontSize = 14.sp, modifier = Modifier.padding(end = 10.dp))
        Text(text, color = Ink, fontSize = 14.sp)
    }
}

/** A row of equal columns, each a centred stack of texts. */
@Composable
private fun Cells(columns: List<List<String>>) {
    // Equal weights give every column the same width, whatever its text.
    Row(Modifier.fillMaxWidth()) {
        columns.forEach { column ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                column.forEach { Text(it, color = Ink, fontSize = 15.sp) }
            }
        }
    }
}

/*
 * Builds the 六爻 input and result screens. Each line is an Int from 0 to 3, with index 0 at the
 * bottom: odd means yang and above 1 means moving. The input page fills its pane's draft from
 * manual coins, a time cast or a random cast. It records the cast in history, stores a LiuYaoChart
 * on the state and switches that pane to the result page. The result page turns the lines into
 * six-character yang/yin codes, looks them up in LiuYaoReferenceData, and draws the main hexagram,
 * the changed one and the classic texts.
 */
package com.raldevan.paipan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Line values, index 0 = bottom: 0 = 少阴 (yin), 1 = 少阳 (yang), 2 = 老阴 (yin, moving → yang), 3 = 老阳 (yang, moving → yin).
private val outcomes = listOf("少阴", "少阳", "老阴 ×", "老阳 ○")
/**
 * Names of the six lines, bottom first, matching the index of a line value.
 */
private val positions = listOf("初爻", "二爻", "三爻", "四爻", "五爻", "上爻")
/**
 * The position in this list is draft.method, and the cast branch in LiuYaoInputPage switches on 0
 * and 1 with everything else random.
 */
private val methods = listOf("手动摇卦", "时间起卦", "随机起卦")
/**
 * Each character's index is the index of its trigram in trigrams, which lets pureOf go from a
 * palace's gong to its code.
 */
private const val xianTian = "乾兑离震巽坎艮坤"
// The trigrams in 先天 order, lines bottom first.
private val trigrams = listOf("111", "110", "101", "100", "011", "010", "001", "000")
private val muted = Color(0xFF6B6354)

/**
 * Builds a code bottom first, '1' where the predicate holds; lines [1,0,3,2,0,1] with the odd test
 * give "101001".
 */
private fun code(lines: List<Int>, yang: (Int) -> Boolean) = lines.joinToString("") { if (yang(it)) "1" else "0" }
/**
 * An unbroken bar for yang and a broken one for yin.
 */
private fun bar(yang: Boolean) = if (yang) "━━━━━━━" else "━━━  ━━━"

/** 梅花 time cast: year branch number (子 = 1) + lunar month + day gives the upper trigram, plus the hour's branch the lower. */
internal fun timeLines(yearBranch: Int, month: Int, day: Int, hour: Int): List<Int> {
    // The first three characters of the code come from total and sit at the bottom, and the last
    // three come from sum. Example: sum 6 and an hourBranch of 0 give total 7. That makes the
    // lower trigram trigrams[6] "001", the upper trigrams[5] "010" and the code "001010". The
    // moving index is (7−1)%6 = 0, so the bottom 0 becomes 2 and the result is [2,0,1,0,1,0].
    val sum = yearBranch + month + day
    val total = sum + hourBranch(hour) + 1
    val code = trigrams[(total - 1) % 8] + trigrams[(sum - 1) % 8]
    return List(6) { code[it].digitToInt() + if (it == (total - 1) % 6) 2 else 0 }
}

/**
 * Maps the palace's gong through xianTian to its trigram and doubles it, so 乾 gives "111111", the
 * pure hexagram of that palace. The !! throws if the reference data has no entry for that code.
 */
private fun pureOf(data: LiuYaoReferenceData, palace: LiuYaoReferenceData.Palace) =
    data.palace(trigrams[xianTian.indexOf(palace.gong)].repeat(2))!!

/** 伏神 by line index: each 六亲 the hexagram lacks, from its 本宫卦 (first occurrence). */
internal fun hiddenYao(data: LiuYaoReferenceData, palace: LiuYaoReferenceData.Palace): Map<Int, HiddenYao> {
    // The result is keyed by the pure hexagram's line index. distinctBy keeps only the lowest line
    // for each missing 六亲, so a 六亲 that is missing once gets one hidden entry.
    val present = palace.lines.map { it.qin }
    return pureOf(data, palace).lines.withIndex().filter { it.value.qin !in present }.distinctBy { it.value.qin }
        .associate { (i, l) -> i to HiddenYao(l.qin, l.branch, l.wuXing) }
}

@Composable
internal fun MethodButtonText(methodNames: List<String>, draft: LiuYaoDraft, inputFontScale: Float) {
    // A draft.method outside the list shows the last name rather than throwing.
    Text(methodNames.getOrElse(draft.method) { methodNames.last() }, color = Color.White, fontSize = 18.sp * inputFontScale)
}

@Composable
internal fun DropdownMenuItems(methodNames: List<String>, draft: LiuYaoDraft, inputFontScale: Float, onDone: () -> Unit) {
    // The chosen position becomes draft.method, which is the index LiuYaoInputPage switches on.
    methodNames.forEachIndexed { index, name ->
        DropdownMenuItem(text = { Text(name, fontSize = 18.sp * inputFontScale) }, onClick = { draft.method = index; onDone() })
    }
}

@Composable
internal fun ResetButtonLabel(inputFontScale: Float) {
    Text("重置", color = Red, fontSize = 18.sp * inputFontScale)
}

@Composable
internal fun CoinLines(draft: LiuYaoDraft) {
    // Drawn from index 5 down to 0 so that the bottom line appears last, as in a hexagram.
    for (i in 5 downTo 0) {
        val value = draft.lines[i]
        Row(
            Modifier.fillMaxWidth().clickable { draft.expanded = if (draft.expanded == i) null else i }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(positions[i], color = muted, fontSize = 18.sp)
            // Parity picks the bar and values 2 and 3, the moving lines, are drawn in red.
            Text(bar(value % 2 == 1), Modifier.padding(horizontal = 16.dp), color = if (value > 1) Red else Ink, fontSize = 18.sp)
            Text(outcomes[value], color = Ink, fontSize = 18.sp)
        }
        if (draft.expanded == i) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Buttons appear as 少阳, 少阴, 老阳, 老阴, and each writes its line value.
            listOf(1, 0, 3, 2).forEach { outcome ->
                OutlinedButton(
                    onClick = { draft.lines = draft.lines.toMutableList().also { it[i] = outcome }; draft.expanded = null },
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(4.dp)
                ) { Text(outcomes[outcome], color = Ink, fontSize = 15.sp) }
            }
        }
    }
}

@Composable
internal fun LiuYaoInputPage(state: AppState, secondaryPane: Boolean) {
    val context = LocalContext.current
    // Remembered so the reference data is built once while this page stays in the composition.
    val data = remember { LiuYaoReferenceData(context) }
    val scope = rememberCoroutineScope()
    // Each pane has its own draft, so the two panes' inputs never overwrite each other.
    val draft = if (secondaryPane) state.secondaryLiuYaoDraft else state.liuYaoDraft
    val card = LiuYaoCardContent(1f, draft, state, secondaryPane, methods)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        InputCard("六爻排盘") {
            card.run { Content() }
            card.run { MethodCard() }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = {
                scope.launch {
                    // Only method 0 uses the lines the user set, and every other method overwrites
                    // them.
                    val lines = when (draft.method) {
                        0 -> draft.lines
                        // The calendar lookup runs on the IO dispatcher. The year branch is the
                        // position of the year pillar's last character in ZHI plus one, so 子 is 1.
                        // A day missing from the database leaves the coroutine without recording
                        // anything or changing page.
                        1 -> withContext(Dispatchers.IO) { SolarTermDatabase(context).calendarDay(draft.date.toLocalDate()) }
                            ?.let { timeLines(ZHI.indexOf(it.yearPillar.last()) + 1, it.lunarMonth, it.lunarDay, draft.date.hour) }
                            ?: return@launch
                        else -> List(6) { listOf(2, 1, 0, 3)[List(3) { Random.nextInt(2) }.sum()] }
                    }
                    // The cast lines are written back so the coin rows show what was cast.
                    draft.lines = lines
                    val chart = LiuYaoChart(lines, draft.subject, draft.date)
                    // History stores the main hexagram's name, and the !! throws if the reference
                    // data lacks that code.
                    state.recordLiuYao(draft, lines, data.palace(code(lines) { it % 2 == 1 })!!.name)
                    // The chart and the page change go to whichever pane pressed the button.
                    if (secondaryPane) {
                        state.secondaryLiuYao = chart
                        state.secondaryPage = Page.LIUYAO_RESULT
                    } else {
                        state.liuYao = chart
                        state.page = Page.LIUYAO_RESULT
                    }
                }
            }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Red)) { Text("起卦", fontSize = 17.sp) }
            OutlinedButton(onClick = { state.openHistory(HistoryType.LIUYAO, Page.LIUYAO_INPUT, secondaryPane) }, Modifier.weight(1f)) {
                Text("历史", color = Ink, fontSize = 17.sp)
            }
        }
    }
}

@Composable
internal fun LiuYaoResultPage(state: AppState, secondaryPane: Boolean) {
    val context = LocalContext.current
    val data = remember { LiuYaoReferenceData(context) }
    val chart = (if (secondaryPane) state.secondaryLiuYao else state.liuYao)
        ?: return Text("尚未起卦", Modifier.padding(16.dp), color = InkSoft)
    val lines = chart.lines
    val mainCode = code(lines) { it % 2 == 1 }
    val main = data.palace(mainCode)!!
    // The pure hexagram of the main palace also supplies the 六亲 of the changed hexagram.
    val pure = pureOf(data, main)
    val classic = data.classic(mainCode)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        InputCard("起卦信息") {
            Text("事由：${chart.subject.ifEmpty { "未填写" }}", color = Ink, fontSize = 16.sp)
            Text("时间：${chart.date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}", color = Ink, fontSize = 16.sp)
        }
        // 老阴 is marked × and 老阳 ○, and the marks also turn those bars red.
        HexagramCard("本卦", mainCode, main, lines.map { listOf("", "", "×", "○")[it] }, hiddenYao(data, main)) { it.qin }
        // The changed hexagram appears only when at least one line is moving.
        if (lines.any { it > 1 }) {
            // A line is yang after the change when it is 1 (少阳 stays yang) or 2 (老阴 turns yang),
            // so [2,0,1,0,1,0] gives "101010".
            val changedCode = code(lines) { it in 1..2 }
            // The changed lines' 六亲 follow the main hexagram's palace.
            val qinOf = pure.lines.associate { it.wuXing to it.qin }
            // Each changed line's 五行 looks up its 六亲 in the main palace and falls back to the
            // line's own when that palace has none for it.
            HexagramCard("变卦", changedCode, data.palace(changedCode)!!, List(6) { "" }, emptyMap()) { qinOf[it.wuXing] ?: it.qin }
        }
        if (classic != null) InputCard("卦辞爻辞") {
            Text("${classic.name}：${classic.guaCi}", color = Ink, fontSize = 16.sp)
            classic.lines.forEachIndexed { i, line ->
                val moving = lines.getOrNull(i)?.let { it > 1 } == true
                Text("${line.position}：${line.text}${if (moving) "（动）" else ""}", color = if (moving) Red else Ink, fontSize = 15.sp)
            }
            // The tip line is shown only when the tip is not empty.
            if (classic.tip.isNotEmpty()) Text("提示：${classic.tip}", color = muted, fontSize = 15.sp)
        }
    }
}

@Composable
private fun HexagramCard(
    title: String,
    code: String,
    palace: LiuYaoReferenceData.Palace,
    marks: List<String>,
    hidden: Map<Int, HiddenYao>,
    qin: (LiuYaoReferenceData.PalaceLine) -> String
) {
    InputCard(title) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(palace.name, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${palace.gong}宫 · ${palace.stage}", Modifier.padding(start = 12.dp), color = muted, fontSize = 15.sp)
        }
        // Drawn top line first, with i still indexing from the bottom so that code, marks and
        // hidden line up.
        for (i in 5 downTo 0) {
            val line = palace.lines[i]
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(bar(code[i] == '1'), Modifier.width(96.dp), color = if (marks[i].isEmpty()) Ink else Red, fontSize = 15.sp)
                Text("${qin(line)}${line.branch}${line.wuXing}", Modifier.width(80.dp), color = Ink, fontSize = 15.sp)
                // 世 wins when a line is flagged as both.
                Text(if (line.isShi) "世" else if (line.isYing) "应" else "", Modifier.width(22.dp), color = Red, fontSize = 15.sp)
                Text(marks[i], Modifier.width(22.dp), color = Red, fontSize = 15.sp)
                // The hidden line's details appear beside the line at the same index.
                hidden[i]?.let {
                    Text("伏 ${it.qin}${it.branch}${it.wuXing}", Modifier.background(Color(0xFFEBE1C8)).padding(horizontal = 4.dp), color = muted, fontSize = 14.sp)
                }
            }
        }
    }
}

/*
 * Compose pages for the 八字 flow: the birth form, the chart view and the search from four pillars
 * back to birth times. Each page takes a secondaryPane flag; the form reads and writes a BaziDraft
 * in the secondary pane and AppState fields in the main one, while the result and search pages
 * read that pane's chart or ReversePaneState. 排盘 runs computeBazi inside the click handler;
 * main-pane charts are recorded to history and shown through showBaziResult, secondary ones only
 * set secondaryPage. Location asks for permission through a launcher whose callback calls
 * baziLocate again, and reverse search runs on Dispatchers.IO from a remembered coroutine scope.
 */
package com.raldevan.paipan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Minute precision, used for the form's date text and every time shown on the chart.
 */
private val minuteFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** The birth form of one pane: the draft in the secondary pane, the state fields in the main one. */
@Composable
internal fun BaziInputPage(state: AppState, secondaryPane: Boolean) {
    val context = LocalContext.current
    // null in the main pane; every read below falls back to the AppState field when it is null.
    val draft = if (secondaryPane) state.secondaryBaziDraft else null
    val date = draft?.date ?: state.baziDate
    val location = (draft?.location ?: state.baziLocation).trim()
    // Suggestions appear only while the field is focused and non-empty; a city matches when its
    // name contains the trimmed text or its pinyin contains the lowercased text.
    val matches = if (location.isEmpty() || !(draft?.locationFocused ?: state.baziLocationFocused)) emptyList()
    else baziCities.filter { it.name.contains(location) || it.pinyin.contains(location.lowercase()) }
    // lateinit lets the result callback refer to the launcher it belongs to; after a grant of
    // either permission it calls baziLocate again, which now finds permission and proceeds.
    lateinit var launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) baziLocate(draft, state, context, launcher, baziCities)
        else setLocationMessage(draft, state, "未获得定位权限")
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        InputCard("出生信息") {
            // BaziInputContent returns a composable lambda, invoked at once by the trailing ().
            BaziInputContent(
                state, date, secondaryPane, draft, date.format(minuteFormat), 1f, matches,
                draft?.location ?: state.baziLocation, context, baziCities, launcher
            )()
            // Each switch writes to the draft when there is one, otherwise to the main-pane
            // fields.
            SwitchRow("早晚子时分日", draft?.ziShiSplit ?: state.baziZiShi) { if (draft != null) draft.ziShiSplit = it else state.baziZiShi = it }
            SwitchRow("夏令时", draft?.dst ?: state.baziDst) { if (draft != null) draft.dst = it else state.baziDst = it }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                if (draft != null) {
                    // The secondary pane keeps its chart apart from the main one and records no
                    // history.
                    state.secondaryBazi = computeBazi(context, draft.date, draft.name, draft.gender, draft.location, draft.ziShiSplit, draft.dst)
                    state.secondaryPage = Page.BAZI_RESULT
                } else {
                    // The main chart is recorded before navigating; BAZI_INPUT becomes the return
                    // page, so back from the result comes here.
                    state.bazi = computeBazi(context, state.baziDate, state.baziName, state.baziGender, state.baziLocation, state.baziZiShi, state.baziDst)
                    state.recordBazi()
                    state.showBaziResult(Page.BAZI_INPUT)
                }
            }, Modifier.weight(1f)) { Text("排盘") }
            // Both buttons pass the pane flag so the new page opens in the pane that was tapped.
            OutlinedButton(onClick = { state.goToPage(Page.BAZI_REVERSE, secondaryPane) }, Modifier.weight(1f)) { Text("反推", color = Ink) }
            OutlinedButton(onClick = { state.openHistory(HistoryType.BAZI, Page.BAZI_INPUT, secondaryPane) }, Modifier.weight(1f)) { Text("历史", color = Ink) }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        InputLabel(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * All three fields change together: the return page feeds backPage, and setting tab moves the
 * title and tab highlight to BAZI even when called from another tab.
 */
internal fun AppState.showBaziResult(returnPage: Page) { baziResultReturnPage = returnPage; tab = Tab.BAZI; page = Page.BAZI_RESULT }

@Composable
internal fun LocateButtonContent(draft: BaziDraft?, state: AppState) {
    // Reads the draft's flag in the secondary pane and the state's in the main one.
    if (draft?.locating ?: state.locating) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text("定位", fontSize = 13.sp)
}

/**
 * Routes the message to the same place the location text is written.
 */
private fun setLocationMessage(draft: BaziDraft?, state: AppState, message: String) {
    if (draft != null) draft.locationMessage = message else state.locationMessage = message
}

/** Asks for location permission when missing; otherwise takes the newest last known fix and picks the nearest city. */
internal fun baziLocate(
    draft: BaziDraft?,
    state: AppState,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    cities: List<CityOption>
) {
    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Holding either permission is enough; only when neither is granted does the request go out.
    if (permissions.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        // Nothing more happens here; the launcher's callback restarts this function after the user
        // answers.
        locationPermissionLauncher.launch(permissions)
        return
    }
    if (draft != null) draft.locating = true else state.locating = true
    val manager = context.getSystemService(LocationManager::class.java)!!
    // Uses only each enabled provider's last known fix, newest by time; with none, fix is null and
    // no city is chosen.
    val fix = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    // Nearest by squared difference in degrees: offsets 1 and 2 score 5, offsets 2 and 0 score 4,
    // so the second city wins.
    val city = fix?.let { f -> cities.minByOrNull { (it.latitude - f.latitude).let { d -> d * d } + (it.longitude - f.longitude).let { d -> d * d } } }
    if (city != null) {
        // The longitude is stored with the name, for the pane the lookup was started from.
        if (draft != null) { draft.location = city.name; draft.longitude = city.longitude } else { state.baziLocation = city.name; state.baziLongitude = city.longitude }
    }
    setLocationMessage(draft, state, if (city != null) "已定位：${city.name}" else "未能获取位置")
    if (draft != null) draft.locating = false else state.locating = false
}

/** The chart of one pane: dates, the four pillars, then 神煞, 起运, 大运 and 穷通. */
@Composable
internal fun BaziResultPage(state: AppState, secondaryPane: Boolean) {
    // Text returns Unit, so when the pane has no chart this draws the placeholder and leaves the
    // function.
    val chart = (if (secondaryPane) state.secondaryBazi else state.bazi)
        ?: return Text("尚未排盘", Modifier.padding(16.dp), color = InkSoft)
    // Short aliases for the two typography sets used throughout the chart.
    val r = BaziResultTypography
    val d = BaziDetailTypography
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        InputCard("基本信息") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(chart.name.ifEmpty { "未命名" }, color = Ink, fontSize = r.baseInfo, fontWeight = FontWeight.Bold)
                Text(chart.gender, color = Red, fontSize = r.genderLabel)
            }
            InfoLine("出生时间：${chart.date.format(minuteFormat)}", d.birthInfo)
            // Shown only when correction changed the time, since correctedDate is otherwise null.
            chart.correctedDate?.let { InfoLine("校正时间：${it.format(minuteFormat)}", d.birthInfo) }
            if (chart.location.isNotEmpty()) InfoLine("出生地：${chart.location}", d.birthInfo)
            InfoLine(chart.lunarDate, d.birthInfo)
            InfoLine(if (chart.ziShiSplit) "早晚子时分日" else "子时不分日", d.birthInfo)
        }
        InputCard("四柱") {
            TableRow("", listOf("年柱", "月柱", "日柱", "时柱"), r.tableSmall, InkSoft)
            TableRow("十神", chart.tenGods, r.tableSmall, InkSoft)
            // Each pillar's two characters are stacked by joining them with a newline.
            TableRow("", chart.pillars.map { it.toList().joinToString("\n") }, r.pillar, Ink)
            // A branch's hidden stems are run together in one cell.
            TableRow("藏干", chart.canggan.map { it.joinToString("") }, r.tableSmall, InkSoft)
            TableRow("纳音", chart.nayin, r.tableSmall, InkSoft)
            TableRow("长生", chart.changsheng, r.table, InkSoft)
        }
        InputCard("神煞") {
            chart.shenSha.forEach { (name, where) -> InfoLine("$name：$where", d.compact) }
        }
        InputCard("起运") {
            InfoLine(chart.qiyun, d.body)
            InfoLine(chart.jiaoTuo, d.body)
        }
        InputCard("大运") {
            Row(Modifier.fillMaxWidth()) {
                // Age starts at the 起运 years and rises 10 per column, and the year shown is the
                // entered birth year plus that age: start 3 gives 3, 13 … 73.
                chart.fortunes.forEachIndexed { i, pillar ->
                    val age = chart.qiyunStartYears + 10 * i
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${age}岁", color = InkSoft, fontSize = d.fortuneLabel)
                        Text("${chart.date.year + age}", color = InkSoft, fontSize = d.fortuneCell)
                        // lineHeight tracks the font size so the stacked pair keeps even spacing
                        // at any size.
                        Text(pillar.toList().joinToString("\n"), color = Ink, fontSize = d.fortuneHighlight, lineHeight = d.fortuneHighlight * 1.2f)
                    }
                }
            }
        }
        InputCard("穷通") { InfoLine(chart.qiongTong, d.body) }
    }
}

@Composable
private fun InfoLine(text: String, size: TextUnit) {
    Text(text, color = Ink, fontSize = size)
}

@Composable
private fun TableRow(label: String, values: List<String>, size: TextUnit, color: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 36 dp label column keeps the weighted value columns aligned across every row
        // of the table.
        Text(label, Modifier.width(36.dp), color = Color(0xFF8A8172), fontSize = 12.sp)
        values.forEach {
            Text(it, Modifier.weight(1f), color = color, fontSize = size, lineHeight = size * 1.15f, textAlign = TextAlign.Center)
        }
    }
}

@Composable
internal fun ReverseGenderSegment(reverseState: ReversePaneState) {
    Row(Modifier.fillMaxWidth().height(34.dp).background(Color(0xFFEBE1C8), RoundedCornerShape(10.dp))) {
        // Tapping a segment writes its text straight into reverseState.gender; the filled segment
        // is the one equal to it.
        listOf("男", "女").forEach { gender ->
            val selected = reverseState.gender == gender
            Box(
                Modifier.weight(1f).fillMaxSize().background(if (selected) Ink else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { reverseState.gender = gender },
                contentAlignment = Alignment.Center
            ) { Text(gender, color = if (selected) Color.White else Ink) }
        }
    }
}

@Composable
internal fun reversePillarCell(modifier: Modifier, label: String, value: String, selected: Boolean, onClick: () -> Unit) {
    // The label goes only into semantics, so screen readers name the cell while it shows just its
    // value.
    Box(
        modifier.height(48.dp).semantics { contentDescription = label }
            .background(if (selected) Color(0xFFEBE1C8) else PaperSoft, RoundedCornerShape(6.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) Red else Color(0xFFD8C9A1), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(value, color = Ink, fontSize = 18.sp) }
}

/** Writes a stem or branch into the selected cell, then moves to the pillar's branch or the next pillar's stem. */
private fun ReversePaneState.choose(c: Char) {
    val i = pillarIndex
    // Padding to two characters lets an empty or one-character pillar be indexed before editing.
    val p = pillars[i].padEnd(2, ' ')
    // trimEnd drops the padding, so a lone stem stays one character: an empty pillar plus stem c
    // becomes c, then adding branch d gives cd.
    pillars = pillars.toMutableList().also { it[i] = (if (selectingStem) "$c${p[1]}" else "${p[0]}$c").trimEnd() }
    // After the last pillar's branch the cursor stays there, and further taps replace that branch.
    if (selectingStem) selectingStem = false
    else if (i < 3) { pillarIndex = i + 1; selectingStem = true }
}

/** Four pillars to birth times: the cells, a stem or branch chooser, 查询, and the candidates. */
@Composable
internal fun BaziReversePage(state: AppState, secondaryPane: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each pane keeps its own cells, candidates and flags.
    val reverseState = state.reverseState(secondaryPane)
    LazyColumn(Modifier.fillMaxSize()) {
        item { ReverseFourPillarsItem(reverseState, state, secondaryPane, listOf("年", "月", "日", "时")) }
        item {
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (if (reverseState.selectingStem) GAN else ZHI).chunked(6).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Chunks of 6 give stem rows of 6 and 4 and branch rows of 6 and 6; the
                        // pad shows stems or branches by selectingStem.
                        row.forEach { c ->
                            Box(
                                Modifier.size(44.dp).border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(6.dp))
                                    .clickable { reverseState.choose(c) },
                                contentAlignment = Alignment.Center
                            ) { Text("$c", color = Ink, fontSize = 18.sp) }
                        }
                    }
                }
                // Validation requires each pillar to be a stem from GAN followed by a branch from
                // ZHI; failing input clears old candidates and shows the error without searching.
                Button(onClick = {
                    val pillars = reverseState.pillars
                    if (pillars.any { it.length != 2 || it[0] !in GAN || it[1] !in ZHI }) {
                        reverseState.candidates = emptyList()
                        reverseState.error = "请完整输入四柱"
                        return@Button
                    }
                    reverseState.error = ""
                    reverseState.searching = true
                    scope.launch {
                        // pillars was captured before launch, so edits during the search do not
                        // change what is searched.
                        val found = withContext(Dispatchers.IO) { reverseSearch(context, pillars) }
                        reverseState.candidates = found
                        reverseState.error = if (found.isEmpty()) "未找到匹配的时间" else ""
                        // The flag is cleared after results and error are set, re-enabling the
                        // button.
                        reverseState.searching = false
                    }
                }, Modifier.fillMaxWidth(), enabled = !reverseState.searching) { Text("查询") }
                if (reverseState.searching) CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally))
                if (reverseState.error.isNotEmpty()) Text(reverseState.error, color = Red)
            }
        }
        // BaziReverseColumnContent returns an object whose Content is drawn inside a Column
        // through run.
        item { BaziReverseColumnContent(reverseState, context, state, secondaryPane).run { Column { Content() } } }
    }
}

/*
 * Draws the whole screen from one shared AppState: a title bar with a split toggle, a content
 * area, and a bottom tab strip whose highlight follows state.tab. The content area shows the main
 * page alone or, when split, two Pane instances placed side by side or stacked according to
 * state.horizontal. Every page composable reads and writes the same AppState, so opening a tab,
 * replaying history or swapping panes is a field change that triggers recomposition. System back
 * goes through backPage and back, which look only at the main pane; each split pane has its own
 * back button and a drag handle that can swap the panes.
 */
package com.raldevan.paipan

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The root: one AppState, the page of each pane, the split control and the bottom tabs. */
@Composable
internal fun RaldevanApp() {
    val context = LocalContext.current
    // remember keeps this one AppState across recompositions; every page and pane below receives
    // this instance, which is how the panes and tabs share data.
    val state = remember { AppState(context) }
    // Read on each composition and passed to toggleSplit, so entering split mode sees the current
    // orientation.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Enabled only while backPage finds a target; at a root page the handler is off and the system
    // back press goes on to its default handling.
    BackHandler(enabled = backPage(state) != null) { back(state) }
    Column(Modifier.fillMaxSize().background(Paper)) {
        Row(Modifier.fillMaxWidth().background(Ink).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(state.tab.title, Modifier.weight(1f), color = Gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The label names the mode a tap switches to, not the current one.
            TextButton(onClick = { state.toggleSplit(landscape) }) { Text(if (state.split) "单屏" else "分屏", color = Gold) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Unsplit, the main page fills the area; secondaryPane false makes it use AppState's
            // main-pane fields.
            if (!state.split) {
                PageContent(state, state.page, false)
            } else if (state.horizontal) {
                // The main pane comes first, so it sits left in the Row or on top in the Column;
                // both take weight 1 and share the space equally. Pane's drag test depends on this
                // order.
                Row(Modifier.fillMaxSize()) { Pane(state, false, Modifier.weight(1f)); Pane(state, true, Modifier.weight(1f)) }
            } else {
                Column(Modifier.fillMaxSize()) { Pane(state, false, Modifier.weight(1f)); Pane(state, true, Modifier.weight(1f)) }
            }
        }
        Row(Modifier.fillMaxWidth().background(PaperSoft).border(1.dp, Color(0xFFD8C9A1))) {
            // One equally weighted cell per Tab entry, in declaration order; a tap goes through
            // state.open.
            Tab.entries.forEach { tab ->
                val selected = state.tab == tab
                Column(
                    Modifier.weight(1f).clickable { state.open(tab) }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The highlight compares against state.tab, not the page, so it stays on a tab
                    // while pages inside it change.
                    Text(tab.mark, color = if (selected) Red else InkSoft, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(tab.title, color = if (selected) Red else InkSoft, fontSize = 12.sp)
                }
            }
        }
    }
    // Drawn after the Column, so the dialog sits above the whole screen whenever a target is set.
    if (state.timePickerTarget != null) TimePickerDialog(state)
}

/** One pane of the split view: a bar with back and a drag handle, then its page. */
@Composable
private fun Pane(state: AppState, secondaryPane: Boolean, modifier: Modifier) {
    // The pane's length along the split axis in pixels, kept by onSizeChanged; it starts at 1f so
    // the half-length test has a value before the first layout.
    var size by remember { mutableStateOf(1f) }
    // draggingMain is true while the main pane's handle is held, false for the secondary one and
    // null when idle, so this is true for at most the pane being dragged.
    val dragged = state.draggingMain == !secondaryPane
    // Width when the panes sit side by side, height when stacked, matching the axis the drag moves
    // along.
    Box(modifier.onSizeChanged { size = (if (state.horizontal) it.width else it.height).toFloat() }
        .graphicsLayer {
            // graphicsLayer moves only the drawing, so the pane follows the finger without
            // changing layout or pushing the other pane.
            val offset = if (dragged) state.paneDragOffset else 0f
            if (state.horizontal) translationX = offset else translationY = offset
        }
    ) {
        Column(Modifier.fillMaxSize().border(1.dp, Color(0xFFD8C9A1))) {
            Row(Modifier.fillMaxWidth().background(Color(0xFFEBE1C8)), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { state.backPane(secondaryPane) }) { Text("‹ 返回", color = Ink) }
                Text(
                    "⠿ 拖动换位",
                    Modifier.weight(1f).pointerInput(secondaryPane) {
                        // Offsets grow rightward or downward. The main pane is first, so its
                        // offset counts as is and the secondary pane's is negated. Example: side
                        // by side with 600 px panes, size / 2 = 300; dragging the main handle +350
                        // swaps, while dragging the secondary handle +350 gives −350 and does not.
                        // End and cancel both reset owner and offset so no pane stays shifted.
                        detectDragGestures(
                            onDragStart = { state.draggingMain = !secondaryPane; state.paneDragOffset = 0f },
                            onDragEnd = {
                                // Released past half the pane, toward the other pane.
                                val moved = if (secondaryPane) -state.paneDragOffset else state.paneDragOffset
                                if (moved > size / 2) state.swapPanes()
                                state.draggingMain = null
                                state.paneDragOffset = 0f
                            },
                            onDragCancel = { state.draggingMain = null; state.paneDragOffset = 0f }
                        ) { change, amount ->
                            change.consume()
                            // Only the split axis is summed; change.consume keeps enclosing
                            // gesture handlers from acting on the same movement.
                            state.paneDragOffset += if (state.horizontal) amount.x else amount.y
                        }
                    }.padding(8.dp),
                    color = InkSoft, fontSize = 12.sp
                )
            }
            Box(Modifier.weight(1f)) {
                // The main pane always shows state.page, the same page as the unsplit view.
                if (!secondaryPane) {
                    PageContent(state, state.page, false)
                } else {
                    // An explicit secondaryPage wins; otherwise, once a secondary tab is set,
                    // defaultPage picks a page from that tab and its stored chart and hexagram;
                    // with neither, the pane offers a tab choice.
                    val page = state.secondaryPage
                        ?: state.secondary?.let { state.defaultPage(it, state.secondaryBazi, state.secondaryLiuYao) }
                    if (page == null) TabChooser(state) else PageContent(state, page, true)
                }
            }
        }
    }
}

/** The secondary pane first offers the tabs that have pages of their own. */
@Composable
private fun TabChooser(state: AppState) {
    // Only these three tabs are offered; choosing one hands it to showSecondaryPageForTab.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("选择分屏内容", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        listOf(Tab.BAZI, Tab.LIUYAO, Tab.LIUREN).forEach { tab ->
            OutlinedButton(onClick = { state.showSecondaryPageForTab(tab) }, Modifier.fillMaxWidth()) { Text(tab.title, color = Ink) }
        }
    }
}

@Composable
private fun PageContent(state: AppState, page: Page, secondaryPane: Boolean) {
    // Only HomePage ignores the state; every other page gets the pane flag and uses it to pick
    // main or secondary fields and navigation.
    when (page) {
        Page.HOME -> HomePage()
        Page.BAZI_INPUT -> BaziInputPage(state, secondaryPane)
        Page.BAZI_RESULT -> BaziResultPage(state, secondaryPane)
        Page.BAZI_REVERSE -> BaziReversePage(state, secondaryPane)
        Page.LIUYAO_INPUT -> LiuYaoInputPage(state, secondaryPane)
        Page.LIUYAO_RESULT -> LiuYaoResultPage(state, secondaryPane)
        Page.LIUREN -> LiurenPage(state, secondaryPane)
        Page.HISTORY -> HistoryPage(state, secondaryPane)
        Page.SETTINGS -> SettingsPage(state, secondaryPane)
    }
}

@Composable
private fun HomePage() {
    val context = LocalContext.current
    // null until loading finishes; HomePageItemContent gets the state holder itself, so it
    // recomposes when the value arrives.
    val homeData = remember { mutableStateOf<SolarTermDatabase.HomeCalendarData?>(null) }
    // Keyed on Unit, so loading runs once each time the home page enters composition, on
    // Dispatchers.IO to keep database work off the main thread.
    LaunchedEffect(Unit) {
        homeData.value = withContext(Dispatchers.IO) { SolarTermDatabase(context).prepareHomeCalendarCache() }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) { item { HomePageItemContent(homeData) } }
}

@Composable
private fun SettingsPage(state: AppState, secondaryPane: Boolean) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // One row per HistoryType; SETTINGS is passed as the return page so back from the history
        // list comes here.
        HistoryType.entries.forEach { type ->
            Row(
                Modifier.fillMaxWidth().background(PaperSoft).border(1.dp, Color(0xFFD8C9A1))
                    .clickable { state.openHistory(type, Page.SETTINGS, secondaryPane) }.padding(14.dp)
            ) {
                Text("${type.title}历史", Modifier.weight(1f), color = Ink, fontSize = 16.sp)
                Text("›", color = Gold, fontSize = 18.sp)
            }
        }
    }
}

@Composable
private fun HistoryPage(state: AppState, secondaryPane: Boolean) {
    val context = LocalContext.current
    // Secondary fields are used only while split is on; otherwise this page follows the main
    // pane's type.
    val inSecondary = secondaryPane && state.split
    val type = if (inSecondary) state.secondaryHistoryType else state.historyType
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip only changes the type field; the list below refilters on the next
                // composition.
                HistoryType.entries.forEach { t ->
                    Text(
                        t.title,
                        Modifier.background(if (t == type) Ink else Color(0xFFEBE1C8))
                            .clickable { if (inSecondary) state.secondaryHistoryType = t else state.historyType = t }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        color = if (t == type) Color.White else Ink
                    )
                }
            }
        }
        // The whole history list is filtered again on each composition; an empty result shows one
        // placeholder line.
        val entries = state.history.filter { it.type == type }
        if (entries.isEmpty()) item { Text("暂无记录", color = InkSoft) }
        // Entry ids serve as stable item identities and must be unique, as LazyColumn rejects
        // duplicate keys.
        items(entries, key = { it.id }) { entry ->
            Column(
                Modifier.fillMaxWidth().background(PaperSoft).border(1.dp, Color(0xFFD8C9A1))
                    .clickable { state.replay(context, entry, secondaryPane) }.padding(12.dp)
            ) {
                Text(entry.createdAt, color = InkSoft, fontSize = 12.sp)
                Text(historySummary(entry), color = Ink, fontSize = 15.sp)
            }
        }
    }
}

private fun historySummary(entry: HistoryEntry): String = when (entry.type) {
    // If baziDate holds ISO local date-time text, yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm
    // through the replace and take(16).
    HistoryType.BAZI -> "${entry.name.ifEmpty { "未命名" }} ${entry.gender} ${entry.baziDate.replace('T', ' ').take(16)}"
    // trim drops the edge space when either part is empty.
    HistoryType.LIUYAO -> "${entry.mainHexagram} ${entry.subject}".trim()
    // take(10) keeps the first ten characters, the date part of ISO-style text.
    HistoryType.LIUREN -> entry.liurenDate.take(10)
}

/** Where the main pane's back leads; null when it has nowhere to go. LIUREN's detail goes back to its card. */
private fun backPage(state: AppState): Page? = when (state.page) {
    // Back from history returns to whichever page opened it, as stored in historyReturnPage.
    Page.HISTORY -> state.historyReturnPage
    Page.BAZI_REVERSE -> Page.BAZI_INPUT
    // The result page returns to the page passed to showBaziResult.
    Page.BAZI_RESULT -> state.baziResultReturnPage
    Page.LIUYAO_RESULT -> Page.LIUYAO_INPUT
    // The target is LIUREN itself, so back keeps the page and changes the view only by clearing
    // liuRenDetail.
    Page.LIUREN -> Page.LIUREN.takeIf { state.liuRenDetail }
    else -> null
}

/** The main pane's back; false when it has nowhere to go. */
internal fun back(state: AppState): Boolean {
    // With no target the function stops here and returns false, telling the caller the press was
    // not handled.
    val target = backPage(state) ?: return false
    // Cleared before the page is set; for LIUREN the target equals the current page, so this flag
    // is the only visible change.
    if (state.page == Page.LIUREN) state.liuRenDetail = false
    state.page = target
    return true
}

/*
 * Holds the Compose-observable state for a main pane and an optional secondary pane in split mode,
 * along with a history list that is saved to shared preferences. The navigation methods send a
 * page change to one pane or the other, but most of them honor a secondary-pane request only while
 * split is true. The record methods put a new entry at the front of the history, keep at most 100
 * entries and rewrite the whole list as a JSON array. The constructor loads that array back, and
 * replay turns a stored entry back into a chart and shows it.
 */
package com.raldevan.paipan

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import org.json.JSONArray

internal class AppState(context: Context) {
    /**
     * The history is kept as one JSON array string under historyKey in a private preferences file.
     */
    private val historyPreferences = context.getSharedPreferences("raldevan.history", Context.MODE_PRIVATE)
    private val historyKey = "entries"
    /**
     * Newest entries come first, because addHistory inserts at index 0 and loadHistory keeps the
     * order in which the entries were saved.
     */
    val history = mutableStateListOf<HistoryEntry>()
    var page by mutableStateOf(Page.HOME)
    var tab by mutableStateOf(Tab.HOME)
    var split by mutableStateOf(false)
    var horizontal by mutableStateOf(false)
    /**
     * Null means no tab has been picked for the secondary pane yet; toggleSplit and open both
     * reset it to null.
     */
    var secondary by mutableStateOf<Tab?>(null)
    var secondaryPage by mutableStateOf<Page?>(null)
    var draggingMain by mutableStateOf<Boolean?>(null)
    var paneDragOffset by mutableStateOf(0f)

    var bazi by mutableStateOf<BaziChart?>(null)
    var secondaryBazi by mutableStateOf<BaziChart?>(null)
    val secondaryBaziDraft = BaziDraft()
    val reverseMain = ReversePaneState()
    val reverseSecondary = ReversePaneState()
    var baziResultReturnPage by mutableStateOf(Page.BAZI_INPUT)
    var baziName by mutableStateOf("")
    var baziLocation by mutableStateOf("")
    var baziLocationFocused by mutableStateOf(false)
    var baziLongitude by mutableStateOf<Double?>(null)
    var locating by mutableStateOf(false)
    var locationMessage by mutableStateOf("")
    var baziGender by mutableStateOf("男")
    var baziDate by mutableStateOf(LocalDateTime.now())
    var baziZiShi by mutableStateOf(true)
    var baziDst by mutableStateOf(false)
    var baziTimePickerSecondary by mutableStateOf(false)

    var liuYao by mutableStateOf<LiuYaoChart?>(null)
    var secondaryLiuYao by mutableStateOf<LiuYaoChart?>(null)
    val liuYaoDraft = LiuYaoDraft()
    val secondaryLiuYaoDraft = LiuYaoDraft()
    var liuYaoTimePickerSecondary by mutableStateOf(false)

    var liuRenDetail by mutableStateOf(false)
    var liuren by mutableStateOf<LiurenDetail?>(null)
    var liurenDate by mutableStateOf(LocalDateTime.now())
    var liurenMode by mutableStateOf(0)
    var liurenHour by mutableStateOf("子")
    var timePickerTarget by mutableStateOf<TimePickerTarget?>(null)
    var timePickerDate by mutableStateOf(LocalDateTime.now())
    var timePickerCalendar by mutableStateOf(0)
    var lunarYearIndex by mutableStateOf(0)
    var lunarMonthIndex by mutableStateOf(0)
    var lunarDay by mutableStateOf(1)

    var historyType by mutableStateOf(HistoryType.BAZI)
    var secondaryHistoryType by mutableStateOf(HistoryType.BAZI)
    var historyReturnPage by mutableStateOf(Page.SETTINGS)
    var secondaryHistoryReturnPage by mutableStateOf(Page.BAZI_INPUT)

    /**
     * This runs after the property initializers above, so history and historyPreferences already
     * exist when loadHistory fills the list.
     */
    init {
        loadHistory()
    }

    /**
     * Opening a tab always leaves split mode, and the page is chosen from the main-pane charts.
     * For example, opening BAZI while bazi is null lands on BAZI_INPUT.
     */
    fun open(tab: Tab) {
        this.tab = tab
        page = defaultPage(tab, bazi, liuYao)
        split = false
        secondary = null
        secondaryPage = null
    }

    /** The page a tab opens on, given the charts of the pane that shows it. */
    fun defaultPage(tab: Tab, bazi: BaziChart?, liuYao: LiuYaoChart?): Page = when (tab) {
        Tab.HOME -> Page.HOME
        Tab.BAZI -> if (bazi == null) Page.BAZI_INPUT else Page.BAZI_RESULT
        Tab.LIUYAO -> if (liuYao == null) Page.LIUYAO_INPUT else Page.LIUYAO_RESULT
        Tab.LIUREN -> Page.LIUREN
        Tab.SETTINGS -> Page.SETTINGS
    }

    /**
     * Both branches clear the secondary tab and page, so the secondary pane starts empty whenever
     * split mode is entered or left. horizontal can only be true while split is on.
     */
    fun toggleSplit(isLandscape: Boolean = false) {
        if (!split) {
            split = true
            horizontal = isLandscape
            secondary = null
            secondaryPage = null
        } else {
            split = false
            horizontal = false
            secondary = null
            secondaryPage = null
        }
    }

    /**
     * The secondaryPane flag is ignored unless split is on, so goToPage(X, true) with split off
     * changes the main page instead.
     */
    fun goToPage(page: Page, secondaryPane: Boolean) {
        if (secondaryPane && split) secondaryPage = page else this.page = page
    }

    /**
     * For HOME and SETTINGS, secondary is still set to the tab but secondaryPage becomes null.
     */
    fun showSecondaryPageForTab(tab: Tab) {
        secondary = tab
        secondaryPage = when (tab) {
            Tab.BAZI -> Page.BAZI_INPUT
            Tab.LIUYAO -> Page.LIUYAO_INPUT
            Tab.LIUREN -> Page.LIUREN
            else -> null
        }
    }

    fun reverseState(secondaryPane: Boolean): ReversePaneState {
        return if (secondaryPane) reverseSecondary else reverseMain
    }

    /**
     * This puts back four blank pillars and the default gender, and returns the picker to the stem
     * of the first pillar.
     */
    fun resetReverse(secondaryPane: Boolean = false) {
        reverseState(secondaryPane).apply {
            pillars = listOf("", "", "", "")
            gender = "男"
            candidates = emptyList()
            error = ""
            searching = false
            pillarIndex = 0
            selectingStem = true
        }
    }

    /**
     * Nothing happens if the secondary pane has no tab. The tabs and charts are swapped, the
     * secondary page is cleared and the main page is worked out again from the swapped charts. For
     * example, a main BAZI tab with a chart and a secondary LIUYAO tab with no chart leave the
     * main pane on LIUYAO_INPUT.
     */
    fun swapPanes() {
        val otherTab = secondary ?: return
        val mainTab = tab
        tab = otherTab
        secondary = mainTab
        secondaryPage = null

        val mainBazi = bazi
        bazi = secondaryBazi
        secondaryBazi = mainBazi
        val mainLiuYao = liuYao
        liuYao = secondaryLiuYao
        secondaryLiuYao = mainLiuYao

        // reverseMain and reverseSecondary are vals bound to their panes, so their contents are
        // swapped one field at a time.
        val mainReversePillars = reverseMain.pillars
        reverseMain.pillars = reverseSecondary.pillars
        reverseSecondary.pillars = mainReversePillars
        val mainReverseGender = reverseMain.gender
        reverseMain.gender = reverseSecondary.gender
        reverseSecondary.gender = mainReverseGender
        val mainCandidates = reverseMain.candidates
        reverseMain.candidates = reverseSecondary.candidates
        reverseSecondary.candidates = mainCandidates
        val mainSearching = reverseMain.searching
        reverseMain.searching = reverseSecondary.searching
        reverseSecondary.searching = mainSearching
        val mainError = reverseMain.error
        reverseMain.error = reverseSecondary.error
        reverseSecondary.error = mainError
        val mainPillarIndex = reverseMain.pillarIndex
        reverseMain.pillarIndex = reverseSecondary.pillarIndex
        reverseSecondary.pillarIndex = mainPillarIndex
        val mainSelectingStem = reverseMain.selectingStem
        reverseMain.selectingStem = reverseSecondary.selectingStem
        reverseSecondary.selectingStem = mainSelectingStem
        page = defaultPage(tab, bazi, liuYao)
    }

    /**
     * The return page is stored separately for each pane, so backPane from HISTORY goes back to
     * the page that opened it.
     */
    fun openHistory(type: HistoryType, returnPage: Page, secondaryPane: Boolean = false) {
        if (secondaryPane && split) {
            secondaryHistoryType = type
            secondaryHistoryReturnPage = returnPage
            secondaryPage = Page.HISTORY
        } else {
            historyType = type
            historyReturnPage = returnPage
            page = Page.HISTORY
        }
    }

    /**
     * In the secondary pane, pages that have an input page go back to it, and HISTORY goes back to
     * its stored return page. Any other page stays put only to close an open LiuRen detail;
     * otherwise the secondary page becomes null. The main pane hands off to back(this).
     */
    fun backPane(secondaryPane: Boolean) {
        if (split && secondaryPane) {
            secondaryPage = when (secondaryPage) {
                Page.HISTORY -> secondaryHistoryReturnPage
                Page.BAZI_REVERSE -> Page.BAZI_INPUT
                Page.BAZI_RESULT -> Page.BAZI_INPUT
                Page.LIUYAO_RESULT -> Page.LIUYAO_INPUT
                else -> if (liuRenDetail) { liuRenDetail = false; secondaryPage } else null
            }
        } else {
            back(this)
        }
    }

    /**
     * The entry takes its values from the main-pane BaZi fields, with the date saved as its
     * toString text.
     */
    fun recordBazi(recordHistory: Boolean = true) {
        if (!recordHistory) return
        addHistory(HistoryEntry(System.currentTimeMillis(), HistoryType.BAZI, nowText(), name = baziName, gender = baziGender, location = baziLocation, baziDate = baziDate.toString(), ziShiSplit = baziZiShi, dst = baziDst))
    }

    /**
     * The line values are passed in separately, so the entry stores the given lines rather than
     * draft.lines.
     */
    fun recordLiuYao(draft: LiuYaoDraft, lines: List<Int>, mainHexagram: String = "") {
        addHistory(HistoryEntry(System.currentTimeMillis(), HistoryType.LIUYAO, nowText(), subject = draft.subject, liuyaoDate = draft.date.toString(), liuyaoMethod = draft.method, liuyaoLines = lines, mainHexagram = mainHexagram))
    }

    fun recordLiuRen() {
        addHistory(HistoryEntry(System.currentTimeMillis(), HistoryType.LIUREN, nowText(), liurenDate = liurenDate.toString(), liurenMode = liurenMode))
    }

    /**
     * The secondaryPane flag chooses which pane's current date or draft is handed to parseDate.
     * Placing the result in the secondary pane also needs split to be on.
     */
    fun replay(context: Context, entry: HistoryEntry, secondaryPane: Boolean = false) {
        when (entry.type) {
            HistoryType.BAZI -> {
                val date = parseDate(entry.baziDate, if (secondaryPane) secondaryBaziDraft.date else baziDate)
                // Only the main-pane branch copies the entry back into the input fields; the
                // secondary branch keeps just the chart.
                val chart = computeBazi(context, date, entry.name, entry.gender, entry.location, entry.ziShiSplit, entry.dst)
                if (secondaryPane && split) {
                    secondaryBazi = chart
                    secondaryPage = Page.BAZI_RESULT
                    secondary = Tab.BAZI
                } else {
                    baziName = entry.name
                    baziGender = entry.gender
                    baziLocation = entry.location
                    baziDate = date
                    baziZiShi = entry.ziShiSplit
                    baziDst = entry.dst
                    bazi = chart
                    tab = Tab.BAZI
                    page = Page.BAZI_RESULT
                }
            }
            HistoryType.LIUYAO -> {
                val draft = if (secondaryPane) secondaryLiuYaoDraft else liuYaoDraft
                draft.subject = entry.subject
                draft.date = parseDate(entry.liuyaoDate, draft.date)
                draft.method = entry.liuyaoMethod
                // A stored line list whose size is not six is replaced by six zeros. For example,
                // five stored values give [0,0,0,0,0,0].
                draft.lines = if (entry.liuyaoLines.size == 6) entry.liuyaoLines else List(6) { 0 }
                val chart = LiuYaoChart(draft.lines, draft.subject, draft.date)
                if (secondaryPane && split) {
                    secondaryLiuYao = chart
                    secondaryPage = Page.LIUYAO_RESULT
                    secondary = Tab.LIUYAO
                } else {
                    liuYao = chart
                    tab = Tab.LIUYAO
                    page = Page.LIUYAO_RESULT
                }
            }
            HistoryType.LIUREN -> {
                // The LiuRen date, mode, result and detail flag are shared by both panes, so a
                // replay into either pane overwrites them. Only the tab and page placement depends
                // on the pane.
                liurenDate = parseDate(entry.liurenDate, liurenDate)
                liurenMode = entry.liurenMode
                liuren = LiurenRepository(context).calculate(liurenDate.toLocalDate())
                liuRenDetail = true
                if (secondaryPane && split) {
                    secondary = Tab.LIUREN
                    secondaryPage = Page.LIUREN
                } else {
                    tab = Tab.LIUREN
                    page = Page.LIUREN
                }
            }
        }
    }

    /**
     * Adding a 101st entry drops the oldest one, and each addition writes the whole list back to
     * preferences.
     */
    private fun addHistory(entry: HistoryEntry) {
        history.add(0, entry)
        if (history.size > 100) history.removeAt(history.lastIndex)
        saveHistory()
    }

    private fun loadHistory() {
        runCatching {
            // runCatching swallows malformed JSON or a bad element. Any entries added before the
            // failure stay in the list.
            val array = JSONArray(historyPreferences.getString(historyKey, "[]") ?: "[]")
            for (index in 0 until array.length()) {
                history.add(historyFromJson(array.getJSONObject(index)))
            }
        }
    }

    private fun saveHistory() {
        val array = JSONArray()
        history.forEach { array.put(historyToJson(it)) }
        // apply() writes the change in the background and does not report failure.
        historyPreferences.edit().putString(historyKey, array.toString()).apply()
    }
}

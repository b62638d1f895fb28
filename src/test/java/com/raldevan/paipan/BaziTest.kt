/*
 * Robolectric UI tests drive MainActivity on a fixed 400×800 dp screen and use computeBazi, called
 * directly with the same inputs, as the expected chart. Every screen check reads from texts, a
 * walk of the whole semantics tree. The tests cast a chart from the form and find it in history,
 * search times by four pillars and open a result, and check a known noon chart and a western
 * city's correction.
 */
package com.raldevan.paipan

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Casting a chart from the form, and finding a birth time from its four pillars. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class BaziTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The walk is depth first with a node's own texts before its children's, which is the order
     * pillarsShown relies on; a pillar drawn as "戊\n午" passes its filter (length 3, newline at
     * index 1) and becomes "戊午".
     */
    private fun texts(node: SemanticsNode = compose.onRoot().fetchSemanticsNode()): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    // The four big pillars come first among the stacked stem/branch texts.
    private fun pillarsShown() = texts().filter { it.length == 3 && it[1] == '\n' }.take(4).map { it.replace("\n", "") }

    private fun click(text: String, scroll: Boolean = false) {
        // Scrolling first is needed only for buttons below the fold; waitForIdle lets navigation
        // and recomposition finish before the next lookup.
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    @Test fun castShowsTheChartOfThePickedTime() {
        click("八字")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("张三")
        click("出生时间")
        // The first minus button lowers the year by one from the current year, as the assertion
        // below checks.
        compose.onAllNodesWithText("－")[0].performClick()
        compose.onNodeWithText("确定").performClick()
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // The time is read back from the screen, so its hour and minute are whatever the picker
        // started with.
        val time = LocalDateTime.parse(texts().first { Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").matches(it) }, format)
        assertEquals(LocalDateTime.now().year - 1, time.year)
        click("排盘", true)
        // The shown chart matches only while the form's defaults are ziShi on and daylight saving
        // off.
        val chart = computeBazi(context, time, "张三", "男", ziShi = true, dst = false)
        assertEquals(chart.pillars, pillarsShown())
        listOf("张三", chart.lunarDate, chart.qiyun, chart.qiongTong, "出生时间：${time.format(format)}").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        pressBack()
        click("历史", true)
        // The history row joins the typed name, the default gender and the formatted time.
        compose.onNodeWithText("张三 男 ${time.format(format)}").assertExists()
    }

    @Test fun reverseListsTheTimeAndOpensItsChart() {
        click("八字")
        click("反推", true)
        click("查询")
        compose.onNodeWithText("请完整输入四柱").assertExists()
        "己卯丙子戊午戊午".forEach { compose.onAllNodesWithText("$it").onLast().performClick() }
        click("查询")
        // The search runs in the background, so the test waits up to 10 s until no indeterminate
        // progress indicator is left.
        compose.waitUntil(10_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Result rows are lazy, so the row has to be scrolled into composition before it can be
        // found and clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("2000-01-01 11:00"))
        click("2000-01-01 11:00")
        compose.onNodeWithText("未命名").assertExists()
        // The 午 hour spans 11:00 to 12:59, so this 11:00 result and the noon in the next test give
        // the same four pillars.
        assertEquals(listOf("己卯", "丙子", "戊午", "戊午"), pillarsShown())
        pressBack()
        compose.onNodeWithText("查询").assertExists()
    }

    @Test fun knownDateAndSolarTimeCorrection() {
        val noon = LocalDateTime.of(2000, 1, 1, 12, 0)
        val chart = computeBazi(context, noon, "", "男", ziShi = true, dst = false)
        assertEquals(listOf("己卯", "丙子", "戊午", "戊午"), chart.pillars)
        assertEquals(null, chart.correctedDate)
        // 乌鲁木齐 (87.62°E) runs 129 minutes behind 120°E: 09:51 is a 巳 hour.
        val west = computeBazi(context, noon, "", "男", "乌鲁木齐", ziShi = true, dst = false)
        assertEquals(LocalDateTime.of(2000, 1, 1, 9, 51), west.correctedDate)
        // A 戊 day starts its hours at 壬子, so 巳, the sixth hour, takes 丁, while noon's 午 takes 戊.
        assertEquals("丁巳", west.pillars[3])
    }
}

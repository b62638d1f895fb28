/*
 * Robolectric UI tests that drive MainActivity on a 360×800 dp screen under a
 * StandardTestDispatcher. They locate nodes by their visible text, and the helpers wait for idle
 * after each click. They cover split panes keeping separate inputs and swapping by drag, history
 * pages and back navigation, history order across an activity restart, the picker's lunar and
 * Gregorian steps, and history JSON defaults.
 */
package com.raldevan.paipan

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDateTime
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The shell: tabs, split view and drag, back, the 我 page, the history and the time picker. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class AppTest {
    /**
     * The StandardTestDispatcher is passed so that compose coroutines run under the test's
     * control.
     */
    @OptIn(ExperimentalTestApi::class) @get:Rule val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * index picks among nodes with the same text, such as a tab and a pane title.
     */
    private fun click(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performClick()
        compose.waitForIdle()
    }

    /**
     * Asserts exactly count nodes show the text.
     */
    private fun shows(text: String, count: Int = 1) = compose.onAllNodesWithText(text).assertCountEquals(count)

    @Test fun splitPanesKeepTheirOwnInputsAndSwapByDrag() {
        click("八字")
        click("分屏")
        click("八字", 1)
        // Two birth-time labels show that each pane has its own 八字 form.
        shows("出生时间", 2)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("甲")
        // Typing into the first field hides its placeholder, so exactly one placeholder remaining
        // shows the other pane's input is untouched.
        shows("请输入姓名")
        click("首页")
        click("分屏")
        click("六爻")
        // Waits up to 30 seconds for the other pane's content containing "宜：" to load.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("宜：", substring = true).fetchSemanticsNodes().isNotEmpty() }
        fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
        assert(top("起课事由") > top("宜："))
        // A long downward drag on the first handle swaps the panes, which flips the vertical order
        // checked next.
        compose.onAllNodesWithText("⠿ 拖动换位")[0].performTouchInput { swipeDown(centerY, centerY + 3000f) }
        compose.waitForIdle()
        assert(top("起课事由") < top("宜："))
        shows("六爻", 2)
    }

    @Test fun meOpensEachHistoryAndBackReturns() {
        click("我")
        click("六爻历史")
        shows("暂无记录")
        click("大六壬")
        shows("暂无记录")
        // Back from a history list returns to the 我 page.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        shows("八字历史")
    }

    @Test fun historyListsCastsNewestFirstAcrossRestartsAndReplays() {
        click("大六壬", 0)
        click("排盘")
        click("返回起课")
        click("后一天")
        click("排盘")
        click("我")
        click("大六壬历史")
        // Recreating the activity shows that history survives a restart.
        compose.activityRule.scenario.recreate()
        click("我")
        click("大六壬历史")
        val today = LocalDateTime.now().toLocalDate()
        val rows = compose.onAllNodesWithText(today.toString()).fetchSemanticsNodes()
        val tomorrow = compose.onAllNodesWithText(today.plusDays(1).toString()).fetchSemanticsNodes()
        assertEquals(1, rows.size)
        assertEquals(1, tomorrow.size)
        // The next day's cast sits above today's, so the newest entry comes first.
        assert(tomorrow[0].boundsInRoot.top < rows[0].boundsInRoot.top)
        compose.onNodeWithText(today.plusDays(1).toString()).performClick()
        compose.waitForIdle()
        // Tapping an entry replays it into the detail view with its back button.
        shows("返回起课")
    }

    @Test fun pickerChoosesALunarLeapMonthAndAGregorianDay() {
        click("大六壬", 0)
        click("${LocalDateTime.now().year}")
        click("农历")
        // In lunar mode, "－" index 0 steps the year and "＋" index 1 steps the month. Month steps
        // reset the day to 1, so confirming gives the first day of 闰6月, expected as 2025, 7月, 25日.
        compose.onAllNodesWithText("－")[0].performClick()
        repeat(6) { compose.onAllNodesWithText("＋")[1].performClick() }
        compose.waitForIdle()
        shows("闰6月")
        click("确定")
        shows("2025")
        shows("7月")
        shows("25日")
        click("2025")
        // In Gregorian mode "＋" index 2 steps the day.
        compose.onAllNodesWithText("＋")[2].performClick()
        click("确定")
        shows("26日")
        click("7月")
        compose.onAllNodesWithText("＋")[2].performClick()
        // Cancel discards the day step, so the date stays on the 26th.
        click("取消")
        shows("26日")
    }

    @Test fun historyJsonFillsMissingKeysWithDefaults() {
        val entry = HistoryEntry(7, HistoryType.LIUYAO, "2025-01-02 03:04", subject = "问", liuyaoLines = listOf(1, 0, 3, 2, 0, 1), liuyaoMethod = 2)
        assertEquals(entry, historyFromJson(JSONObject(historyToJson(entry).toString())))
        // Passes only when historyFromJson's fallbacks equal HistoryEntry's own defaults for every
        // field.
        assertEquals(HistoryEntry(0, HistoryType.BAZI, ""), historyFromJson(JSONObject("""{"type":"BAZI"}""")))
        val fallback = LocalDateTime.of(2000, 1, 1, 0, 0)
        assertEquals(fallback, parseDate("bad", fallback))
        assertEquals(LocalDateTime.of(2024, 2, 4, 16, 27), parseDate("2024-02-04T16:27", fallback))
    }
}

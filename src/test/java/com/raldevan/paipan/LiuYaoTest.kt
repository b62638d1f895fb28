/*
 * A UI test casts six-line charts by coins, by time and at random, then checks the result screen
 * and the history list; a plain test checks the arithmetic of timeLines. castAndBack waits up to
 * 10 s for the 本卦 label, asserts the given texts and goes back. method switches from the current
 * casting method to another and types a subject.
 */
package com.raldevan.paipan

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiuYaoTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, scroll: Boolean = true) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    private fun castAndBack(vararg shown: String) {
        click("起卦")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("本卦").fetchSemanticsNodes().isNotEmpty() }
        shown.forEach { compose.onNodeWithText(it).assertExists() }
        // Back is sent through the activity's dispatcher on the UI thread, where it has to run.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun method(from: String, to: String, subject: String) {
        click(from)
        click(to)
        compose.onNode(hasSetTextAction()).performTextReplacement(subject)
    }

    @Test fun castsByCoinsTimeAndRandomIntoHistory() {
        click("六爻", false)
        click("上爻")
        click("老阳 ○")
        click("初爻")
        // Old yang at the top and bottom over four young yin gives 山雷颐; with both lines moving,
        // the changed chart is all yin, 坤为地.
        compose.onAllNodesWithText("老阳 ○").onLast().performScrollTo().performClick()
        // 山雷颐 (巽宫游魂) lacks 官鬼 and 子孙: 巽为风 gives 官鬼酉金 at line 3 and 子孙巳火 at line 5.
        // Its changed 坤为地 takes 六亲 from the 巽 palace, so 酉金 is 官鬼 there.
        castAndBack("山雷颐", "巽宫 · 游魂", "伏 官鬼酉金", "伏 子孙巳火", "坤为地", "官鬼酉金", "初九：舍尔灵龟，观我朵颐，凶。（动）")
        assertEquals(2, compose.onAllNodesWithText("老阳 ○").fetchSemanticsNodes().size)
        click("重置")
        // Reset returns all six lines to 少阴, the default the first cast relied on for its middle
        // four lines.
        assertEquals(6, compose.onAllNodesWithText("少阴").fetchSemanticsNodes().size)
        method("手动摇卦", "时间起卦", "问时")
        castAndBack("事由：问时")
        method("时间起卦", "随机起卦", "问随")
        castAndBack("事由：问随")
        click("我", false)
        click("六爻历史", false)
        compose.onNodeWithText("山雷颐").assertExists()
        compose.onNode(hasText("问时", substring = true)).assertExists()
        compose.onNode(hasText("问随", substring = true)).assertExists()
    }

    /**
     * In the first case the upper trigram is (5+12+17)%8 = 2, 兑; with 申 = 9 the lower is 43%8 = 3,
     * 离, and the moving line is 43%6 = 1. Values run bottom to top: 1 is yang, 0 yin, 3 moving
     * yang and 2 moving yin.
     */
    @Test fun timeCastRule() {
        // 观梅: 辰年十二月十七日申时 → 泽火革, 初爻 moving.
        assertEquals(listOf(3, 0, 1, 1, 1, 0), timeLines(5, 12, 17, 15))
        // Remainder 0 means 坤 (8) and line 6; 23:00 is already 子时.
        assertEquals(listOf(1, 0, 0, 0, 0, 2), timeLines(1, 1, 6, 6))
        assertEquals(timeLines(1, 1, 6, 0), timeLines(1, 1, 6, 23))
    }
}

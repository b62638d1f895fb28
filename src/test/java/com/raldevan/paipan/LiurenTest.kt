/*
 * A UI test steps the 大六壬 day picker, casts charts and reopens them from history, checking each
 * against LiurenRepository.calculate; a second test checks calculate against worked cases.
 * repository builds a new repository from the running activity on each use, so it can only be
 * called while the rule's activity exists.
 */
package com.raldevan.paipan

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiurenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val repository get() = LiurenRepository(compose.activity)

    private fun click(text: String, scroll: Boolean = true) {
        // The last match is clicked, so a text shown on more than one node still resolves.
        compose.onAllNodesWithText(text).onLast().let { if (scroll) it.performScrollTo() else it }.performClick()
        compose.waitForIdle()
    }

    /**
     * The row text must match the screen exactly, including the two spaces between parts.
     */
    private fun line(t: LiurenTransmission, name: String) = "$name  ${t.kinship}  ${t.ganzhi}  ${t.general}"

    /** The detail of that date is on screen: its key, bureau, course type and three transmissions. */
    private fun assertChart(date: LocalDate) {
        val d = repository.calculate(date)
        // The key pairs the day's ganzhi with the month, and the bureau number is the month, as in
        // 甲子_5 for a 甲子 day in May.
        compose.onNodeWithText("${d.key} · 第${date.monthValue}局").assertExists()
        compose.onNodeWithText(d.courseType).assertExists()
        d.transmissions.zip(listOf("初传", "中传", "末传")).forEach { compose.onNodeWithText(line(it.first, it.second)).assertExists() }
    }

    @Test fun castsTheChosenDayStepsDaysAndKeepsHistory() {
        val today = LocalDate.now()
        click("大六壬", false)
        click("日辰起课")
        compose.onNodeWithText(repository.calculate(today).dayGanzhi).assertExists()
        click("时间起课")
        click("前一天")
        click("排盘")
        assertChart(today.minusDays(1))
        click("返回起课")
        click("后一天")
        click("后一天")
        click("排盘")
        // The picked day survives going back: yesterday plus two steps forward is tomorrow.
        assertChart(today.plusDays(1))
        compose.onAllNodesWithText("${repository.calculate(today.minusDays(1)).key} · 第${today.minusDays(1).monthValue}局").assertCountEquals(0)
        click("我", false)
        click("大六壬历史", false)
        compose.onNodeWithText(today.plusDays(1).toString()).assertExists()
        click(today.minusDays(1).toString())
        assertChart(today.minusDays(1))
    }

    /** Textbook cases: 甲子 day 伏吟 (寅 巳 申), 甲子 day bureau 5, a single 上克下 giving 元首 (辰 申 子), and 乙亥 day in the 甲戌 xun, whose 丁 is 丁丑. */
    @Test fun generatedLessonsFollowTheRules() {
        val fuyin = repository.calculate(LocalDate.of(2024, 1, 1))
        assertEquals("甲子_1", fuyin.key)
        assertEquals("伏吟课", fuyin.courseType)
        // In 伏吟 each branch sits over itself, so the upper row repeats 寅 (where 甲 lodges) and 子.
        // Seen from 甲 wood, 寅 is 兄弟, 巳 fire 子孙 and 申 metal 官鬼.
        assertEquals(listOf("寅", "寅", "子", "子"), fuyin.courseUpper)
        assertEquals(
            listOf(LiurenTransmission("兄弟", "丙寅", "螣蛇"), LiurenTransmission("子孙", "己巳", "勾陈"), LiurenTransmission("官鬼", "壬申", "白虎")),
            fuyin.transmissions
        )
        val yuanshou = repository.calculate(LocalDate.of(2023, 5, 6))
        assertEquals("甲子_5", yuanshou.key)
        assertEquals("元首课", yuanshou.courseType)
        assertEquals(listOf("辰", "巳", "午", "未", "申", "酉", "戌", "亥", "子", "丑", "寅", "卯"), yuanshou.heavenlyPlate)
        assertEquals(listOf("寅", "午", "子", "辰"), yuanshou.courseLower)
        // Every upper branch is four after its lower; only 辰 earth over 子 water is upper
        // over-coming lower, so the transmissions run 辰, then its upper 申, then 申's upper 子.
        assertEquals(listOf("午", "戌", "辰", "申"), yuanshou.courseUpper)
        assertEquals(listOf("戊辰", "壬申", "甲子"), yuanshou.transmissions.map { it.ganzhi })
        assertEquals(listOf("妻财", "官鬼", "父母"), yuanshou.transmissions.map { it.kinship })
        // This day is eleven after the 甲子 day above; counting 甲戌, 乙亥, 丙子, 丁丑 puts 丁 on 丑.
        assertEquals("旬丁" to "丑", repository.calculate(LocalDate.of(2023, 5, 17)).shenSha.single { it.first == "旬丁" })
    }
}

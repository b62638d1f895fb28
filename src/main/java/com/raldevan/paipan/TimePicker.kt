/*
 * A date-and-time dialog shared by the 八字, 六爻 and 大六壬 inputs. All its state lives in AppState.
 * timePickerTarget names where confirm writes and is cleared on every close. timePickerDate holds
 * the working Gregorian value, and the lunar fields hold indexes into SolarTermDatabase's year and
 * month lists plus a day number. Switching from 公历 to 农历 converts the date into those indexes.
 * Confirming in lunar mode converts back through solarDate and keeps the hour and minute.
 */
package com.raldevan.paipan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime

/**
 * Seeds the picker with the current liuren date in Gregorian mode and aims the result at
 * liurenDate.
 */
internal fun openLiurenPicker(state: AppState) {
    state.timePickerDate = state.liurenDate
    state.timePickerCalendar = 0
    state.timePickerTarget = TimePickerTarget.LIUREN
}

/** The shared picker: Gregorian or lunar date plus hour and minute, written to its target's pane on confirm. */
@Composable
internal fun TimePickerDialog(state: AppState) {
    val context = LocalContext.current
    val database = remember { SolarTermDatabase(context) }
    // Without a range from the database, years 1000 to 2100 are accepted.
    val range = remember { database.dataYearRange() ?: 1000..2100 }
    val years = remember { database.lunarYears() }
    val date = state.timePickerDate
    // getOrNull turns an out-of-range index into no year instead of throwing.
    val lunarYear = years.getOrNull(state.lunarYearIndex)
    val nextYear = years.getOrNull(state.lunarYearIndex + 1)
    // Recomputed only when the lunar year changes, and empty when there is no year.
    val months = remember(lunarYear) { lunarYear?.let { database.lunarMonths(it, nextYear) }.orEmpty() }
    val month = months.getOrNull(state.lunarMonthIndex)
    // Falls back to 30 days while no year or month is selected.
    val days = remember(lunarYear, month) { if (lunarYear != null && month != null) database.lunarDays(lunarYear, month, nextYear) else 30 }
    // A step that would leave the year range is ignored, so the date stays as it was.
    fun setDate(value: LocalDateTime) {
        if (value.year in range) state.timePickerDate = value
    }
    fun setLunar(yearIndex: Int, monthIndex: Int, day: Int) {
        // Only the year index is clamped here, so callers clamp the month index and day
        // themselves.
        state.lunarYearIndex = yearIndex.coerceIn(0, (years.size - 1).coerceAtLeast(0))
        state.lunarMonthIndex = monthIndex
        state.lunarDay = day
    }
    AlertDialog(
        onDismissRequest = { state.timePickerTarget = null },
        title = { Text(state.timePickerTarget?.title.orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth()) {
                    listOf("公历", "农历").forEachIndexed { index, label ->
                        TextButton(
                            onClick = {
                                if (index == 1 && state.timePickerCalendar == 0) {
                                    // Conversion happens only when moving from Gregorian to lunar.
                                    // The month is found by number and leap flag, and index 0 is
                                    // used if none matches. A date the database cannot place keeps
                                    // the old lunar fields.
                                    database.lunarSelection(date.toLocalDate())?.let { selection ->
                                        val list = database.lunarMonths(years[selection.yearIndex], years.getOrNull(selection.yearIndex + 1))
                                        setLunar(selection.yearIndex, list.indexOfFirst { it.month == selection.month && it.isLeap == selection.isLeap }.coerceAtLeast(0), selection.day)
                                    }
                                }
                                state.timePickerCalendar = index
                            },
                            modifier = Modifier.weight(1f).background(if (state.timePickerCalendar == index) Color(0xFFEBE1C8) else Color.Transparent)
                        ) { Text(label, color = Ink) }
                    }
                }
                if (state.timePickerCalendar == 0) {
                    // java.time clamps month-end days, so 31 January plus one month becomes the
                    // last day of February.
                    Stepper("年", "${date.year}") { setDate(date.plusYears(it.toLong())) }
                    Stepper("月", "${date.monthValue}") { setDate(date.plusMonths(it.toLong())) }
                    Stepper("日", "${date.dayOfMonth}") { setDate(date.plusDays(it.toLong())) }
                } else {
                    // Changing the year resets the month to the first in the list and the day to
                    // 1.
                    Stepper("年", lunarYear?.label.orEmpty()) { setLunar(state.lunarYearIndex + it, 0, 1) }
                    // The month index is clamped to the list and the day is reset to 1.
                    Stepper("月", month?.label.orEmpty()) { setLunar(state.lunarYearIndex, (state.lunarMonthIndex + it).coerceIn(0, (months.size - 1).coerceAtLeast(0)), 1) }
                    // The day is clamped to the month's length both when stored and when shown.
                    Stepper("日", lunarDayName(state.lunarDay.coerceIn(1, days))) { state.lunarDay = (state.lunarDay + it).coerceIn(1, days) }
                }
                // floorMod wraps within the day without changing the date: hour 0 stepped down
                // gives 23 on the same day.
                Stepper("时", "${date.hour}") { state.timePickerDate = date.withHour(Math.floorMod(date.hour + it, 24)) }
                Stepper("分", "${date.minute}") { state.timePickerDate = date.withMinute(Math.floorMod(date.minute + it, 60)) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val chosen = if (state.timePickerCalendar == 0) date else {
                    // A missing year or month, or a date solarDate cannot convert, leaves chosen
                    // null. Nothing is then written, but the dialog still closes.
                    if (lunarYear == null || month == null) null
                    else database.solarDate(lunarYear, month, state.lunarDay.coerceIn(1, days))?.atTime(date.hour, date.minute)
                }
                if (chosen != null) when (state.timePickerTarget) {
                    // The secondary flags decide which pane's draft receives the date.
                    TimePickerTarget.BAZI -> if (state.baziTimePickerSecondary) state.secondaryBaziDraft.date = chosen else state.baziDate = chosen
                    TimePickerTarget.LIUYAO -> if (state.liuYaoTimePickerSecondary) state.secondaryLiuYaoDraft.date = chosen else state.liuYaoDraft.date = chosen
                    TimePickerTarget.LIUREN -> state.liurenDate = chosen
                    null -> Unit
                }
                state.timePickerTarget = null
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = { state.timePickerTarget = null }) { Text("取消") } }
    )
}

@Composable
private fun Stepper(label: String, value: String, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(28.dp), color = InkSoft)
        TextButton(onClick = { onStep(-1) }) { Text("－", color = Ink) }
        Text(value, Modifier.weight(1f).padding(horizontal = 4.dp), color = Ink, fontSize = 17.sp, textAlign = TextAlign.Center)
        TextButton(onClick = { onStep(1) }) { Text("＋", color = Ink) }
    }
}

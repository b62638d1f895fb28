/*
 * Draws the Liu Ren setup card, a block of Compose content that reads and writes the shared
 * AppState directly. A segmented selector stores the chosen mode index in liurenMode, and that
 * index decides which date or hour inputs appear below it. The date inputs open the picker through
 * openLiurenPicker, and the day-shift buttons change liurenDate. The cast button passes the date
 * part of liurenDate to a new LiurenRepository, stores the result in state.liuren, records it and
 * raises the liuRenDetail flag.
 */
package com.raldevan.paipan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime

/**
 * The context is used only to build a LiurenRepository when the cast button is pressed. Each entry
 * in modes becomes one selector segment, and its list index is the value written to liurenMode.
 * With four titles, tapping the third one stores 2. The when block below gives indices 0, 1 and 2
 * their own layouts and shows plain text for every other index.
 */
internal class LiuRenCardContent(
    private val state: AppState,
    private val context: Context,
    private val modes: List<String>
) {
    /**
     * This is an extension on ColumnScope, so its children go straight into the caller's Column
     * and stack vertically instead of being wrapped in a Column of their own.
     */
    @Composable
    fun ColumnScope.LiuRenCard() {
                    Text(
                        "起课设定",
                        color = Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(7.dp))
                    ) {
                        // Each segment has weight 1f, so all segments share the row width equally.
                        // A segment counts as selected only when state.liurenMode equals its
                        // index. The selected segment gets an Ink background with white bold text,
                        // and the others get a beige background with grey normal text. Tapping a
                        // segment only writes the index.
                        modes.forEachIndexed { index, title ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxSize()
                                    .background(if (state.liurenMode == index) Ink else Color(0xFFEBE1C8))
                                    .clickable { state.liurenMode = index },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    title,
                                    color = if (state.liurenMode == index) Color.White else Color(0xFF706657),
                                    fontSize = 12.sp,
                                    fontWeight = if (state.liurenMode == index) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Modes 0 and 1 share the year, month and day row. Mode 0 then adds an hour
                    // row from liurenDate, and mode 1 adds a random hour button. Mode 2 shows a
                    // day button and an hour button, and any other index shows only hint text.
                    when (state.liurenMode) {
                        0, 1 -> {
                            Text("年  月  日", color = Color(0xFF706657), fontSize = 13.sp)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 7.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // All three buttons open the same picker, so there is no separate
                                // per-field editor. The labels come from liurenDate: a monthValue
                                // of 3 becomes "3月", and a dayOfMonth of 5 becomes "5日".
                                listOf(
                                    state.liurenDate.year.toString(),
                                    "${state.liurenDate.monthValue}月",
                                    "${state.liurenDate.dayOfMonth}日"
                                ).forEach { value ->
                                    OutlinedButton(
                                        onClick = { openLiurenPicker(state) },
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(52.dp),
                                        shape = RoundedCornerShape(7.dp)
                                    ) { Text(value) }
                                }
                            }
                            // The hour shown is liurenDate.hour, a 0 to 23 value, so 14 appears as
                            // "14时". Tapping anywhere in the row opens the same picker as the date
                            // buttons.
                            if (state.liurenMode == 0) {
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { openLiurenPicker(state) },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("时间", color = Color(0xFF706657), fontSize = 13.sp)
                                    Text("${state.liurenDate.hour}时", color = Ink, modifier = Modifier.weight(1f).padding(start = 12.dp))
                                    Text("⌄", color = Ink, fontSize = 18.sp)
                                }
                            } else {
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Each tap replaces liurenHour with a uniformly random choice
                                    // from four fixed labels, and the button shows whatever value
                                    // is currently stored. The value never changes liurenDate.
                                    Button(
                                        onClick = { state.liurenHour = listOf("子", "午", "酉", "卯").random() },
                                        modifier = Modifier.width(128.dp).height(52.dp),
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF615BA6))
                                    ) { Text(state.liurenHour, fontWeight = FontWeight.Bold) }
                                    Text("—", color = Red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                    Text("月将依今日节气推算", color = Color(0xFFA5A5A5), fontSize = 13.sp)
                                }
                            }
                        }
                        2 -> {
                            // Both buttons have weight 1f and split the row around the dash. The
                            // hour button re-rolls liurenHour the same way as in mode 1.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Button(
                                    onClick = {},
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(52.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF615BA6))
                                ) { Text(state.liurenDay, fontWeight = FontWeight.Bold) }
                                Text("—", color = Red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Button(
                                    onClick = { state.liurenHour = listOf("子", "午", "酉", "卯").random() },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(52.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF615BA6))
                                ) { Text(state.liurenHour, fontWeight = FontWeight.Bold) }
                            }
                        }
                        else -> {
                            Text("年       月       日       时", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("天干 / 地支 / 月将可在此输入", color = Color(0xFF706657), fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("本命", color = Color(0xFF706657), fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // The calculation gets only liurenDate.toLocalDate(), so the hour, liurenHour,
                    // liurenDay and the selected mode do not change its input. A new repository is
                    // built on every tap. state.liuren is assigned first, and only then is
                    // recordLiuRen called and liuRenDetail set to true.
                    Button(
                        onClick = {
                            state.liuren = LiurenRepository(context).calculate(state.liurenDate.toLocalDate())
                            state.recordLiuRen()
                            state.liuRenDetail = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(7.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Ink)
                    ) { Text("排盘", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // This resets liurenDate to the current date and time, which also updates
                        // the hour shown in mode 0.
                        OutlinedButton(
                            onClick = { state.liurenDate = LocalDateTime.now() },
                            modifier = Modifier.weight(1f)
                        ) { Text("现在") }
                        // minusDays keeps the time of day and rolls over month and year
                        // boundaries. For example, the 1st of a month steps back to the last day
                        // of the previous month.
                        OutlinedButton(
                            onClick = { state.liurenDate = state.liurenDate.minusDays(1) },
                            modifier = Modifier.weight(1f)
                        ) { Text("前一天") }
                        // plusDays also keeps the time of day and rolls forward across month and
                        // year ends, for example from the last day of a year to the 1st of
                        // January.
                        OutlinedButton(
                            onClick = { state.liurenDate = state.liurenDate.plusDays(1) },
                            modifier = Modifier.weight(1f)
                        ) { Text("后一天") }
                    }
    }

}

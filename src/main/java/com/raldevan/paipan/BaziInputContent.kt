/*
 * Renders an editable birth-data form with fields for name, birth time, gender and birthplace,
 * plus city suggestions and a locate button. Every edit goes to `draft` when it is non-null and
 * otherwise to the matching fields of the shared `state`, so the same form can fill either a
 * separate draft or the app-wide inputs. Tapping the birth-time row does not change the time
 * itself; it loads the picker fields on `state` and sets its target so a picker can open. The
 * caller works out `birthTimeText`, `cityMatches` and `locationValue`, and this code only reads
 * them.
 */
package com.raldevan.paipan

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal class BaziInputContent(
    private val state: AppState,
    private val dateValue: LocalDateTime,
    private val secondaryPane: Boolean,
    private val draft: BaziDraft?,
    private val birthTimeText: String?,
    private val birthTimeScale: Float,
    private val cityMatches: List<CityOption>,
    private val locationValue: String,
    private val context: Context,
    private val cities: List<CityOption>,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            InputLabel("姓名", modifier = Modifier.width(42.dp))
            // Uses the draft's name when `draft?.name` gives a value and otherwise falls back to
            // `state.baziName`; the change handler below picks the same owner.
            val nameValue = draft?.name ?: state.baziName
            CompactInputField(
                value = nameValue,
                onValueChange = {
                    if (draft != null) draft.name = it else state.baziName = it
                },
                placeholder = "请输入姓名",
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // This whole 27dp row is the tap target for choosing the birth time, so the label and both
        // texts open the picker together.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(27.dp)
                .clickable {
                    // Loads the picker with the form's current date and records which pane asked
                    // for it. It also sets `timePickerCalendar` back to 0 on every open and sets
                    // the target to `BAZI` last.
                    state.timePickerDate = dateValue
                    state.baziTimePickerSecondary = secondaryPane
                    state.timePickerCalendar = 0
                    state.timePickerTarget = TimePickerTarget.BAZI
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            InputLabel("出生时间", modifier = Modifier.width(70.dp).padding(top = 5.dp))
            // `birthTimeText` must be non-null here or `!!` throws. The font size scales from a
            // 14.4sp base: a scale of 1.0 gives 14.4sp and 0.8 gives 11.52sp. Long text stays on
            // one line and ends in an ellipsis.
            Text(
                text = birthTimeText!!,
                modifier = Modifier.weight(1f).offset(x = (-10).dp, y = 5.dp),
                color = InkSoft,
                fontSize = (birthTimeScale * 14.4f).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The chevron is offset slightly right and down so it lines up with the birth-time
            // text, which has its own offset.
            Text(
                text = "〉",
                modifier = Modifier.offset(x = 5.dp, y = 6.dp),
                color = Color(0xFF9E958A),
                fontSize = 18.sp
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFFEBE1C8), RoundedCornerShape(10.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The selection is read once per call to `invoke` and compared against both options
            // below.
            val selectedGender = draft?.gender ?: state.baziGender
            // Each option gets weight 1f, so the two boxes split the row evenly. The selected one
            // gets the `Ink` background and white, bold, 22sp text; the other stays transparent
            // with 17sp normal text.
            listOf("男", "女").forEach { gender ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .background(
                            if (selectedGender == gender) Ink else Color.Transparent,
                            RoundedCornerShape(10.dp)
                        )
                        .clickable {
                            // Tapping an option stores its literal label string as the gender, in
                            // the draft when there is one and otherwise in `state`.
                            if (draft != null) draft.gender = gender else state.baziGender = gender
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = gender,
                        color = if (selectedGender == gender) Color.White else Ink,
                        fontSize = if (selectedGender == gender) 22.sp else 17.sp,
                        fontWeight = if (selectedGender == gender) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                InputLabel("出生地", modifier = Modifier.width(52.dp))
                // `locationValue` is passed in rather than read here, so whether typed text
                // appears depends on the caller rebuilding the form with the new value.
                CompactInputField(
                    value = locationValue,
                    onValueChange = {
                        if (draft != null) {
                            // Every keystroke also sets the focused flag to true, alongside the
                            // `onFocusChanged` handler below.
                            draft.location = it
                            draft.locationFocused = true
                        } else {
                            state.baziLocation = it
                            state.baziLocationFocused = true
                        }
                    },
                    placeholder = "省 / 市 / 区",
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged {
                            // Mirrors the field's focus into the same owner the text goes to, so
                            // losing focus sets the flag to false.
                            val focused = it.isFocused
                            if (draft != null) draft.locationFocused = focused else state.baziLocationFocused = focused
                        }
                )
                // The location lookup is handed to `baziLocate`, which receives the permission
                // launcher and the full city list; this file does no location work of its own.
                OutlinedButton(
                    onClick = {
                        baziLocate(
                            draft = draft,
                            state = state,
                            context = context,
                            locationPermissionLauncher = locationPermissionLauncher,
                            cities = cities
                        )
                    },
                    modifier = Modifier.size(50.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Red),
                    border = BorderStroke(1.dp, Color(0xFFD8C9A1))
                ) {
                    // The button's contents are drawn from `draft` and `state` by
                    // `LocateButtonContent`.
                    LocateButtonContent(draft = draft, state = state)
                }
            }
            // The suggestion list takes no space at all when `cityMatches` is empty.
            if (cityMatches.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PaperSoft)
                        .border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(4.dp)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    cityMatches.forEach { city ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Choosing a city is the only place in this file that sets a
                                    // longitude. It copies the city's name and longitude together
                                    // and clears the focused flag.
                                    if (draft != null) {
                                        draft.location = city.name
                                        draft.longitude = city.longitude
                                        draft.locationFocused = false
                                    } else {
                                        state.baziLocation = city.name
                                        state.baziLongitude = city.longitude
                                        state.baziLocationFocused = false
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(city.name, modifier = Modifier.weight(1f), color = Ink)
                            Text(city.pinyin, color = Color(0xFF8A8172), fontSize = 11.sp)
                        }
                    }
                }
            }
            // The local-time line appears only once a longitude is known. For example, a longitude
            // of 116.4 gives (116.4 − 120) × 4 = −14.4, which `toLong` cuts to −14, so the time
            // shown is 14 minutes earlier than `dateValue`.
            val longitudeValue = draft?.longitude ?: state.baziLongitude
            if (longitudeValue != null) {
                // Shift by 4 minutes per degree of longitude away from 120°E
                val trueTime = dateValue.plusMinutes(((longitudeValue - 120.0) * 4.0).toLong())
                Text(
                    text = "当地时间：${trueTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}",
                    color = Color(0xFF8A8172),
                    fontSize = 12.sp
                )
            }
            // Shows the location status message from the draft or, failing that, from `state`. An
            // empty message draws nothing.
            val message = draft?.locationMessage ?: state.locationMessage
            if (message.isNotEmpty()) {
                Text(message, color = Color(0xFF8A8172), fontSize = 12.sp)
            }
        }
        Divider(modifier = Modifier.padding(vertical = 6.dp), color = Color(0xFFD8C9A1))
        // A fixed note that the supported range is the years 1000 to 2100; nothing in this file
        // checks the chosen date against it.
        Text("支持范围：1000-2100 年（农历数据完整覆盖）", color = Color(0xFF8A8172), fontSize = 12.sp)
    }
}

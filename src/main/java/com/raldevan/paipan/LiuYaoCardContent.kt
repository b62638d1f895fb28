/*
 * Draws the input part of a LiuYao card from one mutable draft. Content shows an editable subject
 * field and a time row; tapping the time row copies the draft's date and this card's pane flag
 * into the shared AppState for the time picker. MethodCard shows a method dropdown, a button that
 * clears the six lines, and a body chosen by draft.method. All edits are written straight into
 * draft fields rather than returned to the caller.
 */
package com.raldevan.paipan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

/**
 * Renders the subject and time rows of a LiuYao card (Content) and its method card (MethodCard).
 * Both are ColumnScope extensions, so they must be called inside a Column. All font sizes are
 * multiplied by inputFontScale; for example, a scale of 1.25 turns 18 into 22.5sp.
 */
internal class LiuYaoCardContent(
    private val inputFontScale: Float,
    private val draft: LiuYaoDraft,
    private val state: AppState,
    private val secondaryPane: Boolean,
    private val methodNames: List<String>
) {
    /**
     * Draws the placeholder behind the text field. The Box stacks its children, so innerTextField
     * is drawn after the hint and on top of it. BasicTextField requires its decorationBox to call
     * innerTextField, which this does exactly once.
     */
    @Composable
    private fun LiuYaoSubjectDecoration(
        draft: LiuYaoDraft,
        inputFontScale: Float,
        innerTextField: @Composable () -> Unit
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint shows only while the subject is empty and disappears once one character is
            // typed.
            if (draft.subject.isEmpty()) {
                Text("可不填写", color = InkSoft.copy(alpha = 0.62f), fontSize = (16 * inputFontScale).sp)
            }
            innerTextField()
        }
    }

    /**
     * Draws the subject row, a divider, and the tappable time row, in that order.
     */
    @Composable
    fun ColumnScope.Content() {
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("起课事由：", color = Color(0xFF6B6354), fontSize = (18 * inputFontScale).sp)
                        // Each keystroke is stored in draft.subject and the field reads back from
                        // it. singleLine keeps the text on one line inside the fixed 48dp height.
                        BasicTextField(
                            value = draft.subject,
                            onValueChange = { draft.subject = it },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .background(PaperSoft, RoundedCornerShape(4.dp))
                                .border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(4.dp)),
                            textStyle = TextStyle(color = Ink, fontSize = (18 * inputFontScale).sp),
                            singleLine = true,
                            decorationBox = { innerTextField ->
                                LiuYaoSubjectDecoration(
                                    draft = draft,
                                    inputFontScale = inputFontScale,
                                    innerTextField = innerTextField
                                )
                            }
                        )
                    }
                    Divider(color = Color(0xFFD8C9A1))
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("起课时间：", color = Color(0xFF6B6354), fontSize = (18 * inputFontScale).sp)
                        Row(
                            Modifier
                                .weight(1f)
                                .height(45.dp)
                                .clickable {
                                    // The date, the pane flag and the calendar index are all set
                                    // before timePickerTarget. Any code reacting to the target
                                    // therefore finds them already in place. The calendar index is
                                    // reset to 0 on every open.
                                    state.timePickerDate = draft.date
                                    state.liuYaoTimePickerSecondary = secondaryPane
                                    state.timePickerCalendar = 0
                                    state.timePickerTarget = TimePickerTarget.LIUYAO
                                }
                                .background(Paper, RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(6.dp))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the draft time on a 24-hour clock to the minute; seconds are
                            // not shown.
                            Text(
                                draft.date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                                color = Ink,
                                fontSize = (18 * inputFontScale).sp
                            )
                            // The weighted spacer takes the leftover width, which pushes the arrow
                            // to the right edge of the row.
                            Spacer(Modifier.weight(1f))
                            Text("›", color = Gold, fontSize = (24 * inputFontScale).sp, fontWeight = FontWeight.Bold)
                        }
                    }
    }

    /**
     * Draws the method selector row, then a body that depends on the selected method.
     */
    @Composable
    fun ColumnScope.MethodCard() {
                       Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Multiplying the TextUnit by the Float gives the same size as (21 *
                    // inputFontScale).sp.
                    Text("起卦方式", color = Color(0xFF6B6354), fontSize = 21.sp * inputFontScale)
                    Box(
                        modifier = Modifier
                            .padding(start = 20.dp)
                            .offset(x = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The open flag lives only in composition and is not saved in the draft.
                        // It starts closed again whenever this Box leaves and re-enters
                        // composition.
                        var menuOpen by remember { mutableStateOf(false) }
                        Button(
                            onClick = { menuOpen = true },
                            modifier = Modifier.width(130.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF1976D2)
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) { MethodButtonText(methodNames, draft, inputFontScale) }
                        // Tapping outside the menu or pressing back calls onDismissRequest, which
                        // closes the menu.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // The trailing lambda is called by the item handler to close the menu
                            // after a choice.
                            DropdownMenuItems(methodNames, draft, inputFontScale) { menuOpen = false }
                        }
                    }
                    // Fills the space between the dropdown and the reset button, so the reset
                    // button sits at the far end.
                    Spacer(Modifier.weight(1f))
                    // remember(draft) keeps one onClick lambda across recompositions and makes a
                    // new one only when a different draft is passed. Resetting replaces
                    // draft.lines with a fresh list of six zeros.
                    TextButton(onClick = remember(draft) { { draft.lines = List(6) { 0 } } }) { ResetButtonLabel(inputFontScale) }
                }
                // Method 0 shows the coin lines and 1 shows the time-based explanation. Any other
                // value, including negative ones, falls through to the random-method text.
                when (draft.method) {
                    0 -> CoinLines(draft)
                    // lineHeight is scaled by the same factor as the font size. For example, at
                    // scale 1 it is 31.5sp against 19.5sp text.
                    1 -> Text("时间卦：按农历年支序、农历月日和时辰支序计算上卦、下卦与动爻。", color = Color(0xFF6B6354), fontSize = 19.5.sp * inputFontScale, lineHeight = 31.5.sp * inputFontScale)
                    else -> Text("随机卦：按三枚铜钱概率模拟生成六爻。", color = Color(0xFF6B6354), fontSize = 21.sp * inputFontScale)
                }
    }
}

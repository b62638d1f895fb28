/*
 * Shared form pieces used by the input and result pages: a muted label, a compact single-line text
 * field with a placeholder, the bordered card modifier, and a titled card built on it.
 */
package com.raldevan.paipan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun InputLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = Color(0xFF706657), fontSize = 14.sp)
}

/** A single-line field on the form's light fill, showing the placeholder while empty. */
@Composable
internal fun CompactInputField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(38.dp).background(Color(0xFFEBE1C8), RoundedCornerShape(6.dp)),
        singleLine = true,
        textStyle = TextStyle(color = Ink, fontSize = 15.sp),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the value is empty, and the field's own text is
                // drawn after it in the same box.
                if (value.isEmpty()) Text(placeholder, color = Color(0xFF8A8172), fontSize = 15.sp)
                inner()
            }
        }
    )
}

/** The bordered paper card that the forms and result sections sit on. */
internal val cardModifier = Modifier.fillMaxWidth().padding(12.dp).background(PaperSoft, RoundedCornerShape(8.dp))
    .border(1.dp, Color(0xFFD8C9A1), RoundedCornerShape(8.dp)).padding(14.dp)

/** A titled card whose body is a Column. */
@Composable
internal fun InputCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        cardModifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

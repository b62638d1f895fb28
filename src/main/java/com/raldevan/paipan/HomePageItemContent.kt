/*
 * Renders one lazy-list item of the home page: a rounded card showing the Gregorian date, the
 * lunar date and two single-line lists read from the shared calendar state, followed by a fixed
 * gap. Every line reads homeData.value during composition, so replacing the state's value
 * recomposes the card. While the value or any nested part is null, each line falls back to
 * placeholder text.
 */
package com.raldevan.paipan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.HomePageItemContent(
    homeData: MutableState<SolarTermDatabase.HomeCalendarData?>
) {
    // The card fills the item width, and its centered children sit 6dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ink, RoundedCornerShape(4.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Drops the first five characters of the date string, so a value like 2024-03-15 shows
            // as 03-15.
            Text(
                text = homeData.value?.calendarDay?.gregorianDate?.drop(5) ?: "暂无",
                color = Gold,
                fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Copying to a local val lets the null check smart-cast day for the lunar fields
            // below.
            val day = homeData.value?.calendarDay
            if (day != null) {
                Text(
                    text = (if (day.isLeapMonth) "闰" else "") +
                            lunarMonthName(day.lunarMonth) +
                            lunarDayName(day.lunarDay),
                    color = Gold,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                // Shown whenever calendarDay is null, including before any data arrives.
                Text(
                    text = "万年历数据加载中",
                    color = Gold,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // At most the first five entries are shown; a null huangliDay or list gives the
        // placeholder.
        val yiText = "宜：" + (homeData.value?.huangliDay?.yi?.take(5)?.joinToString("·") ?: "暂无")
        val jiText = "忌：" + (homeData.value?.huangliDay?.ji?.take(5)?.joinToString("·") ?: "暂无")

        // 当文本过长时逐步缩小字号
        fun sizeForLength(len: Int): TextUnit {
            // Length includes the two-character prefix, so five two-character entries give 2 + 10
            // + 4 separators = 16, which selects 18.sp, while the placeholder line (length 4)
            // stays at 23.sp.
            return when {
                len > 28 -> 10.5.sp
                len > 20 -> 14.sp
                len > 14 -> 18.sp
                else -> 23.sp
            }
        }
        // With softWrap off and Clip overflow, text wider than the card is cut at the edge, not
        // wrapped.
        Text(
            text = yiText,
            modifier = Modifier.fillMaxWidth(),
            color = Gold,
            fontSize = sizeForLength(yiText.length),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
        Text(
            text = jiText,
            modifier = Modifier.fillMaxWidth(),
            color = Gold,
            fontSize = sizeForLength(jiText.length),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
    }
    // The spacer sits outside the card, so it spaces this item from the next one.
    Spacer(modifier = Modifier.height(18.dp))
}

/*
 * Draws the event-log card on the diagnostics screen: a header with a title and a clear button,
 * then the logged entries, then a caption when only some are shown. The list comes from a
 * MutableState shared with the caller, so writing to it here recomposes every reader. The receiver
 * is LazyItemScope, so it is meant to be called inside a lazy list item.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.diag.EventLog

@Composable
internal fun LazyItemScope.DiagnosticsLogItem(
    context: Context,
    logEntries: MutableState<List<EventLog.Entry>>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DiagCardBg)
            .padding(horizontal = 15.dp, vertical = 13.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.diag_section_log),
                color = DiagSectionTitle,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(
                onClick = {
                    EventLog.clear(context)
                    logEntries.value = EventLog.recent(context)
                },
            ) {
                Text(
                    stringResource(R.string.diag_clear),
                    fontSize = 12.sp,
                )
            }
        }
        // An empty list shows only a placeholder message, with no rows or dividers.
        if (logEntries.value.isEmpty()) {
            Text(
                stringResource(R.string.diag_log_empty),
                color = DiagCaption,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        } else {
            // Only the first 10 entries are listed; a caption notes the rest.
            val visible = logEntries.value.take(10)
            visible.forEachIndexed { idx, entry ->
                LogRow(entry)
                // Dividers go only between rows. With three visible entries, dividers follow index
                // 0 and 1 but not index 2.
                if (idx != visible.lastIndex) {
                    HorizontalDivider(color = DiagDivider)
                }
            }
            // With 25 entries, visible.size is 10, and the caption is formatted with 10 and 25.
            // With exactly 10 entries, the sizes are equal and no caption appears.
            if (logEntries.value.size > visible.size) {
                Text(
                    stringResource(
                        R.string.diag_log_truncated,
                        visible.size,
                        logEntries.value.size,
                    ),
                    color = DiagCaption,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

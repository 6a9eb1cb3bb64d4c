package com.galrinia.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.call.VoiceCall

/** A voice call in the conversation's timeline: its kind and, once it ended, how long it took. */
@Composable
fun VoiceCallHistoryRow(call: VoiceCall) {
    val unanswered = call.status == "missed" || call.status == "declined" || call.status == "cancelled"
    val label = stringResource(
        when (call.status) {
            "missed" -> R.string.voice_history_missed
            "declined" -> R.string.voice_history_declined
            "cancelled" -> R.string.voice_history_cancelled
            else -> if (call.direction == "incoming") R.string.voice_history_incoming else R.string.voice_history_outgoing
        },
    )
    val seconds = if (call.startedAt > 0 && call.endedAt >= call.startedAt) call.endedAt - call.startedAt else null
    val duration = seconds?.let {
        if (it >= 60) stringResource(R.string.voice_history_minutes, it / 60, it % 60)
        else stringResource(R.string.voice_history_seconds, it)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .background(ChatColors.DatePillBg, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (unanswered) Icons.Filled.CallMissed else Icons.Filled.Call,
                contentDescription = null,
                tint = if (unanswered) ErrorRed else BrandPurple,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(listOfNotNull(label, duration).joinToString(" · "), color = TextPrimary, fontSize = 13.sp)
        }
    }
}

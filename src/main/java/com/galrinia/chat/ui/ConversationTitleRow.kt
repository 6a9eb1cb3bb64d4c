/*
 * Draws the tappable header of a conversation, an avatar beside a one-line bold title. Tapping it
 * sets showInfo to true, which the caller watches to open the room info. Title, picture and
 * presence are read from state holders, so a change to any of them redraws the row.
 */
package com.galrinia.chat.ui

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.presenceFor

@Composable
internal fun ConversationTitleRow(
    showInfo: MutableState<Boolean>,
    room: Room,
    presenceEnabled: Boolean,
    peerUserId: String?,
    titleState: MutableState<String>,
    pictureState: MutableState<Bitmap?>,
    presenceStates: State<Map<String, PresenceState>>
) {
    // The label is fetched during composition so that accessibility services announce what a tap
    // will do.
    val openInfoDescription = stringResource(R.string.conversation_open_info)
    // The modifiers apply in order: clip, then clickable, then padding. The press highlight is
    // therefore cut to the 8 dp rounded shape, and the padding lies inside the clickable area.
    // This row only sets showInfo to true and never resets it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(
                role = Role.Button,
                onClickLabel = openInfoDescription,
                onClick = { showInfo.value = true }
            )
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChatAvatar(
            label = titleState.value,
            size = 40.dp,
            bitmap = if (room.type == "group") pictureState.value else null,
            presenceState = presenceFor(presenceEnabled, presenceStates.value, peerUserId)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = titleState.value,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

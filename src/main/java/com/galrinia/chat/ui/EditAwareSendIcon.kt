/*
 * Draws the composer's white send icon, whose accessibility label switches to the save-edit string
 * whenever an edit target is set and to the plain send string otherwise.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R

@Composable
internal fun EditAwareSendIcon(editTarget: ChatMessage?) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(if (editTarget != null) R.string.composer_save_edit else R.string.conversation_send),
        tint = Color.White,
    )
}

/*
 * Renders the chat composer as a composable function object that reads and writes caller-owned
 * MutableState values for the edited message, the reply target, the input text and the busy and
 * sending flags. An edit banner or a reply banner sits above a row holding the attach button, the
 * text field and the send button. The send button routes to performEdit when a message is being
 * edited. Otherwise it clears the input, sets the sending flag and launches sendMessageBlock in
 * the supplied scope with an optional reply target. Because every state is read through .value
 * during composition, changes made elsewhere recompose the bar.
 */
package com.galrinia.chat.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The bottom composer: reply / edit banners over an input row (attach · text · send). */
internal class ComposerBarContent(
    private val editingState: MutableState<ChatMessage?>,
    private val resolver: DisplayNameResolver,
    private val replyToState: MutableState<ChatMessage?>,
    private val inputState: MutableState<String>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val actionBusyState: MutableState<Boolean>,
    private val convoState: MutableState<ConversationState>,
    private val messageLimits: MessageActionLimits,
    private val xmppClient: XmppRealtimeClient,
    private val roomJid: String,
    private val pendingActionIds: MutableSet<String>,
    private val sendFailedText: String,
    private val snackbarHostState: SnackbarHostState,
    private val sendingState: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val replyTo = replyToState.value
        val editing = editingState.value
        // Editing takes precedence, so when both editing and replyTo are set only the edit banner
        // shows. Its cancel action clears the edited message and empties the input but leaves
        // replyToState untouched.
        if (editing != null) {
            ComposerBanner(
                Icons.Filled.Edit,
                stringResource(R.string.composer_editing),
                editing.body,
                stringResource(R.string.composer_cancel_edit),
                { editingState.value = null; inputState.value = "" },
            )
        } else if (replyTo != null) {
            // Dismissing the reply banner only clears replyToState and keeps whatever text is
            // already typed.
            ReplyComposerBanner(
                replyTo,
                resolver,
                { replyToState.value = null },
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = {
                    try { filePicker.launch(arrayOf("*/*")) } catch (error: ActivityNotFoundException) {
                        // When no activity can handle the picker intent, the exception is caught
                        // here and reported in a snackbar rather than propagating out of the click
                        // handler.
                        showSnack(scope, snackbarHostState, context.getString(R.string.attach_picker_failed))
                    }
                },
                modifier = Modifier.size(44.dp),
                content = attachIconContent,
            )
            Spacer(Modifier.width(4.dp))
            // weight(1f) gives the field all the width left between the two 44dp buttons and
            // spacers. Every indicator colour is transparent, so only the rounded container marks
            // the field.
            TextField(
                value = inputState.value,
                onValueChange = { inputState.value = it },
                modifier = Modifier.weight(1f),
                placeholder = placeholderContent,
                shape = RoundedCornerShape(22.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color(ComposerPalette.TEXT),
                    unfocusedTextColor = Color(ComposerPalette.TEXT),
                    focusedContainerColor = Color(ComposerPalette.CONTAINER),
                    unfocusedContainerColor = Color(ComposerPalette.CONTAINER),
                    disabledContainerColor = Color(ComposerPalette.CONTAINER),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    cursorColor = Color(ComposerPalette.CURSOR),
                    focusedPlaceholderColor = Color(ComposerPalette.PLACEHOLDER),
                    unfocusedPlaceholderColor = Color(ComposerPalette.PLACEHOLDER),
                ),
            )
            Spacer(Modifier.width(8.dp))
            // This snapshot is taken at composition and is captured by onClick, so the click acts
            // on the message shown when the button was last composed.
            val currentEditing = editingState.value
            // The && operator binds tighter than ||, so actionBusyState and the unchanged-text
            // check apply only while editing. With input " hi " and no edit, sending is enabled.
            // When editing a message whose body is "hi", the same input trims to "hi", equals the
            // body, and sending is disabled.
            val sendEnabled = inputState.value.isNotBlank() &&
                !sendingState.value &&
                (currentEditing == null ||
                    !actionBusyState.value && inputState.value.trim() != currentEditing.body)
            val sendColors = IconButtonDefaults.filledIconButtonColors(containerColor = ChatColors.Purple)
            // Both paths use the trimmed text, so surrounding whitespace is never sent or saved.
            FilledIconButton(
                onClick = {
                    val text = inputState.value.trim()
                if (currentEditing != null) {
                    // The edit path does not clear the input or editingState here; all the
                    // affected states are handed to performEdit along with the captured message.
                    performEdit(
                        messageLimits,
                        scope,
                        actionBusyState,
                        convoState,
                        editingState,
                        inputState,
                        context,
                        snackbarHostState,
                        xmppClient,
                        roomJid,
                        pendingActionIds,
                        currentEditing,
                        text,
                    )
                } else {
                    val replyMessage = replyToState.value
                    // A reply target is built only when the replied-to message has a stanzaId;
                    // without one, target is null and the text goes out as a plain message.
                    val target = replyMessage?.stanzaId?.let {
                        XmppRealtimeClient.ReplyTarget(it, replyMessage.senderJid)
                    }
                    // The input is cleared and sendingState is set before launching, so
                    // sendEnabled turns false and blocks a second tap for as long as sendingState
                    // stays true.
                    inputState.value = ""
                    sendingState.value = true
                    // replyToState and sendingState are passed into the launched block and are not
                    // reset here. Whether they are reset after the send finishes is left to
                    // sendMessageBlock.
                    scope.launch(block = sendMessageBlock(xmppClient, roomJid, text, target, snackbarHostState, sendFailedText, sendingState, replyToState))
                }
                },
                modifier = Modifier.size(44.dp),
                enabled = sendEnabled,
                colors = sendColors,
                content = sendIconContent(currentEditing),
            )
        }
    }
    }

}

/**
 * The attach icon and the placeholder are top-level lambdas, so every composer instance reuses the
 * same content values.
 */
private val attachIconContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.AttachFile, contentDescription = stringResource(R.string.conversation_attach_content_description), tint = ChatColors.Purple)
}

private val placeholderContent: (@Composable () -> Unit) = {
    Text(text = stringResource(R.string.conversation_input_placeholder), fontSize = 15.sp, color = Color(0xFF8B85A8))
}

/**
 * The icon and its content description switch together, showing a check with the save-edit label
 * while editing and the send arrow otherwise.
 */
private fun sendIconContent(currentEditing: ChatMessage?): @Composable () -> Unit = {
    Icon(
        imageVector = if (currentEditing != null) Icons.Filled.Check else Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(if (currentEditing != null) R.string.composer_save_edit else R.string.conversation_send),
        tint = Color.White,
    )
}

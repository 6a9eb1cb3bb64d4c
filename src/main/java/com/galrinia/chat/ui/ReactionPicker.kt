/*
 * Renders a message's reaction picker as a Compose Column: seven quick-reaction buttons and, when
 * the user has already reacted, a removal button. Every button passes the same stored fields plus
 * one token to performReaction, which also receives the selected message and reactTarget. While
 * actionBusy holds true, every button is disabled. Because that value is read during composition,
 * changing it redraws the buttons.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource

class ReactionPicker(@JvmField
    val myBareJid: String?,
    @JvmField
    val selected: ChatMessage,
    @JvmField
    val actionBusy: MutableState<Boolean>,
    @JvmField
    val scope: CoroutineScope,
    @JvmField
    val xmppClient: XmppRealtimeClient,
    @JvmField
    val roomJid: String?,
    @JvmField
    val context: Context,
    @JvmField
    val pendingActionIds: MutableSet<String>,
    @JvmField
    val reactTarget: MutableState<ChatMessage?>,
    @JvmField
    val snackbarHostState: SnackbarHostState
) {
    // Reaction picker: two rows of quick reactions, plus a button to drop the user's own reaction
    @Composable
    operator fun invoke() {
        Column {
            // Two rows of quick reactions. Each pass has its own reactionToken, so each click lambda
            // captures its own token rather than the last one iterated.
            for (row in listOf(
                listOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E"),
                listOf("\uD83D\uDE22", "\uD83D\uDE4F", "\uD83D\uDC4F"),
            )) {
                // Each inner list becomes one Row with 4 dp between buttons, so the first row
                // holds four buttons and the second holds three.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (reactionToken in row) {
                        TextButton(
                            onClick = {
                                performReaction(
                                    scope,
                                    actionBusy,
                                    xmppClient,
                                    roomJid,
                                    pendingActionIds,
                                    context,
                                    snackbarHostState,
                                    reactTarget,
                                    selected,
                                    reactionToken
                                )
                            },
                            enabled = !actionBusy.value
                        ) {
                            Text(reactionToken)
                        }
                    }
                }
            }
            // The removal button appears only when myBareJid is non-null and is a key of
            // selected.reactions, so a null JID hides it even if the message has reactions.
            if (myBareJid != null && selected.reactions.containsKey(myBareJid)) {
                TextButton(
                    // An empty reaction clears the user's current one
                    onClick = {
                        performReaction(
                            scope,
                            actionBusy,
                            xmppClient,
                            roomJid,
                            pendingActionIds,
                            context,
                            snackbarHostState,
                            reactTarget,
                            selected,
                            ""
                        )
                    },
                    enabled = !actionBusy.value
                ) {
                    // This label comes from a string resource, while the quick buttons show the
                    // raw token itself as their text.
                    Text(stringResource(R.string.message_action_remove_reaction))
                }
            }
        }
    }
}

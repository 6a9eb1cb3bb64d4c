/*
 * Sends one group message over XMPP and then updates the composer state. Once the send returns, it
 * always clears the sending flag, drops the reply banner after a successful reply, and shows a
 * snackbar when the send fails.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.galrinia.chat.xmpp.XmppRealtimeClient

internal class SendGroupMessageAction(
    private val xmppClient: XmppRealtimeClient,
    private val roomJid: String,
    private val body: String,
    private val reply: XmppRealtimeClient.ReplyTarget?,
    private val snackbarHostState: SnackbarHostState,
    private val sendFailedText: String,
    private val sending: MutableState<Boolean>,
    private val replyTo: MutableState<ChatMessage?>,
) {
    suspend fun send() {
        var sending by this.sending
        var replyTo by this.replyTo
        val sent = xmppClient.sendGroupMessage(roomJid, body, reply)
        // This is reset before the snackbar because showSnackbar suspends until the snackbar is
        // dismissed, which would otherwise keep the composer marked as sending.
        sending = false
        if (sent) {
            // Clear the reply banner only if it still points at the message that was answered.
            if (reply != null && replyTo?.stanzaId == reply.stanzaId) {
                replyTo = null
            }
        } else {
            snackbarHostState.showSnackbar(sendFailedText)
        }
    }
}

/*
 * Searches a room's message archive for text and turns each archived stanza into an
 * IncomingMessage. The search text is checked before any network call, then the connection and
 * authentication are checked. The query sends a text field named full-text-search and asks for the
 * last page of up to 50 results. Exceptions are returned as MamResult.Error instead of being
 * thrown.
 */
package com.galrinia.chat.xmpp

import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.xdata.FormField
import org.jxmpp.jid.impl.JidCreate

suspend fun XmppRealtimeClient.searchMessages(
    text: String,
    roomJid: String,
): XmppRealtimeClient.MamResult {
    // If the trimmed text is not 2 to 100 characters long, the result is an empty Ok and not an
    // error. For example, " a " trims to "a", which has length 1, so no query is sent.
    val trimmed = text.trim().takeIf { it.length in 2..100 }
        ?: return XmppRealtimeClient.MamResult.Ok(emptyList())
    val conn = connection ?: return XmppRealtimeClient.MamResult.Error("NOT_CONNECTED")
    if (!isAuthenticated) return XmppRealtimeClient.MamResult.Error("NOT_CONNECTED")
    return try {
        val roomBare = JidCreate.entityBareFrom(roomJid)
        val mam = MamManager.getInstanceFor(conn, roomBare)
        if (!mam.isSupported) return XmppRealtimeClient.MamResult.NotSupported
        val searchForm = FormField.textSingleBuilder("full-text-search")
            .setValue(trimmed)
            .build()
        val qa = MamManager.MamQueryArgs.builder()
            .withAdditionalFormField(searchForm)
            .queryLastPage()
            .setResultPageSize(50)
            .build()
        val result = mam.queryArchive(qa)
        // The index pairs each message with the result extension at the same position, which gives
        // the archive id and the forwarded delay stamp. If that list is shorter, getOrNull returns
        // null and the stamp falls back to the message's own delay information.
        val messages = result.messages.mapIndexedNotNull { idx, msg ->
            val from = msg.from ?: return@mapIndexedNotNull null
            val body = msg.body ?: ""
            val attachment = XmppAttachments.fromExtensions(msg.extensions)
            val actions = XmppMessageActions.parse(msg.extensions, body)
            // Escludiamo dai risultati fastening e messaggi ritirati.
            if (actions.fastening != null || actions.retracted) return@mapIndexedNotNull null
            // A blank body is kept only when the message carries an attachment.
            if (body.isBlank() && attachment == null) return@mapIndexedNotNull null
            XmppRealtimeClient.IncomingMessage(
                roomJid = from.asBareJid().toString(),
                senderJid = from.resourceOrNull?.toString().orEmpty(),
                body = body,
                timestamp = result.mamResultExtensions.getOrNull(idx)?.forwarded?.delayInformation?.stamp?.toInstant()
                    ?: org.jivesoftware.smackx.delay.packet.DelayInformation.from(msg)?.stamp?.toInstant(),
                stanzaId = result.mamResultExtensions.getOrNull(idx)?.id,
                messageId = msg.stanzaId,
                attachment = attachment,
                actions = actions,
            )
        }
        XmppRealtimeClient.MamResult.Ok(messages)
    } catch (e: Exception) {
        // Uses the exception's class name when errorDetail returns a blank string.
        XmppRealtimeClient.MamResult.Error(errorDetail(e).ifBlank { e.javaClass.simpleName })
    }
}

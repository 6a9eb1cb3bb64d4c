/*
 * Looks up one archived room message by its stanza id through MAM and returns its XML and
 * timestamp as a ForwardSource, or null on any mismatch or failure. The query asks the room's own
 * archive for that id with a page size of one, then pairs the result extension that carries the id
 * with the message at the same index.
 */
package com.galrinia.chat.xmpp

import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.xdata.FormField
import org.jxmpp.jid.impl.JidCreate

/** Liest eine Quelle aus dem MAM-Archiv nur über die exakte ID und Herkunfts-MUC. */
internal suspend fun fetchForwardSource(
    client: XmppRealtimeClient,
    roomJid: String,
    stanzaId: String
): XmppRealtimeClient.ForwardSource? {
    if (!XmppMessageActions.isSafeId(stanzaId)) return null
    val conn = client.connection ?: return null
    if (!client.isAuthenticated) return null
    return try {
        val manager = MamManager.getInstanceFor(conn, JidCreate.entityBareFrom(roomJid))
        if (!manager.isSupported) return null
        val query = manager.queryArchive(
            MamManager.MamQueryArgs.builder()
                .withAdditionalFormField(FormField.textSingleBuilder("ids").setValue(stanzaId).build())
                .setResultPageSize(1)
                .build(),
        )
        // indexOfFirst gives -1 when no result carries the requested id, and getOrNull(-1) then
        // yields null, so that case returns null.
        val resultIndex = query.mamResultExtensions.indexOfFirst { it.id == stanzaId }
        val message = query.messages.getOrNull(resultIndex) ?: return null
        // The sender must be the room itself, compared as bare JID strings, so a message from any
        // other source is rejected.
        if (message.from?.asBareJid()?.toString() != roomJid) return null
        val forwarded = query.mamResultExtensions[resultIndex].forwarded
        // The forwarded delay stamp wins, and the message's own delay is the fallback; without
        // either there is no timestamp to return.
        val timestamp = forwarded?.delayInformation?.stamp?.toInstant()
            ?: DelayInformation.from(message)?.stamp?.toInstant()
            ?: return null
        val xml = message.toXML().toString()
        if (xml.length > 250_000) null else XmppRealtimeClient.ForwardSource(xml, timestamp)
    } catch (_: Exception) {
        null
    }
}

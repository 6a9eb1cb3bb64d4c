/*
 * Sorts incoming messages oldest first by timestamp. A message with no timestamp is treated as the
 * Unix epoch, so it sorts ahead of every dated message.
 */
package com.galrinia.chat.xmpp

import java.time.Instant
import java.util.Comparator

private class IncomingMessageTimestampComparator : Comparator<XmppRealtimeClient.IncomingMessage> {
    override fun compare(
        left: XmppRealtimeClient.IncomingMessage,
        right: XmppRealtimeClient.IncomingMessage,
    ): Int = compareValues(left.timestamp ?: Instant.EPOCH, right.timestamp ?: Instant.EPOCH)
}

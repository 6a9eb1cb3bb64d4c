/*
 * Orders room and message pairs so that the newest message comes first, for sorting conversations
 * by recency.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.XmppRealtimeClient

class MessageTimestampDescending<T> : Comparator<Pair<Room, XmppRealtimeClient.IncomingMessage>> {
    /**
     * Passing b before a reverses the ascending timestamp order.
     */
    override fun compare(
        a: Pair<Room, XmppRealtimeClient.IncomingMessage>,
        b: Pair<Room, XmppRealtimeClient.IncomingMessage>,
    ): Int = compareValues(b.second.timestamp, a.second.timestamp)
}

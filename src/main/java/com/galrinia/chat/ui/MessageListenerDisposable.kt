package com.galrinia.chat.ui

import androidx.compose.runtime.DisposableEffectResult

import com.galrinia.chat.xmpp.XmppRealtimeClient

// A DisposableEffectResult that detaches the message/error listeners from the xmpp client on dispose.
class MessageListenerDisposable(private val xmppClient: XmppRealtimeClient) : DisposableEffectResult {
    override fun dispose() {
        // All three listeners are cleared, so this client keeps no listener from this effect once
        // it is disposed.
        xmppClient.messageListener = null
        xmppClient.errorListener = null
        xmppClient.stanzaErrorListener = null
    }
}

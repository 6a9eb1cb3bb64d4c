/*
 * Compose DisposableEffect cleanup that, on dispose, clears the XMPP client's message listener by
 * setting it to null.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import com.galrinia.chat.xmpp.XmppRealtimeClient

class XmppListenerDisposable(
    private val xmppClient: XmppRealtimeClient,
) : DisposableEffectResult {
    override fun dispose() {
        xmppClient.messageListener = null
    }
}

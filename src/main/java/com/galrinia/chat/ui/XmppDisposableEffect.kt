/*
 * Compose effect result that, on dispose, detaches the lifecycle observer, disconnects the XMPP
 * client and unregisters it as active.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import com.galrinia.chat.xmpp.XmppRealtimeClient

/**
 * Disposable effect for XMPP client lifecycle.
 */
internal class XmppDisposableEffect(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
    private val client: XmppRealtimeClient,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so later lifecycle events stop reaching this client.
        lifecycle.removeObserver(observer)
        client.disconnect()
        XmppRealtimeClient.unregisterActive(client)
    }
}

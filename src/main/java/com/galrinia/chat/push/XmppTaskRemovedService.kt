package com.galrinia.chat.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.galrinia.chat.xmpp.XmppRealtimeClient

/**
 * Closes the active XMPP connection when the app's task is removed, then stops itself.
 */
class XmppTaskRemovedService : Service() {
    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            XmppRealtimeClient.closeActiveConnectionForTaskRemoved()
        } catch (_: Exception) {
            // Best-effort; failures are ignored.
        } finally {
            // In finally, so the service stops even when closing the connection throws.
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Null because binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

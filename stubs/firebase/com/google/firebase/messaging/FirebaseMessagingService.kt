// Stand-in for Firebase Cloud Messaging's service base class (the real one needs Google Play
// services). FirebaseMessaging.deliverPending hands each push to the app's subclass through
// receive, as FCM's client does with its MESSAGING_EVENT intents.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    fun receive(context: Context, message: RemoteMessage) {
        attachBaseContext(context)
        onCreate()
        try {
            onMessageReceived(message)
        } finally {
            onDestroy()
        }
    }
}

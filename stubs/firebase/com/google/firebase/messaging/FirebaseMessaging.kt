// Stand-in for Firebase Cloud Messaging's client (the real one needs Google Play services). The
// device's token is made once per process. The backend stand-in keeps the pushes it would send
// through FCM per token; deliverPending fetches this device's from the FCM host (a name the run's
// hosts file resolves) and hands each to the service the app declares for MESSAGING_EVENT.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.net.URL
import java.util.UUID
import org.json.JSONArray

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.call { deviceToken }

    /** Hands this device's pending pushes to the app's messaging service; returns how many. */
    fun deliverPending(context: Context): Int {
        val pushes = JSONArray(URL("https://$HOST/standin/messages/$deviceToken").readText())
        val service = context.packageManager
            .queryIntentServices(Intent(MESSAGING_EVENT).setPackage(context.packageName), 0)
            .single().serviceInfo.name
        for (i in 0 until pushes.length()) {
            val data = pushes.getJSONObject(i).let { push -> push.keys().asSequence().associateWith { push.getString(it) } }
            val instance = Class.forName(service).getDeclaredConstructor().newInstance() as FirebaseMessagingService
            instance.receive(context.applicationContext, RemoteMessage(data))
        }
        return pushes.length()
    }

    companion object {
        private const val HOST = "fcm.googleapis.com"
        private const val MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        private val deviceToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

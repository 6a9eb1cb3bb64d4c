package com.galrinia.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.CallRingtone
import com.galrinia.chat.call.IncomingCallRingerService
import com.galrinia.chat.call.VoiceCallActivity
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.telemetry.TelemetryStage
import com.galrinia.chat.telemetry.normalizeEventId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Handles FCM token refreshes, call pushes and new-message pushes.
 */
class GalriniaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Registration is only enqueued when a signed-in session exists.
        try {
            if (TokenStore.createSafely(applicationContext).authToken != null) PushTokenWorker.enqueue(applicationContext)
        } catch (_: Exception) {
            // No token, no registration.
        }
    }

    // Fallback incoming-call notification on the selected ringtone's high-importance channel, with a
    // full-screen intent that opens the call screen.
    private fun notifyIncomingCall(id: String) {
        // The notification id and the PendingIntent request code are both the call id's hashCode,
        // so the cancel push can remove this notification and each call gets its own intent.
        val nm = getSystemService(NotificationManager::class.java)
        val ringtone = CallRingtone.fromKey(TokenStore.createSafely(applicationContext).callRingtoneKey)
        val channel = NotificationChannel(ringtone.channelId, getString(R.string.voice_call_title),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = getString(R.string.voice_call_incoming)
            // The channel plays the selected ringtone; vibration is off for the silent ringtone.
            setSound(ringtone.uri(this@GalriniaFirebaseMessagingService), CallRingtone.attributes)
            enableVibration(ringtone != CallRingtone.SILENT)
            if (ringtone != CallRingtone.SILENT) vibrationPattern = longArrayOf(0, 700, 400, 700, 800)
        }
        // The channel id comes from the ringtone. Re-creating an existing channel updates only its
        // name and description, never its sound or vibration.
        nm.createNotificationChannel(channel)
        val pending = PendingIntent.getActivity(this, id.hashCode(),
            Intent(this, VoiceCallActivity::class.java).putExtra("voice_call_id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The notification removes itself after 50 seconds if not acted on.
        nm.notify(id.hashCode(), NotificationCompat.Builder(this, ringtone.channelId)
            .setSmallIcon(R.drawable.ic_stat_galrinia).setContentTitle(getString(R.string.voice_call_incoming))
            .setContentText(getString(R.string.voice_call_answer))
            .setContentIntent(pending).setFullScreenIntent(pending, true)
            .setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_CALL).setTimeoutAfter(50_000)
            .setVibrate(if (ringtone == CallRingtone.SILENT) longArrayOf(0)
                        else longArrayOf(0, 700, 400, 700, 800))
            .setPriority(NotificationCompat.PRIORITY_HIGH).build())
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Any exception is swallowed; nothing else happens for that push.
        try {
            // A process that FCM starts has not read the session's gateway settings yet.
            val tokens = TokenStore.createSafely(applicationContext)
            PushConfig.configure(tokens)
            if (message.data["type"] == "call_cancelled") {
                val cancelledCallId = message.data["call_id"].orEmpty()
                // Ids outside the 36-character hex-and-hyphen form are ignored before their
                // hashCode is used as a notification id.
                if (!cancelledCallId.matches(Regex("""[0-9a-fA-F-]{36}"""))) return
                getSystemService(NotificationManager::class.java).cancel(cancelledCallId.hashCode())
                // The broadcast is limited to this app's own package.
                sendBroadcast(Intent("com.galrinia.chat.CALL_CANCELLED").setPackage(packageName)
                    .putExtra("voice_call_id", cancelledCallId))
                return
            }
            if (message.data["type"] == "incoming_call") {
                val callId = message.data["call_id"].orEmpty()
                if (!callId.matches(Regex("""[0-9a-fA-F-]{36}"""))) return
                // An incoming call rings only with a non-blank auth token; a pending cancel still
                // proceeds without one.
                if (tokens.authToken.isNullOrBlank()) return
                // Ring through the foreground ringer service; if starting it is denied, fall back to the
                // call-category notification.
                try {
                    ContextCompat.startForegroundService(this,
                        Intent(this, IncomingCallRingerService::class.java)
                            .putExtra("voice_call_id", callId))
                } catch (_: Exception) { notifyIncomingCall(callId) }
                return
            }
            if (message.data["type"] != "new_message") return
            // Events whose id does not normalize are dropped.
            val eventId = normalizeEventId(message.data["event_id"]) ?: return
            // Events already in a terminal state are skipped before any account or telemetry work.
            if (PushEventStore.isTerminal(applicationContext, eventId)) return
            // Only an active, signed-in account proceeds.
            val owner = Telemetry.accountKey(tokens) ?: return
            if (!Telemetry.isAccountActive(tokens, owner)) return
            // Record the receive stage once per event, then hand the event to the background sync worker.
            if (PushEventStore.markReceived(applicationContext, eventId)) {
                Telemetry.recordStage(applicationContext, eventId, TelemetryStage.APP_RECEIVED)
            }
            // Enqueued even when the event was already marked received.
            PushSyncWorker.enqueue(applicationContext, eventId)
        } catch (_: Exception) {
        }
    }
}

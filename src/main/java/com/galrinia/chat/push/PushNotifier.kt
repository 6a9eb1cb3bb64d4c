package com.galrinia.chat.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.galrinia.chat.MainActivity
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.media.RoomPictureLoader
import com.galrinia.chat.push.PushEventProcessor.PostResult
import com.galrinia.chat.telemetry.StageReason

object PushNotifier {

    private const val NOTIFIED_PREFS = "galrinia_push_notified"

    /** Brand accent used to tint the notification. */
    private const val BRAND_PURPLE: Int = 0xFF803E98.toInt()

    /** Most messages kept inside one MessagingStyle notification, oldest dropped first. */
    private const val MAX_STYLE_MESSAGES = 5

    /**
     * Holds the stanza id of the last notification posted for the room, or null if none was
     * recorded.
     */
    fun lastNotifiedId(context: Context, roomId: String): String? {
        val prefs = context.getSharedPreferences(NOTIFIED_PREFS, Context.MODE_PRIVATE)
        return prefs.getString(roomId, null)
    }

    private fun markNotified(context: Context, roomId: String, stanzaId: String?) {
        // A null stanza id keeps the previously stored value for the room.
        if (stanzaId == null) return
        val prefs = context.getSharedPreferences(NOTIFIED_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(roomId, stanzaId).apply()
    }

    /**
     * Posts the notification for a push: content from [buildNotificationSpec], the room picture
     * or avatar as large icon, a [NotificationCompat.MessagingStyle] body on the channel of the
     * chosen [NotificationSound], and a generic public version when content is hidden on the
     * lockscreen. The tap intent carries the push event id and, if known, the room.
     */
    fun post(
        context: Context,
        res: Context,
        store: TokenStore,
        eventId: String,
        payload: SyncPayload?,
    ): PushEventProcessor.PostResult {
        val manager = NotificationManagerCompat.from(context)
        val sound = NotificationSound.fromKey(store.notifySoundKey)

        // POST_NOTIFICATIONS is only a runtime permission on 33+.
        try {
            // Channels are created before the channel lookup below; if creation fails, the lookup
            // can return null, which does not count as disabled.
            NotificationChannels.ensureAll(res)
        } catch (e: Exception) {
            // Channel creation is best-effort.
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return blocked(context, StageReason.PERMISSION_DENIED)
        }
        // This also covers devices below 33, where the user can only switch notifications off in
        // settings.
        if (!manager.areNotificationsEnabled()) {
            return blocked(context, StageReason.PERMISSION_DENIED)
        }
        // A channel the user switched off blocks the post.
        val channel = manager.getNotificationChannel(sound.channelId)
        // Only IMPORTANCE_NONE blocks the post; any other importance still posts.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return blocked(context, StageReason.CHANNEL_DISABLED)
        }

        val room = payload?.room
        val labels = NotificationLabels(
            appName = res.getString(R.string.app_name),
            groupFallback = res.getString(R.string.room_list_type_group),
            generic = res.getString(R.string.push_default_message),
        )
        val spec = buildNotificationSpec(payload, labels)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("event_id", eventId)
            spec.roomId?.let {
                putExtra("room_id", it)
                putExtra("room_type", spec.roomType)
            }
        }
        // The request code is the notification id, so with FLAG_UPDATE_CURRENT a later push for
        // the same id overwrites the extras of the earlier tap intent, while other ids keep their
        // own.
        val pendingIntent = PendingIntent.getActivity(
            context,
            spec.notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val rawContent = payload?.contentText
        val builder = NotificationCompat.Builder(context, sound.channelId)
            .setSmallIcon(R.drawable.ic_stat_galrinia)
            .setColor(BRAND_PURPLE)
            .setContentTitle(spec.title)
            .setContentText(spec.text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pendingIntent)

        // Groups use the room picture; otherwise, or if it can't be loaded, the spec's avatar.
        val roomPicture: Bitmap? =
            if (spec.isGroup && room != null) {
                RoomPictureLoader.load(store.serverDomain, store.authToken ?: "", store.userId, room.id)
            } else null
        // If both sources give null, no large icon is set.
        val largeIcon = roomPicture ?: NotificationAvatars.bitmap(context, spec.avatar)
        largeIcon?.let { builder.setLargeIcon(it) }

        messagingStyle(context, res, spec, spec.notificationId)?.let { builder.setStyle(it) }

        // With VISIBILITY_PUBLIC the full content is shown on the lockscreen and no public version
        // is needed.
        if (store.notifyContentOnLock) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        } else {
            // The lockscreen shows a generic public version instead of the content.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            val publicVersion = NotificationCompat.Builder(context, sound.channelId)
                .setSmallIcon(R.drawable.ic_stat_galrinia)
                .setColor(BRAND_PURPLE)
                .setContentTitle(spec.publicTitle)
                .setContentText(spec.publicText)
                .build()
            builder.setPublicVersion(publicVersion)
        }

        // markNotified runs only after notify() returns, so a failed post leaves the room's last
        // id unchanged.
        return try {
            manager.notify(spec.notificationId, builder.build())
            if (room != null) {
                markNotified(context, room.id, payload?.stanzaId)
            }
            // Whether content was shown depends on the raw payload text, not on spec.text, which
            // may already hold a fallback.
            EventLog.log(
                context,
                if (rawContent != null) DiagEvent.PUSH_SHOWN_CONTENT else DiagEvent.PUSH_SHOWN_GENERIC,
            )
            PostResult.Posted
        } catch (_: SecurityException) {
            blocked(context, StageReason.PERMISSION_DENIED)
        } catch (e: Exception) {
            EventLog.log(context, DiagEvent.PUSH_NOTIFY_FAILED, e.javaClass.simpleName)
            PostResult.Failed
        }
    }

    /**
     * The MessagingStyle body: the own person, the sender with its avatar, the messages already
     * shown in the active notification with the same id (up to [MAX_STYLE_MESSAGES] in total)
     * and the incoming message. Null when there is no message or building fails.
     */
    private fun messagingStyle(
        context: Context,
        res: Context,
        spec: NotificationSpec,
        notificationId: Int,
    ): NotificationCompat.MessagingStyle? {
        // Without a message the notification keeps only the plain title and text.
        val incoming = spec.message ?: return null
        return try {
            val me = Person.Builder().setName(res.getString(R.string.push_self_name)).build()
            val sender = Person.Builder()
                .setName(incoming.senderName)
                .setKey(incoming.senderUserId)
                .also { personBuilder ->
                    NotificationAvatars.bitmap(context, spec.senderAvatar)?.let {
                        personBuilder.setIcon(IconCompat.createWithBitmap(it))
                    }
                }
                .build()
            val style = NotificationCompat.MessagingStyle(me)
                .setConversationTitle(spec.conversationTitle)
                .setGroupConversation(spec.isGroup)
            // One slot is held back for the incoming message so the style never exceeds
            // MAX_STYLE_MESSAGES: with 7 earlier messages, the last 4 are kept and the new one
            // makes 5.
            val previous = previousMessages(context, notificationId).takeLast(MAX_STYLE_MESSAGES - 1)
            previous.forEach { style.addMessage(it) }
            style.addMessage(
                NotificationCompat.MessagingStyle.Message(incoming.body, System.currentTimeMillis(), sender),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Messages of the active untagged notification with this id, or an empty list when there is
     *  none, it has no MessagingStyle, or reading it fails. */
    private fun previousMessages(
        context: Context,
        notificationId: Int,
    ): List<NotificationCompat.MessagingStyle.Message> = try {
        // Only an untagged match counts, because notify() below posts without a tag under the same
        // id.
        val sibling = context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications
            ?.firstOrNull { it.id == notificationId && it.tag == null }
        sibling?.let {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it.notification)
        }?.messages ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    private fun blocked(context: Context, reason: StageReason): PostResult {
        // The reason's wire value is logged, and the same reason is returned to the caller.
        EventLog.log(context, DiagEvent.PUSH_NOTIFY_BLOCKED, reason.wire)
        return PostResult.Blocked(reason)
    }
}

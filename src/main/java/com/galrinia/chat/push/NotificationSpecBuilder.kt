/*
 * Turns an optional sync payload into a notification's display fields, using fixed labels when the
 * payload or its room is missing. initialsOf supplies the short avatar text for group titles and
 * senders.
 */
package com.galrinia.chat.push

import com.galrinia.chat.net.Room
import java.text.Normalizer

internal fun buildNotificationSpec(
    payload: SyncPayload?,
    labels: NotificationLabels,
): NotificationSpec {
    val room = payload?.room
    // A preview is used only when a room is known. With no room, the text falls back to
    // labels.generic and no sender avatar is built.
    val message = if (room == null) null else payload?.preview
    val isGroup = room?.type == "group"
    val title = if (isGroup) {
        room?.name?.takeIf { it.isNotBlank() } ?: labels.groupFallback
    } else {
        labels.appName
    }
    val senderAvatar = message?.let {
        AvatarSpec(
            initials = initialsOf(it.senderName),
            seed = it.senderUserId ?: (room?.id ?: it.senderName),
        )
    }
    // Groups always show the room title's initials, even when a sender is known. Other rooms
    // prefer the sender avatar, else a letterless avatar seeded by the room id.
    val avatar = when {
        room == null -> null
        isGroup -> AvatarSpec(
            initials = initialsOf(title),
            seed = room.id,
        )
        senderAvatar != null -> senderAvatar
        else -> AvatarSpec(
            initials = null,
            seed = room.id,
        )
    }
    return NotificationSpec(
        notificationId = payload.notificationId(),
        title = title,
        text = message?.text ?: labels.generic,
        message = message,
        conversationTitle = title,
        isGroup = isGroup,
        avatar = avatar,
        senderAvatar = senderAvatar,
        roomId = room?.id,
        roomType = room?.type,
        publicTitle = labels.appName,
        publicText = labels.generic,
    )
}

internal fun initialsOf(label: String?): String? {
    label ?: return null
    val normalized = Normalizer.normalize(label, Normalizer.Form.NFC).trim()
    // Each whitespace-separated word keeps only its letter and digit code points, stepping by code
    // point so surrogate pairs stay whole. Words left empty are dropped, so a blank label yields
    // null.
    val parts = normalized.split(Regex("\\s+"))
        .map { part ->
            buildList {
                var index = 0
                while (index < part.length) {
                    val codePoint = part.codePointAt(index)
                    if (Character.isLetterOrDigit(codePoint)) {
                        add(codePoint)
                    }
                    index += Character.charCount(codePoint)
                }
            }
        }
        .filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    // With two or more words, the first code point of the first and last word is taken ("ana de
    // souza" gives "AS"). A single word gives up to two ("x-ray" gives "XR").
    val chosen = if (parts.size >= 2) {
        listOf(parts.first().first(), parts.last().first())
    } else {
        parts[0].take(2)
    }
    return chosen.joinToString("") {
        String(Character.toChars(Character.toUpperCase(it)))
    }
}

/*
 * Draws the pieces of the chat timeline in Compose: a message bubble, a centred date pill and the
 * banner shown above the input. MessageBubble takes the actions from menuActions, drops DELETE
 * when messageLimits refuses it, and draws the sender, the quoted reply, the body or attachment,
 * the time and the reaction counts. A long press opens a dropdown whose choice goes to
 * actions.perform. ReplyComposerBanner resolves the replied-to sender's name and hands the layout
 * to ComposerBanner. Sender names show resolver's fallback label first and are replaced once
 * resolveUserName returns, keyed on the sender id.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Room
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One formatter serves every bubble, since a DateTimeFormatter is immutable; the pattern gives a
 * 24-hour hour and minute.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * One message: the sender (in groups), the quoted reply, the text or attachment, time and edited
 * mark, reactions; a long press opens the actions [menuActions] allows for it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    room: Room,
    resolver: DisplayNameResolver,
    displayedIds: (String) -> ReplyPreview?,
    messageLimits: (ChatMessage) -> Boolean,
    actions: MessageActions,
    content: @Composable (AttachmentMeta, () -> Unit) -> Unit,
    menuActions: (ChatMessage) -> List<MessageMenuAction>,
) {
    // Whether the dropdown is open; it survives recomposition and is cleared by dismissal or by
    // picking an item.
    var menu by remember { mutableStateOf(false) }
    // Only DELETE is filtered, and it stays only when messageLimits returns true for this message;
    // for example, [REPLY, DELETE] with a false limit becomes [REPLY].
    val items = menuActions(message).filter { it != MessageMenuAction.DELETE || messageLimits(message) }
    val background = if (message.isMine) ChatColors.Purple else Color.White
    val textColor = if (message.isMine) Color.White else TextPrimary
    // The long press does nothing when no actions remain, so an empty menu never opens; the same
    // lambda goes to the attachment content so its own long press can open this menu.
    val openMenu = { if (items.isNotEmpty()) menu = true }
    val menuLabel = stringResource(R.string.message_actions)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = if (message.isMine) Arrangement.End else Arrangement.Start,
    ) {
        Box {
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .background(background, RoundedCornerShape(14.dp))
                    .combinedClickable(onClickLabel = menuLabel, onClick = {}, onLongClick = openMenu)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The sender line appears only on other people's messages in group rooms; direct
                // rooms and own messages leave it out.
                if (room.type == "group" && !message.isMine) {
                    val senderId = message.senderUserId
                    // Keyed on senderId, so a reused bubble showing a different sender resets to
                    // that sender's fallback label; a null id gives an empty label.
                    var sender by remember(senderId) { mutableStateOf(senderId?.let(resolver::fallbackUserLabel).orEmpty()) }
                    // The effect restarts when senderId changes and replaces the fallback with the
                    // resolved name; with a null id the label stays empty.
                    LaunchedEffect(senderId) { if (senderId != null) sender = resolver.resolveUserName(senderId) }
                    Text(sender, color = BrandPurple, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // A Found preview shows its body, or the attachment name if the body is blank, or
                // the generic attachment text; any other result, including null, shows the
                // missing-message text.
                message.replyToId?.let { replyId ->
                    val quote = when (val preview = displayedIds(replyId)) {
                        is ReplyPreview.Found -> preview.message.body.ifBlank {
                            preview.message.attachment?.name ?: stringResource(R.string.message_reply_to_attachment)
                        }
                        else -> stringResource(R.string.message_reply_missing)
                    }
                    // Both colours come from textColor at lower alpha, so the quote stays readable
                    // on the purple own bubble and on the white incoming one.
                    Text(
                        quote,
                        color = textColor.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.background(textColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp)).padding(6.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                }
                when {
                    // A deleted message shows only the italic notice, hiding its attachment and
                    // body.
                    message.deleted -> Text(stringResource(R.string.message_deleted), color = textColor, fontStyle = FontStyle.Italic)
                    else -> {
                        // An attachment and a non-blank body can both appear, the attachment
                        // first; a blank body adds no empty Text.
                        message.attachment?.let { content(it, openMenu) }
                        if (message.body.isNotBlank()) Text(message.body, color = textColor, fontSize = 15.sp)
                    }
                }
                Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    if (message.edited) {
                        Text(stringResource(R.string.message_edited), color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                        Spacer(Modifier.width(4.dp))
                    }
                    // The time is shown in the device's zone; a message without a timestamp shows
                    // no time.
                    message.timestamp?.let {
                        Text(it.atZone(ZoneId.systemDefault()).format(timeFormatter), color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                    }
                }
                if (message.reactions.isNotEmpty()) {
                    // Counts how many senders chose each reaction value; for example, values A, A,
                    // B become "A 2  B", since a count of 1 shows the value alone.
                    val counts = message.reactions.values.groupingBy { it }.eachCount()
                    Text(counts.entries.joinToString("  ") { (emoji, n) -> if (n > 1) "$emoji $n" else emoji }, fontSize = 14.sp)
                }
            }
            // The menu is anchored by the enclosing Box, so it opens at the bubble.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                for (action in items) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(
                                    when (action) {
                                        // Because this when is used as an expression, it must
                                        // cover every MessageMenuAction value, so a new value
                                        // needs a label here before the code compiles.
                                        MessageMenuAction.REPLY -> R.string.message_action_reply
                                        MessageMenuAction.EDIT -> R.string.message_action_edit
                                        MessageMenuAction.DELETE -> R.string.message_action_delete
                                        MessageMenuAction.REACT -> R.string.message_action_react
                                        MessageMenuAction.FORWARD -> R.string.message_action_forward
                                    },
                                ),
                            )
                        },
                        onClick = {
                            menu = false
                            actions.perform(message, action)
                        },
                    )
                }
            }
        }
    }
}

/** A day's first message in the timeline gets this centred pill. */
@Composable
internal fun DateDividerRow(label: String) {
    // The label is centred on a full-width row, so the pill sits in the middle of the timeline
    // whoever sent the messages around it.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center) {
        Text(
            label,
            color = TextPrimary,
            fontSize = 12.sp,
            modifier = Modifier.background(ChatColors.DatePillBg, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/** The strip above the input that says what is being edited or answered, with its cancel. */
@Composable
internal fun ComposerBanner(icon: ImageVector, title: String, text: String, cancelDescription: String, onCancel: () -> Unit) {
    // The icon and cancel button keep their own sizes, and the weighted column takes the width
    // left between them.
    Row(
        modifier = Modifier.fillMaxWidth().background(ChatColors.ScreenBg).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the title next to it already says what the banner is
        // for.
        Icon(icon, contentDescription = null, tint = BrandPurple)
        Spacer(Modifier.width(8.dp))
        // Merging the children and setting one description makes a screen reader announce "title:
        // text" as a single item instead of two separate texts.
        Column(modifier = Modifier.weight(1f).semantics(mergeDescendants = true) { contentDescription = "$title: $text" }) {
            Text(title, color = BrandPurple, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The preview is cut to one line with an ellipsis, so a long message doesn't make the
            // banner grow.
            Text(text, color = TextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, contentDescription = cancelDescription) }
    }
}

/** The reply banner: whom the message answers, and what. */
@Composable
internal fun ReplyComposerBanner(replyTo: ChatMessage, resolver: DisplayNameResolver, onCancel: () -> Unit) {
    // The name follows the same pattern as the bubble's sender line: the fallback label first,
    // then the resolved name for this sender id.
    val senderId = replyTo.senderUserId
    var name by remember(senderId) { mutableStateOf(senderId?.let(resolver::fallbackUserLabel).orEmpty()) }
    LaunchedEffect(senderId) { if (senderId != null) name = resolver.resolveUserName(senderId) }
    // The preview text falls back the same way as the quote in MessageBubble: the body, then the
    // attachment name, then the generic attachment text.
    ComposerBanner(
        Icons.AutoMirrored.Filled.Reply,
        stringResource(R.string.composer_replying_to, name),
        replyTo.body.ifBlank { replyTo.attachment?.name ?: stringResource(R.string.message_reply_to_attachment) },
        stringResource(R.string.composer_cancel_reply),
        onCancel,
    )
}

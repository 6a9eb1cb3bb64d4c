/*
 * Renders one row of a lazy conversation list by index. The item's type selects a date divider, a
 * call-history row or a message bubble. The class holds the screen state a bubble needs. Each
 * message row keeps its helpers in remember so that they survive recomposition until their keys
 * change.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galrinia.chat.media.AudioPlaybackController
import com.galrinia.chat.media.MediaRepository
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.net.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.time.Instant
import com.galrinia.chat.media.AudioUiState
import com.galrinia.chat.media.AttachmentMeta

/**
 * Apart from items, displayed and messageLimits, these fields are not read here. They are handed
 * unchanged to MessageBubble, MessageActions and rememberAttachmentItemContent.
 */
internal class ItemContent(
    private val items: List<ConversationItem>,
    private val room: Room,
    private val resolver: DisplayNameResolver,
    private val displayed: List<ChatMessage>,
    private val messageLimits: MessageActionLimits?,
    private val editing: MutableState<ChatMessage?>,
    private val replyTo: MutableState<ChatMessage?>,
    private val confirmDelete: MutableState<ChatMessage?>,
    private val reactTarget: MutableState<ChatMessage?>,
    private val forwardTarget: MutableState<ChatMessage?>,
    private val input: MutableState<String>,
    private val media: MediaRepository,
    private val viewerImage: MutableState<AttachmentMeta?>,
    private val audio: AudioPlaybackController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSessionExpired: () -> Unit,
    private val downloads: MutableState<Map<String, DownloadUi>>,
    private val safSaver: ManagedActivityResultLauncher<String, Uri?>,
    private val downloadJobs: MutableMap<String, Job?>,
    private val viewerVideo: MutableState<AttachmentMeta?>,
    private val audioState: State<AudioUiState?>,
    private val snackbarHostState: SnackbarHostState,
    private val pendingSafSave: MutableState<AttachmentMeta?>,
) {
    /**
     * The lazy list calls this with its item scope and a position, and itemScope is unused. An
     * index outside items makes the list lookup throw IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each branch emits exactly one composable for the row.
        when (val item = items[index]) {
            is ConversationItem.DateDivider -> DateDividerRow(item.label)
            is ConversationItem.CallItem -> VoiceCallHistoryRow(item.call)
            is ConversationItem.MessageItem -> {
                val message = item.message
                // Keyed on displayed, so the reply lookup is rebuilt whenever that list instance
                // changes. Each lookup scans the list.
                val displayedFn = remember(displayed) { ReplyPreviewLookup(displayed) }
                // When no limits are loaded (null), every message may be deleted. Otherwise
                // canDelete is checked against Instant.now() on each call, so a message's
                // eligibility can change while the remembered lambda stays the same.
                val messageLimitsFn = remember(messageLimits) { { m: ChatMessage -> messageLimits == null || MessageActionPolicy.canDelete(m, messageLimits, Instant.now()) } }
                // Only the five target states are keys. The input state is captured when
                // MessageActions is built and stays in use until one of those five changes.
                val messageActionsFn = remember(editing, replyTo, confirmDelete, reactTarget, forwardTarget) {
                    MessageActions(editing, replyTo, input, confirmDelete, reactTarget, forwardTarget)
                }
                // displayedIds receives the reply lookup built from displayed, not a list of ids.
                MessageBubble(
                    message = message,
                    room = room,
                    resolver = resolver,
                    displayedIds = displayedFn,
                    messageLimits = messageLimitsFn,
                    actions = messageActionsFn,
                    content = rememberAttachmentItemContent(item, media, viewerImage, audio, scope, context, onSessionExpired, downloads, safSaver, downloadJobs, viewerVideo, audioState, snackbarHostState, pendingSafSave),
                    menuActions = rememberMessageActions(messageLimits),
                )
            }
        }
    }
}

/*
 * Builds the composable that draws one attachment of a chat message, connecting
 * AttachmentContent's callbacks to small remembered handler factories for viewing images, playing
 * and seeking audio, starting and cancelling downloads, opening video and opening saved files.
 * Download progress is looked up by attachment id in the shared downloads map, and the current
 * audio state is read from audioState, so a change to either recomposes the attachment.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AudioPlaybackController
import com.galrinia.chat.media.AudioUiState
import com.galrinia.chat.media.MediaRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Remembered against all fourteen inputs, so the returned lambda is replaced whenever any of them
 * changes; item must be a ConversationItem.MessageItem, because the cast below throws for any
 * other kind.
 */
@Composable
internal fun rememberAttachmentItemContent(
    item: ConversationItem,
    media: MediaRepository,
    viewerImage: MutableState<AttachmentMeta?>,
    audio: AudioPlaybackController,
    scope: CoroutineScope,
    context: Context,
    onSessionExpired: () -> Unit,
    downloads: MutableState<Map<String, DownloadUi>>,
    safSaver: ManagedActivityResultLauncher<String, Uri?>,
    downloadJobs: MutableMap<String, Job?>,
    viewerVideo: MutableState<AttachmentMeta?>,
    audioState: State<AudioUiState?>,
    snackbarHostState: SnackbarHostState,
    pendingSafSave: MutableState<AttachmentMeta?>,
): @Composable ((a: AttachmentMeta, openMenu: () -> Unit) -> Unit) = remember(
    item, media, viewerImage, audio, scope, context, onSessionExpired, downloads,
    safSaver, downloadJobs, viewerVideo, audioState, snackbarHostState, pendingSafSave,
) {
    // The handler factories are called inside this lambda, so each one is remembered where the
    // lambda is invoked; an attachment with no entry in downloads gets a null download.
    @Composable { a: AttachmentMeta, openMenu: () -> Unit ->
        AttachmentContent(
            a = a,
            isMine = (item as ConversationItem.MessageItem).message.isMine,
            mediaRepo = media,
            audioState = audioState.value,
            download = downloads.value[a.id],
            onViewImage = rememberViewerImage(viewerImage),
            onToggleAudio = rememberAudioToggle(
                audio,
                scope,
                media,
                context,
                onSessionExpired,
                snackbarHostState,
            ),
            onSeek = rememberAudioSeek(audio),
            onDownload = rememberDownloadStarter(
                safSaver,
                context,
                downloadJobs,
                scope,
                downloads,
                pendingSafSave,
                snackbarHostState,
                media,
                onSessionExpired,
            ),
            onCancelDownload = rememberDownloadCancel(downloadJobs, downloads),
            onOpenVideo = rememberVideoViewerOpen(audio, viewerVideo),
            onOpenSaved = rememberOpenSaved(context, scope, snackbarHostState),
            onOpenMenu = openMenu,
        )
    }
}

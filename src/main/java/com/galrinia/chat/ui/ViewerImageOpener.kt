package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta

/** Open an image attachment in the full-screen viewer overlay. */
@Composable
internal fun rememberViewerImage(
    viewerImage: MutableState<AttachmentMeta?>,
): (AttachmentMeta) -> Unit =
    remember(viewerImage) { { m: AttachmentMeta -> viewerImage.value = m } }

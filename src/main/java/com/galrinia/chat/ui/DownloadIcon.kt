/*
 * Draws a download icon in a tint the caller chooses; the image viewer passes white.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galrinia.chat.R
import com.galrinia.chat.media.AttachmentMeta

/** Icono de descarga con la descripción accesible `download_action` del adjunto. */
@Composable
fun DownloadIcon(meta: AttachmentMeta, tint: Color) {
    // The attachment's name fills the download_action string's argument, so screen readers
    // announce which file each icon downloads.
    Icon(
        Icons.Filled.Download,
        contentDescription = stringResource(R.string.download_action, meta.name),
        tint = tint,
    )
}

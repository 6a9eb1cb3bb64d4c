package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galrinia.chat.media.AttachmentMeta

/** Icono de descarga del visor de imágenes, en blanco. */
@Composable
internal fun ImageViewerDownloadIcon(meta: AttachmentMeta) =
    DownloadIcon(meta, Color.White)

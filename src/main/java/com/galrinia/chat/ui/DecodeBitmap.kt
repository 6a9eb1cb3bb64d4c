package com.galrinia.chat.ui

import android.graphics.Bitmap

import com.galrinia.chat.media.FileFetch
import com.galrinia.chat.media.ImageDecode

/** Decodifica la imagen ya descargada para el visor, con límite 2048. */
internal suspend fun decodeBitmap(fetch: FileFetch): Bitmap? {
    // Callers must pass FileFetch.Ok; any other result throws ClassCastException here.
    val ok = fetch as FileFetch.Ok
    return ImageDecode.decodeFile(ok.file, 2048)
}

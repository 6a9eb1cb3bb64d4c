/*
 * Saves bytes from a caller's write callback either into the shared Downloads collection or into a
 * document uri the caller already holds, returning a SaveResult. Both paths hand an OutputStream
 * to the callback. Both turn a missing stream or any thrown exception into a Network failure. Both
 * remove the destination whenever the write did not end in Ok, so no partial file is left behind.
 */
package com.galrinia.chat.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import java.io.OutputStream

object DownloadSaver {

    /**
     * True from Android Q (API 29), where the MediaStore Downloads collection, RELATIVE_PATH and
     * IS_PENDING used by saveToDownloads exist.
     */
    val savesDirectly: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun saveToDownloads(
        context: Context,
        name: String,
        mimeType: String,
        write: (OutputStream) -> DownloadResult,
    ): SaveResult {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, FilePolicy.sanitizeFileName(name))
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // Keeps the new entry hidden from other apps until it is published after a successful
            // write.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = try {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        } catch (_: Exception) {
            null
        } ?: return SaveResult.Failed(MediaError.Network("MEDIASTORE_INSERT"))

        // This default stands when openOutputStream returns null. Otherwise it is replaced by the
        // callback's result, or by a failure named after the caught exception's class.
        var result: DownloadResult = DownloadResult.Failed(MediaError.Network("MEDIASTORE_OPEN"))
        try {
            resolver.openOutputStream(uri)?.use { result = write(it) }
                ?: run { result = DownloadResult.Failed(MediaError.Network("MEDIASTORE_OPEN")) }
        } catch (e: Exception) {
            result = DownloadResult.Failed(MediaError.Network(e.javaClass.simpleName))
        }
        try {
            // Ok clears IS_PENDING to publish the file. Failed or Cancelled deletes the pending
            // entry instead.
            if (result is DownloadResult.Ok) {
                val publish = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                resolver.update(uri, publish, null, null)
            } else {
                resolver.delete(uri, null, null)
            }
        } catch (_: Exception) {
            // Best-effort cleanup; never let it mask the original failure.
        }
        return result.toSave(uri, mimeType)
    }

    fun saveToUri(
        context: Context,
        uri: Uri,
        mimeType: String,
        write: (OutputStream) -> DownloadResult,
    ): SaveResult {
        val resolver = context.contentResolver
        val result = try {
            resolver.openOutputStream(uri, "w")?.use { write(it) }
                ?: DownloadResult.Failed(MediaError.Network("SAF_OPEN"))
        } catch (e: Exception) {
            DownloadResult.Failed(MediaError.Network(e.javaClass.simpleName))
        }
        // Both Failed and Cancelled writes delete the target document.
        if (result !is DownloadResult.Ok) {
            try {
                DocumentsContract.deleteDocument(resolver, uri)
            } catch (_: Exception) {
                // Best-effort cleanup of a half-written or pre-created document.
            }
        }
        return result.toSave(uri, mimeType)
    }
}

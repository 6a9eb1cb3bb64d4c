/*
 * Converts a DownloadResult into the matching SaveResult; only success carries the uri and MIME
 * type.
 */
package com.galrinia.chat.media

import android.net.Uri

internal fun DownloadResult.toSave(uri: Uri, mimeType: String): SaveResult = when (this) {
    is DownloadResult.Ok -> SaveResult.Ok(uri, mimeType)
    is DownloadResult.Failed -> SaveResult.Failed(error)
    DownloadResult.Cancelled -> SaveResult.Cancelled
}

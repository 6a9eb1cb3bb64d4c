/*
 * Result of fetching a local File: the file, an error, or cancellation.
 */
package com.galrinia.chat.media

import java.io.File

sealed class FileFetch {
    data class Ok(val file: File) : FileFetch()

    data class Failed(val error: MediaError) : FileFetch()

    data object Cancelled : FileFetch()
}

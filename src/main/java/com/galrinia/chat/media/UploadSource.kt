package com.galrinia.chat.media

import java.io.InputStream

/**
 * What a send-side composer hands the upload engine. The engine streams
 * from [open] without buffering the whole file.
 */
interface UploadSource {
    val fileName: String
    /**
     * StreamingBody parses this as Content-Type and sends none if it cannot be parsed.
     */
    val mimeType: String

    /** Exact byte count. */
    val size: Long

    /** Opens a stream over the source's bytes. */
    fun open(): InputStream
}

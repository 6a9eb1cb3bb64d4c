package com.galrinia.chat.media

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * A [RequestBody] that streams an [UploadSource] without ever materializing
 * it in memory, reporting `(bytesWritten, totalBytes)` as it goes.
 *
 * Progress callbacks happen on the thread that calls [writeTo].
 */
internal class StreamingBody(
    private val source: UploadSource,
    private val onProgress: (bytesWritten: Long, totalBytes: Long) -> Unit,
    private val contentType: MediaType? = source.mimeType.toMediaTypeOrNull(),
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    /** Content-Length is the size the source promises. */
    override fun contentLength(): Long = source.size

    override fun writeTo(sink: BufferedSink) {
        source.open().source().use { input ->
            val total = source.size
            var written = 0L
            while (true) {
                // Each read appends at most SEGMENT bytes straight into the sink's buffer, so no
                // copy of the file is held.
                val read = input.read(sink.buffer, SEGMENT)
                if (read < 0L) break
                written += read
                // The source grew past its promised size: stop writing so memory
                // stays bounded.
                if (written > total) throw SourceChangedException()
                // Pushes full segments downstream every pass, so the buffer never holds more than
                // a partial segment plus one read.
                sink.emitCompleteSegments()
                // Reported only after the size check passes, so written never exceeds total in a
                // callback.
                onProgress(written, total)
            }
            // The source shrank below its promised size.
            if (written != total) throw SourceChangedException()
        }
    }

    private companion object {
        /**
         * 64 KiB, the most bytes taken per read.
         */
        const val SEGMENT = 64 * 1024L
    }
}

package com.galrinia.chat.media

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * A user-picked file that passed the [FilePolicy] check, held as an [UploadSource] whose bytes are
 * re-opened on each [open] rather than kept in memory.
 *
 * Two backing strategies, both satisfying the same contract ("re-opens the bytes each call; EOF
 * when drained; caller closes"):
 *  - **Provider-backed** ([inspect] when the provider reports `OpenableColumns.SIZE`): no copy;
 *    each [open] calls `resolver.openInputStream(uri)`.
 *  - **Staged** ([inspect] when the size column is missing): the picked URI is streamed once into
 *    a file in the staging directory with a hard byte ceiling, then opened from that local file on
 *    each [open].
 */
class PickedFile private constructor(
    override val fileName: String,
    override val mimeType: String,
    override val size: Long,
    private val opener: () -> InputStream,
) : UploadSource {

    /**
     * Each call returns a new stream positioned at the start; the caller closes it.
     */
    override fun open(): InputStream = opener()

    sealed class Inspect {
        /** Accepted. */
        data class Ok(val file: PickedFile, val kind: MediaKind) : Inspect()

        /** Reject with [reason]; [name] is the sanitized filename, if one is known. */
        data class Blocked(val reason: BlockReason, val name: String? = null) : Inspect()

        /** The provider could not be read at all. */
        data object Unreadable : Inspect()
    }

    companion object {
        /**
         * Resolve [uri]'s name / MIME / size via [resolver], run [FilePolicy.checkUpload] on them and
         * the first bytes of the stream, and either pin it as a lazy streaming source (known size) or
         * stage it to a file in [stagingDir] with hard byte ceiling [maxBytes].
         *
         * Performs blocking provider I/O. A `SecurityException`, `IOException` or
         * `IllegalArgumentException` from the provider is reported as [Inspect.Unreadable] instead of
         * being thrown.
         */
        fun inspect(
            resolver: ContentResolver,
            uri: Uri,
            stagingDir: File,
            maxBytes: Long = 26_214_400L,
        ): Inspect {
            return try {
                var name: String? = null
                var reported: Long? = null

                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                            name = if (nameIdx >= 0 && !c.isNull(nameIdx)) c.getString(nameIdx) else null
                            // A negative size is treated like a missing one, so such a pick is
                            // staged rather than streamed.
                            reported = if (sizeIdx >= 0 && !c.isNull(sizeIdx)) c.getLong(sizeIdx).takeIf { it >= 0 } else null
                        }
                    }

                val mime = resolver.getType(uri)

                // Read only a short head of the stream for the policy check — never the whole file.
                // A provider not readable here is reported as Unreadable.
                val headBuf = ByteArray(16)
                // A null stream means the provider cannot serve the bytes, so inspection stops as
                // Unreadable.
                val headLen: Int = resolver.openInputStream(uri)?.use { ins ->
                    readFully(ins, headBuf)
                } ?: return Inspect.Unreadable
                // Files shorter than 16 bytes give a shorter head; the policy sees only bytes
                // actually read.
                val head = headBuf.copyOf(headLen)

                // With no reported size the policy cannot judge length; staging enforces maxBytes
                // later.
                val verdict = FilePolicy.checkUpload(name, mime, reported, head, maxBytes)
                when (verdict) {
                    is PolicyVerdict.Blocked ->
                        Inspect.Blocked(verdict.reason, name?.let { FilePolicy.sanitizeFileName(it, "attachment") })
                    is PolicyVerdict.Allowed -> {
                        // reported is assigned inside the query lambda, so it is copied to a val
                        // for the null check to smart-cast.
                        val trusted = reported
                        if (trusted != null) {
                            // Provider reports a size → stream lazily straight from the provider on
                            // each open(), with no local copy.
                            val opener: () -> InputStream = { resolver.openInputStream(uri) ?: throw FileNotFoundException() }
                            Inspect.Ok(PickedFile(verdict.safeName, verdict.mimeType, trusted, opener), verdict.kind)
                        } else {
                            // An IOException thrown while staging reaches the catch blocks below
                            // and becomes Unreadable.
                            stage(resolver, uri, stagingDir, maxBytes, verdict)
                        }
                    }
                }
            } catch (_: SecurityException) {
                Inspect.Unreadable
            } catch (_: IOException) {
                Inspect.Unreadable
            } catch (_: IllegalArgumentException) {
                // The provider rejected the URI: treat like any other unreadable pick.
                Inspect.Unreadable
            }
        }

        /**
         * No reported size: stream the picked bytes to a staging file, bounded by [maxBytes] through
         * [AttachmentsApi.copyBounded]. An over-limit copy is blocked as TOO_LARGE, an empty one as
         * EMPTY; otherwise the staged file backs the result and is deleted on exit.
         */
        @Throws(IOException::class)
        private fun stage(
            resolver: ContentResolver,
            uri: Uri,
            stagingDir: File,
            maxBytes: Long,
            verdict: PolicyVerdict.Allowed,
        ): Inspect {
            // A staging directory that cannot be created makes the pick Unreadable instead of
            // throwing.
            if (!stagingDir.isDirectory && !stagingDir.mkdirs()) return Inspect.Unreadable
            val staged = File.createTempFile("upload", ".bin", stagingDir)
            val total: Long = try {
                resolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(staged).use { out ->
                        AttachmentsApi.copyBounded(input, out, maxBytes, -1L) { _, _ -> }
                    }
                } ?: -2L // the provider returned no stream
            } catch (e: Exception) {
                // Remove the partial staging file before propagating the failure.
                staged.delete()
                // Only SecurityException, IOException and IllegalArgumentException are turned into
                // Unreadable by inspect; anything else propagates.
                throw e
            }
            return when {
                // Must precede the total < 0 branch, because the -2 sentinel is itself negative.
                total == -2L -> {
                    staged.delete()
                    Inspect.Unreadable
                }
                // Every other negative result from copyBounded is handled as over the limit.
                total < 0 -> {
                    staged.delete()
                    Inspect.Blocked(BlockReason.TOO_LARGE, verdict.safeName)
                }
                total == 0L -> {
                    staged.delete()
                    Inspect.Blocked(BlockReason.EMPTY, verdict.safeName)
                }
                else -> {
                    // The staged file backs every later open(); it is removed when the process exits.
                    staged.deleteOnExit()
                    val stagedFile = staged
                    // The reported size is the staged byte count, so it always matches what open()
                    // reads.
                    val opener: () -> InputStream = { stagedFile.inputStream() }
                    Inspect.Ok(PickedFile(verdict.safeName, verdict.mimeType, total, opener), verdict.kind)
                }
            }
        }

        /** Read up to buffer size, looping for the provider's short reads; never throws on EOF. */
        @Throws(IOException::class)
        private fun readFully(input: InputStream, buf: ByteArray): Int {
            var total = 0
            // Stops early only when read returns -1; the result is below buf.size just at EOF.
            while (total < buf.size) {
                val n = input.read(buf, total, buf.size - total)
                if (n < 0) break
                total += n
            }
            return total
        }
    }
}

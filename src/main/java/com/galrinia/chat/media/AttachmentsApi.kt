/*
 * Builds HTTPS URLs and requests for uploading, deleting and downloading attachments, thumbnails
 * and room pictures on one domain, and every request carries the auth token as a cookie. Uploads
 * run in a loop that first tries a multipart PUT and may retry once with a version taken from a
 * 422 response header. After a 500 on the first multipart attempt, the loop falls back to a POST
 * that carries its metadata in headers. The advertised version and the legacy flag for each domain
 * live in companion maps, so all instances for the same domain share them. Downloads stream
 * through copyBounded under a byte cap, and each call is attached to a CancelHandle before it
 * runs.
 */
package com.galrinia.chat.media

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/** One API for every attachment operation, over the chat server's REST surface. */
class AttachmentsApi(
    client: OkHttpClient,
    private val serverDomain: String,
    private val authToken: String,
) {
    /**
     * Derives a client with a 15 s connect timeout and 60 s read and write timeouts, and leaves
     * the caller's client unchanged.
     */
    private val client = client.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Per-server state shared across instances through the companion's maps.
    private var knownServerVersion: String?
        get() = serverVersions[serverDomain]
        set(version) {
            // Assigning null is ignored, so a version cached for a domain is never cleared through
            // this property.
            if (version != null) serverVersions[serverDomain] = version
        }

    /**
     * Reads and writes membership of serverDomain in legacyServers: true adds the domain and false
     * removes it.
     */
    private var knownLegacy: Boolean
        get() = serverDomain in legacyServers
        set(value) {
            if (value) legacyServers.add(serverDomain) else legacyServers.remove(serverDomain)
        }

    /**
     * Every URL is https on serverDomain under services/chats. addPathSegment percent-encodes each
     * segment, and an invalid host makes the builder throw IllegalArgumentException.
     */
    private fun base() = HttpUrl.Builder().scheme("https").host(serverDomain)
        .addPathSegment("services").addPathSegment("chats")

    fun uploadUrl(roomId: String): HttpUrl =
        base().addPathSegment("rooms").addPathSegment(requireSafe(roomId))
            .addPathSegment("attachments").build()

    fun attachmentUrl(fileId: String): HttpUrl =
        base().addPathSegment("attachments").addPathSegment(requireSafe(fileId)).build()

    fun downloadUrl(fileId: String): HttpUrl =
        base().addPathSegment("attachments").addPathSegment(requireSafe(fileId))
            .addPathSegment("download").build()

    /**
     * The trailing empty segment produces a final slash, as in
     * .../preview/image/{id}/{area}/thumbnail/. When normalizeArea returns null, requireNotNull
     * throws IllegalArgumentException with the message "area".
     */
    fun thumbnailUrl(fileId: String, area: String): HttpUrl =
        base().addPathSegment("preview").addPathSegment("image")
            .addPathSegment(requireSafe(fileId))
            .addPathSegment(requireNotNull(AttachmentStanza.normalizeArea(area)) { "area" })
            .addPathSegment("thumbnail").addPathSegment("").build()

    fun roomPictureUrl(roomId: String): HttpUrl =
        base().addPathSegment("rooms").addPathSegment(requireSafe(roomId))
            .addPathSegment("picture").build()

    /**
     * Throws IllegalArgumentException when isSafeId rejects the id; upload, delete, download and
     * downloadThumbnail turn that into Network("INVALID_URL").
     */
    private fun requireSafe(id: String): String {
        require(AttachmentStanza.isSafeId(id)) { "unsafe id" }
        return id
    }

    /**
     * Uses header rather than addHeader, so any earlier Cookie header is replaced.
     */
    private fun auth(builder: Request.Builder): Request.Builder =
        builder.header("Cookie", "ZM_AUTH_TOKEN=$authToken")

    fun upload(
        roomId: String,
        source: UploadSource,
        messageId: String,
        description: String?,
        replyId: String? = null,
        area: String? = null,
        handle: CancelHandle = CancelHandle(),
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): UploadResult {
        // Starts from the version cached for this domain, which may be null.
        var advertised = knownServerVersion
        // Limits the version retry after a 422 to a single attempt.
        var retried = false
        // Set once a multipart attempt fell back to the legacy request.
        var legacy = false
        // Counts loop passes; the legacy fallback after a 500 is allowed only on pass 1.
        var attempt = 0
        while (true) {
            attempt++
            val multipart = !legacy && !knownLegacy && ApiVersion.supportsMultipart(advertised) != false
            // An unusable host or id makes no request: it is a failed upload, not an exception.
            val req = try {
                // Multipart is used unless this loop already fell back, the domain is marked
                // legacy, or supportsMultipart returns false for the advertised version; a null
                // result still allows multipart.
                if (multipart)
                    multipartRequest(roomId, source, messageId, description, replyId, area, advertised, onProgress)
                else
                    legacyRequest(roomId, source, messageId, description, replyId, area, advertised, onProgress)
            } catch (e: IllegalArgumentException) {
                return UploadResult.Failed(MediaError.Network("INVALID_URL"))
            }
            // The lambda yields Retry, LegacyFallback or an UploadResult, and execute adds Failure
            // for transport errors and for a handle cancelled before the call.
            val out = execute(req, handle) { resp ->
                when {
                    // A retry needs a non-empty, parseable header version that differs from the
                    // one sent, a multipart attempt and no earlier retry; otherwise the result is
                    // Rejected(422).
                    resp.code == 422 -> {
                        val fix = resp.header(API_VERSION_HEADER)?.trim()?.takeIf { it.isNotEmpty() }
                        if (!legacy && fix != null && fix != advertised && ApiVersion.parse(fix) != null && !retried) {
                            Retry(fix)
                        } else {
                            UploadResult.Failed(MediaError.Rejected(422))
                        }
                    }
                    // Example: when a 422 retry makes the next pass attempt 2, a 500 on that pass
                    // falls through to errorFor and gives Rejected(500).
                    resp.code == 500 && multipart && attempt == 1 -> LegacyFallback
                    resp.isSuccessful -> {
                        // A successful legacy upload marks the domain legacy, so later uploads
                        // from any instance skip multipart.
                        if (!multipart) knownLegacy = true
                        val advertisedHeader = resp.header(API_VERSION_HEADER)?.trim()
                        // Only a parseable header replaces the cached version.
                        if (ApiVersion.parse(advertisedHeader) != null) knownServerVersion = advertisedHeader
                        val id = try {
                            val body = resp.body
                            // Parses the body only when its declared length is at most
                            // MAX_JSON_BYTES; an unknown length of -1 also passes. A bad, unsafe
                            // or unreadable id gives Ok(null), not a failure.
                            if (body != null && body.contentLength() <= MAX_JSON_BYTES)
                                JSONObject(body.string()).optString("id").takeIf(AttachmentStanza::isSafeId)
                            else null
                        } catch (e: Exception) {
                            null
                        }
                        UploadResult.Ok(id)
                    }
                    else -> UploadResult.Failed(errorFor(resp.code))
                }
            }
            // Retry caches the new version for the domain and loops again. LegacyFallback loops
            // again in legacy mode. A Failure becomes Cancelled if the handle was cancelled, and
            // anything else becomes Network("UNKNOWN").
            when (out) {
                is Retry -> { advertised = out.version; retried = true; knownServerVersion = out.version; continue }
                LegacyFallback -> { legacy = true; continue }
                is UploadResult -> return out
                is Failure -> return if (handle.cancelled) UploadResult.Cancelled
                else UploadResult.Failed(out.error)
                else -> return UploadResult.Failed(MediaError.Network("UNKNOWN"))
            }
        }
    }

    /**
     * A cancelled or broken call is reported as Failed here, never as a separate cancelled result.
     */
    fun delete(fileId: String, handle: CancelHandle = CancelHandle()): DeleteResult {
        val req = try {
            auth(Request.Builder().url(attachmentUrl(fileId))).delete().build()
        } catch (e: IllegalArgumentException) {
            return DeleteResult.Failed(MediaError.Network("INVALID_URL"))
        }
        return when (val out = execute(req, handle) { resp ->
            if (resp.isSuccessful) DeleteResult.Ok else DeleteResult.Failed(errorFor(resp.code))
        }) {
            is DeleteResult -> out
            is Failure -> DeleteResult.Failed(out.error)
            else -> DeleteResult.Failed(MediaError.Network("UNKNOWN"))
        }
    }

    /**
     * Streams the file into sink and fails with TooLarge past maxBytes; sink can already hold some
     * bytes when that happens.
     */
    fun download(
        fileId: String,
        sink: OutputStream,
        maxBytes: Long,
        handle: CancelHandle = CancelHandle(),
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): DownloadResult {
        val req = try {
            auth(Request.Builder().url(downloadUrl(fileId))).get().build()
        } catch (e: IllegalArgumentException) {
            return DownloadResult.Failed(MediaError.Network("INVALID_URL"))
        }
        return streamGet(req, sink, maxBytes, handle, onProgress)
    }

    /**
     * Same as download but for the thumbnail URL, with no progress reporting.
     */
    fun downloadThumbnail(
        fileId: String,
        area: String,
        sink: OutputStream,
        maxBytes: Long,
        handle: CancelHandle = CancelHandle(),
    ): DownloadResult {
        val req = try {
            auth(Request.Builder().url(thumbnailUrl(fileId, area))).get().build()
        } catch (e: IllegalArgumentException) {
            return DownloadResult.Failed(MediaError.Network("INVALID_URL"))
        }
        return streamGet(req, sink, maxBytes, handle) { _, _ -> }
    }

    /**
     * Fetches a room's picture with its own call timeout.
     * @return the HTTP code with the body (413 past 2 MiB), or -1 when the request failed.
     */
    fun fetchRoomPicture(roomId: String, timeoutMs: Long = 4000): Pair<Int, ByteArray?> {
        // callTimeout bounds the whole call, connect through body read, on a derived client that
        // keeps the other timeouts.
        val bounded = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        val req = auth(Request.Builder().url(roomPictureUrl(roomId))).get().build()
        return try {
            bounded.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return resp.code to null
                val body = resp.body ?: return resp.code to null
                // A declared length over 2 MiB is refused before reading; an unknown length is
                // read under the same 2 MiB bound.
                if (body.contentLength() > 2L * 1024 * 1024) return 413 to null
                val out = ByteArrayOutputStream()
                // Passes -1 as the total because the length is not known in advance; a result of
                // -1 means the 2 MiB cap was exceeded and maps to 413.
                val size = copyBounded(body.byteStream(), out, 2L * 1024 * 1024, -1, { _, _ -> })
                if (size < 0) 413 to null else resp.code to out.toByteArray()
            }
        } catch (e: IOException) {
            -1 to null
        }
    }

    private fun streamGet(
        request: Request,
        sink: OutputStream,
        maxBytes: Long,
        handle: CancelHandle,
        onProgress: (Long, Long) -> Unit,
    ): DownloadResult {
        // Checking first avoids creating a call for a handle that was already cancelled.
        if (handle.cancelled) return DownloadResult.Cancelled
        val call = client.newCall(request)
        // Attaching before execute lets the handle cancel the call while it blocks.
        handle.attach(call)
        return try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) return DownloadResult.Failed(errorFor(resp.code))
                val body = resp.body ?: return DownloadResult.Failed(MediaError.Network("EMPTY_BODY"))
                val length = body.contentLength()
                // A declared length over maxBytes fails without reading. With an unknown length,
                // copyBounded may write part of the body to sink before it returns -1.
                if (length > maxBytes) return DownloadResult.Failed(MediaError.TooLarge)
                val copied = copyBounded(body.byteStream(), sink, maxBytes, length, onProgress)
                if (copied < 0) DownloadResult.Failed(MediaError.TooLarge)
                else DownloadResult.Ok(copied, body.contentType()?.toString())
            }
        } catch (e: IOException) {
            // An IOException raised after cancellation is reported as Cancelled rather than as a
            // network error.
            if (handle.cancelled) DownloadResult.Cancelled
            else DownloadResult.Failed(MediaError.Network(e.javaClass.simpleName))
        }
    }

    internal fun multipartRequest(
        roomId: String,
        source: UploadSource,
        messageId: String,
        description: String?,
        replyId: String?,
        area: String?,
        version: String?,
        onProgress: (Long, Long) -> Unit,
    ): Request {
        // The parts go in this order: file, contentLength, then optional description, messageId,
        // optional replyId and optional area; the body is sent as a PUT.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", source.fileName, StreamingBody(source, onProgress))
            .addFormDataPart("contentLength", source.size.toString())
        if (!description.isNullOrBlank()) body.addFormDataPart("description", description)
        body.addFormDataPart("messageId", messageId)
        if (!replyId.isNullOrBlank()) body.addFormDataPart("replyId", replyId)
        AttachmentStanza.normalizeArea(area)?.let { body.addFormDataPart("area", it) }
        val request = auth(Request.Builder().url(uploadUrl(roomId))).let {
            if (version != null) it.header(API_VERSION_HEADER, version) else it
        }
        return request.put(body.build()).build()
    }

    internal fun legacyRequest(
        roomId: String,
        source: UploadSource,
        messageId: String,
        description: String?,
        replyId: String?,
        area: String?,
        version: String?,
        onProgress: (Long, Long) -> Unit,
    ): Request {
        // Metadata travels in headers, and fileName and description are escaped with charToUnicode
        // because OkHttp rejects non-ASCII header values; the raw file is the POST body.
        val builder = auth(Request.Builder().url(uploadUrl(roomId)))
            .header("fileName", charToUnicode(source.fileName))
            .header("mimeType", source.mimeType)
            .header("messageId", messageId)
        if (!description.isNullOrBlank()) builder.header("description", charToUnicode(description))
        if (!replyId.isNullOrBlank()) builder.header("replyId", replyId)
        AttachmentStanza.normalizeArea(area)?.let { builder.header("area", it) }
        if (version != null) builder.header(API_VERSION_HEADER, version)
        return builder.post(StreamingBody(source, onProgress, null)).build()
    }

    /**
     * These private markers are the only values besides results that the upload loop's when
     * distinguishes.
     */
    private data class Retry(val version: String)
    private data object LegacyFallback
    private data class Failure(val error: MediaError)

    // Runs the call and maps its response; transport errors come back as a Failure.
    private fun <T> execute(request: Request, handle: CancelHandle, onResponse: (Response) -> T): Any? {
        /**
         * A handle cancelled before the call returns Network("Cancelled"), and upload reports that
         * as Cancelled.
         */
        if (handle.cancelled) return Failure(MediaError.Network("Cancelled"))
        val call = client.newCall(request)
        handle.attach(call)
        return try {
            call.execute().use { onResponse(it) }
        } catch (e: SourceChangedException) {
            Failure(MediaError.SourceChanged)
        } catch (e: IOException) {
            Failure(MediaError.Network(e.javaClass.simpleName))
        }
    }

    companion object {
        const val API_VERSION_HEADER = "X-WSC-API-VERSION"

        /**
         * Caps the upload response size that is parsed for an id at 64 KiB.
         */
        private const val MAX_JSON_BYTES = 64 * 1024L

        // Advertised API version and legacy-only servers per domain, kept for the process lifetime.
        internal val serverVersions = ConcurrentHashMap<String, String>()
        internal val legacyServers: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Any unlisted code, including 422 and 500, becomes Rejected with that code.
         */
        fun errorFor(code: Int): MediaError = when (code) {
            401 -> MediaError.Unauthorized
            403 -> MediaError.Forbidden
            404 -> MediaError.NotFound
            413 -> MediaError.TooLarge
            else -> MediaError.Rejected(code)
        }

        // Escapes every UTF-16 code unit as a backslash-u escape with four hex digits;
        // a surrogate pair becomes two escapes.
        fun charToUnicode(text: String): String = buildString(text.length * 6) {
            for (c in text) {
                append("\\u").append(String.format(Locale.ROOT, "%04x", c.code))
            }
        }

        /**
         * Reads go through one 64 KiB buffer per call.
         */
        private const val CHUNK = 64 * 1024

        /** Copies input to output; returns the byte count, or -1 once more than maxBytes were read. */
        @Throws(IOException::class)
        fun copyBounded(
            input: InputStream,
            output: OutputStream,
            maxBytes: Long,
            total: Long,
            onProgress: (Long, Long) -> Unit,
        ): Long {
            // Example: with maxBytes 100 and two 64-byte reads, done reaches 128 on the second
            // read, so it returns -1 having written only the first 64 bytes.
            val buffer = ByteArray(CHUNK)
            var done = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                done += read
                if (done > maxBytes) return -1
                output.write(buffer, 0, read)
                // Reports the running byte count with the caller's total, which is -1 when the
                // length is unknown.
                onProgress(done, total)
            }
            // Flushes only when the input ends; the over-limit return skips the flush.
            output.flush()
            return done
        }
    }
}

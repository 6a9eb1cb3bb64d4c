package com.galrinia.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.LruCache
import com.galrinia.chat.auth.AuthApi
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Фасад медиа-слоя, сшивающий [AttachmentsApi] (сеть), [MediaCache] (кэш на диске), [ImageDecode] (битмапы) и
 * экспорт в «Загрузки»/SAF.
 *
 * Функции `suspend`; блокирующая работа уходит в `Dispatchers.IO`, ошибки приходят как типизированные
 * [MediaError]/[SaveResult]/[FileFetch].
 *
 * ### Отмена
 * Каждая долгая операция (загрузка/скачивание) получает [CancelHandle] и параллельно watcher-job,
 * который дёргает `cancel()` при отмене корутины.
 *
 * ### Ключ кэша
 * `"$serverDomain|$userId|$fileId|$variant"` — разные серверы / аккаунты (incl. гость, `userId == null`)
 * не делят кэш. `variant` ∈ `original` / `thumb` / `thumb-mem`.
 */
class MediaRepository(
    context: Context,
    private val serverDomain: String,
    private val authToken: String,
    private val userId: String?,
) {
    private val appContext = context.applicationContext
    private val api = AttachmentsApi(sharedClient, serverDomain, authToken)
    private val cache = MediaCache(File(appContext.cacheDir, "media"))

    /** Каталог для подготовки файлов к загрузке. */
    val stagingDir: File = File(appContext.cacheDir, "upload-staging")

    // region Кэш-ключи

    private fun cacheKey(fileId: String, variant: String): String = "$serverDomain|${userId ?: ""}|$fileId|$variant"

    // endregion

    // region Загрузка / удаление

    /**
     * Загружает [source] в [roomId].
     *
     * @param description текст подписи.
     * @param replyId id цитируемого сообщения или `null`.
     * @param onProgress колбэк прогресса в байтах.
     */
    suspend fun upload(
        roomId: String,
        source: UploadSource,
        messageId: String,
        description: String,
        replyId: String? = null,
        onProgress: (Long, Long) -> Unit,
    ): UploadResult = cancellable { handle ->
        api.upload(
            roomId = roomId,
            source = source,
            messageId = messageId,
            description = description,
            replyId = replyId,
            handle = handle,
            onProgress = onProgress,
        )
    }

    /** Удаляет вложение; при успехе выбрасывает его превью из памяти. */
    suspend fun deleteAttachment(fileId: String): DeleteResult = cancellable { handle ->
        api.delete(fileId, handle)
    }.also { result ->
        if (result is DeleteResult.Ok) thumbnails.remove(cacheKey(fileId, "thumb-mem"))
    }

    // endregion

    // region Скачивание

    /** Bitmap-превью для строки ленты — сначала thumbnail-эндпоинт, не полный оригинал. */
    suspend fun thumbnail(meta: AttachmentMeta): Bitmap? {
        // The memory key "thumb-mem" is separate from the disk key "thumb", so the bitmap and the
        // downloaded file are cached independently.
        val key = cacheKey(meta.id, "thumb-mem")
        thumbnails.get(key)?.let { return it }
        val edge = THUMB_EDGE_PX
        val file = (cachedOrFetch(cacheKey(meta.id, "thumb")) { handle, out ->
            api.downloadThumbnail(meta.id, "${edge}x$edge", out, 26_214_400L, handle)
        } as? FileFetch.Ok)?.file
        // Decoding targets edge * 2, that is 640 px for the 320 px thumbnail size.
        val bmp = file?.let { withContext(Dispatchers.IO) { ImageDecode.decodeFile(it, edge * 2) } }
            // Если превью не получено или не декодируется — декодим оригинал.
            ?: (imageFile(meta) as? FileFetch.Ok)?.file
                ?.let { withContext(Dispatchers.IO) { ImageDecode.decodeFile(it, edge * 2) } }
        // Only a decoded bitmap is stored. A failure is not cached and is retried on the next
        // call.
        return bmp?.also { thumbnails.put(key, it) }
    }

    /** Полный оригинал картинки (с дисковым кэшем). */
    suspend fun imageFile(meta: AttachmentMeta): FileFetch {
        // A missing size counts as 0 and passes this check. The same 25 MiB (26_214_400) limit is
        // still passed to the download.
        if ((meta.size ?: 0L) > 26_214_400L) return FileFetch.Failed(MediaError.TooLarge)
        return cachedOrFetch(cacheKey(meta.id, "original")) { handle, out ->
            api.download(meta.id, out, 26_214_400L, handle)
        }
    }

    /** Файл аудио для плеера; кэш ключуется по fileId. */
    suspend fun audioFile(meta: AttachmentMeta, onProgress: (Long, Long) -> Unit = { _, _ -> }): FileFetch {
        // 52_428_800 is 50 MiB. Image, audio and video share the "original" key, so one file id is
        // downloaded once whichever accessor asks first.
        if ((meta.size ?: 0L) > 52_428_800L) return FileFetch.Failed(MediaError.TooLarge)
        return cachedOrFetch(cacheKey(meta.id, "original")) { handle, out ->
            api.download(meta.id, out, 52_428_800L, handle, onProgress)
        }
    }

    /** Видео-оригинал — тот же fileId-ключ кэша, что у [audioFile]; слишком большой файл даёт `TooLarge` до скачивания. */
    suspend fun videoFile(meta: AttachmentMeta, onProgress: (Long, Long) -> Unit = { _, _ -> }): FileFetch {
        // 104_857_600 is 100 MiB.
        if ((meta.size ?: 0L) > 104_857_600L) return FileFetch.Failed(MediaError.TooLarge)
        return cachedOrFetch(cacheKey(meta.id, "original")) { handle, out ->
            api.download(meta.id, out, 104_857_600L, handle, onProgress)
        }
    }

    // endregion

    // region Сохранение в «Загрузки»

    /**
     * Сохраняет вложение в «Загрузки» напрямую из потока, без кэш-шага.
     *
     * @return результат [DownloadSaver]; ниже API 29 — [SaveResult.Failed] с `NEEDS_SAF`.
     */
    suspend fun saveToDownloads(meta: AttachmentMeta, onProgress: (Long, Long) -> Unit = { _, _ -> }): SaveResult {
        // Blocked attachments are refused before any network call.
        if (meta.blockReason != null) return SaveResult.Failed(MediaError.Forbidden)
        // 536_870_912 is 512 MiB. The same cap is passed to the streaming download.
        if ((meta.size ?: 0L) > 536_870_912L) return SaveResult.Failed(MediaError.TooLarge)
        val mime = FilePolicy.normalizeMime(meta.mimeType, meta.name)
        return cancellable { handle ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DownloadSaver.saveToDownloads(appContext, meta.name, mime) { out ->
                    api.download(meta.id, out, 536_870_912L, handle, onProgress)
                }
            } else {
                // До API 29 сохранение идёт через SAF-пикер.
                SaveResult.Failed(MediaError.Network("NEEDS_SAF"))
            }
        }
    }

    /** SAF-экспорт: тот же поток, что и [saveToDownloads], но в выбранный пользователем [Uri]. */
    suspend fun saveToUri(meta: AttachmentMeta, uri: Uri, onProgress: (Long, Long) -> Unit = { _, _ -> }): SaveResult {
        if (meta.blockReason != null) return SaveResult.Failed(MediaError.Forbidden)
        val mime = FilePolicy.normalizeMime(meta.mimeType, meta.name)
        return cancellable { handle ->
            DownloadSaver.saveToUri(appContext, uri, mime) { out ->
                api.download(meta.id, out, 536_870_912L, handle, onProgress)
            }
        }
    }

    // endregion

    // region Обслуживание

    /** Best-effort чистит staging-каталог. */
    fun clearStaging() {
        // listFiles returns null when the directory is missing. Only direct children are deleted.
        stagingDir.listFiles()?.forEach { it.delete() }
    }

    // endregion

    // region Внутренности

    /** Кэш-хит (на IO) или скачать через [MediaCache.put] в part-файл. */
    private suspend fun cachedOrFetch(
        key: String,
        fetch: (CancelHandle, OutputStream) -> DownloadResult,
    ): FileFetch {
        // Cache lookup touches the disk, so it runs on IO. A hit skips the network entirely.
        withContext(Dispatchers.IO) { cache.get(key) }?.let { return FileFetch.Ok(it) }
        // Stays Cancelled if cache.put never runs the lambda, so a null file with no recorded
        // result is reported as FileFetch.Cancelled.
        var lastResult: DownloadResult = DownloadResult.Cancelled
        val file = cancellable { handle ->
            cache.put(key) { part ->
                val result = FileOutputStream(part).use { out -> fetch(handle, out) }
                lastResult = result
                // Only a successful download makes the lambda return true to cache.put.
                result is DownloadResult.Ok
            }
        }
        // A null file after an Ok result means the bytes arrived but the cache entry was not
        // produced, which is reported as CACHE_WRITE.
        return if (file != null) {
            FileFetch.Ok(file)
        } else when (val last = lastResult) {
            is DownloadResult.Failed -> FileFetch.Failed(last.error)
            DownloadResult.Cancelled -> FileFetch.Cancelled
            is DownloadResult.Ok -> FileFetch.Failed(MediaError.Network("CACHE_WRITE"))
        }
    }

    // endregion

    companion object {
        private const val THUMB_EDGE_PX = 320
        private const val THUMB_MEM_CAPACITY = 48

        /** Общий [OkHttpClient], создаётся лениво при первом обращении. */
        internal val sharedClient: OkHttpClient by lazy { AuthApi.defaultClient() }

        /** Маленький in-memory LRU bitmap-превью поверх дискового кэша. */
        private val thumbnails = LruCache<String, Bitmap>(THUMB_MEM_CAPACITY)

        /** Полный сброс медиа-слоя: превью в памяти, [RoomPictureLoader], дисковый кэш и staging-каталог. */
        fun clearAll(context: Context) {
            // The thumbnails LRU lives in the companion and is shared by every repository. Keys
            // carry server and user, so accounts do not collide.
            thumbnails.evictAll()
            RoomPictureLoader.clear()
            // These paths must match the ones the constructor builds from cacheDir.
            MediaCache(File(context.cacheDir, "media")).clear()
            File(context.cacheDir, "upload-staging").listFiles()?.forEach { it.delete() }
        }

        /**
         * Запускает блокирующий [block] на [Dispatchers.IO], попутно заводя watcher, который помечает
         * [CancelHandle] при отмене корутины.
         */
        suspend fun <T> cancellable(block: (CancelHandle) -> T): T = coroutineScope {
            // Each call gets its own handle, so marking it cancelled never affects another
            // operation.
            val handle = CancelHandle()
            // The watcher is a child of coroutineScope and only wakes when that scope is
            // cancelled. It then marks the handle so the blocking block, which cannot see
            // coroutine cancellation itself, can stop.
            val watcher = launch {
                try {
                    awaitCancellation()
                } catch (cancellation: Throwable) {
                    handle.cancel()
                    throw cancellation
                }
            }
            try {
                withContext(Dispatchers.IO) { block(handle) }
            } finally {
                // awaitCancellation never returns, so without this cancel coroutineScope would
                // wait forever for the watcher. This cancel also runs handle.cancel(), but only
                // after block has finished, and the handle is not used again.
                watcher.cancel()
            }
        }
    }
}

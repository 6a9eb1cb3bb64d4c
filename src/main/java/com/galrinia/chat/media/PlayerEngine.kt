package com.galrinia.chat.media

import java.io.File
import java.io.IOException

/** Abstraction over the media player used for playback. */
interface PlayerEngine {
    /** Prepare [file] and call [onPrepared] when ready to start, [onCompletion] at EOF, [onError] on
     *  failure. Throws [IOException] if the source can't be set/prepared. */
    @Throws(IOException::class)
    fun load(file: File, onPrepared: (Int) -> Unit, onCompletion: () -> Unit, onError: () -> Unit)

    fun start()
    fun pause()
    /**
     * Takes milliseconds, the same unit positionMs returns.
     */
    fun seekTo(ms: Int)
    val positionMs: Int
    fun release()
}

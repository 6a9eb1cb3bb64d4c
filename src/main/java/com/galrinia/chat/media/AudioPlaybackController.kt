/*
 * Drives playback of one audio attachment at a time and publishes it as an AudioUiState flow. play
 * builds a fresh engine from the factory, shows LOADING, and starts playing once the engine
 * reports it is prepared. Focus is requested before each start and abandoned on pause, completion
 * and teardown. Callers must call tick periodically to refresh positionMs while PLAYING.
 */
package com.galrinia.chat.media

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Audio-playback state machine over a [PlayerEngine] factory + [AudioFocusGate].
 */
class AudioPlaybackController(
    private val engineFactory: () -> PlayerEngine,
    private val focus: AudioFocusGate,
) {
    private val _state = MutableStateFlow(AudioUiState())
    val state: StateFlow<AudioUiState> = _state.asStateFlow()

    /**
     * engine is the only loaded player, and prepared stays false until its onPrepared fires.
     * Toggle, resume and seek do nothing before then.
     */
    private var engine: PlayerEngine? = null
    private var prepared = false

    /**
     * Toggle helper for tapping the row currently loaded in the engine. When
     * [id] matches the loaded engine and it's prepared, pause if PLAYING, resume
     * if PAUSED, no-op if LOADING — and return true (handled). Returns false if
     * the tap targets a different/unloaded item (caller should [play] instead).
     */
    fun toggleLoaded(id: String): Boolean {
        val s = _state.value
        if (s.attachmentId != id || engine == null || !prepared) return false
        when (s.status) {
            AudioStatus.PLAYING -> pause()
            AudioStatus.PAUSED -> resume()
            else -> Unit // LOADING (or IDLE): nothing
        }
        return true
    }

    fun loading(id: String) {
        // Switching to another id tears down the old engine. The same id keeps it, so a later play
        // can reuse it.
        if (_state.value.attachmentId != id) stopCurrent()
        _state.value = AudioUiState(attachmentId = id, status = AudioStatus.LOADING)
    }

    fun failed(id: String) {
        // Only the active id may be marked failed, so a stale failure for another row is ignored.
        if (_state.value.attachmentId == id) {
            stopCurrent()
            _state.value = AudioUiState(attachmentId = id, status = AudioStatus.ERROR)
        }
    }

    fun play(id: String, file: File) {
        val s = _state.value
        // Same item already loaded: resume if paused, otherwise nothing to do.
        if (s.attachmentId == id && engine != null && prepared) {
            if (s.status == AudioStatus.PAUSED) resume()
            return
        }
        stopCurrent()
        val eng = engineFactory()
        engine = eng
        prepared = false
        _state.value = AudioUiState(attachmentId = id, status = AudioStatus.LOADING)
        try {
            // Each callback compares the current engine with the captured one by identity. After
            // stopCurrent or a newer play they differ, and the late callback is dropped.
            eng.load(
                file,
                onPrepared = { duration ->
                    if (engine !== eng) return@load
                    prepared = true
                    _state.value = _state.value.copy(durationMs = duration.coerceAtLeast(0))
                    resume()
                },
                onCompletion = {
                    if (engine !== eng) return@load
                    focus.abandon()
                    eng.seekTo(0)
                    _state.value = _state.value.copy(positionMs = 0, status = AudioStatus.PAUSED)
                },
                onError = {
                    if (engine !== eng) return@load
                    stopCurrent()
                    _state.value = AudioUiState(attachmentId = id, status = AudioStatus.ERROR)
                },
            )
        } catch (e: Exception) {
            // A load that throws is handled the same way as onError.
            stopCurrent()
            _state.value = AudioUiState(attachmentId = id, status = AudioStatus.ERROR)
        }
    }

    private fun resume() {
        val eng = engine ?: return
        if (!prepared) return
        // Losing focus calls pause. A refused request leaves the item PAUSED instead of starting
        // it.
        if (!focus.request { pause() }) {
            _state.value = _state.value.copy(status = AudioStatus.PAUSED)
            return
        }
        eng.start()
        _state.value = _state.value.copy(status = AudioStatus.PLAYING)
    }

    fun pause() {
        val eng = engine ?: return
        // Only PLAYING can pause, so onStop while PAUSED or LOADING changes nothing and does not
        // call abandon.
        if (_state.value.status != AudioStatus.PLAYING) return
        eng.pause()
        focus.abandon()
        _state.value = _state.value.copy(status = AudioStatus.PAUSED, positionMs = eng.positionMs)
    }

    fun seekTo(id: String, ms: Int) {
        val eng = engine ?: return
        if (_state.value.attachmentId != id || !prepared) return
        // Clamps into 0..durationMs. For example, with a duration of 30000, ms 45000 seeks to
        // 30000 and ms -5 seeks to 0.
        val clamped = ms.coerceIn(0, _state.value.durationMs.coerceAtLeast(0))
        eng.seekTo(clamped)
        _state.value = _state.value.copy(positionMs = clamped)
    }

    fun tick() {
        val eng = engine ?: return
        if (_state.value.status != AudioStatus.PLAYING) return
        _state.value = _state.value.copy(positionMs = eng.positionMs)
    }

    fun onStop() {
        pause()
    }

    fun release() {
        stopCurrent()
        _state.value = AudioUiState()
    }

    private fun stopCurrent() {
        val eng = engine
        // engine is cleared before release so that callbacks from the old engine fail their
        // identity check.
        engine = null
        prepared = false
        if (eng != null) {
            try {
                eng.release()
            } catch (_: Exception) {
            }
            focus.abandon()
        }
    }
}

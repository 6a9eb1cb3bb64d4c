// Stand-in for the LiveKit Android SDK's Room (see io.livekit.android.LiveKit).
package io.livekit.android.room

import io.livekit.android.audio.AudioSwitchHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Room {
    val localParticipant = LocalParticipant()
    var audioSwitchHandler: AudioSwitchHandler? = null
        private set
    private var joined: Pair<String, String>? = null
    private var released = false

    /** Joins the media session at [url] with the access [token]; throws when it is refused. */
    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        check(!released) { "room released" }
        post("$url/join", token)
        joined = url to token
        audioSwitchHandler = AudioSwitchHandler()
    }

    fun disconnect() {
        val (url, token) = joined ?: return
        joined = null
        audioSwitchHandler = null
        Thread { runCatching { post("$url/leave", token) } }.start()
    }

    /** Leaves the session and frees the room; a released room can't connect again. */
    fun release() {
        disconnect()
        released = true
    }

    private fun post(url: String, token: String) {
        val request = Request.Builder().url(url).post(token.toRequestBody("text/plain".toMediaType())).build()
        client.newCall(request).execute().use { check(it.isSuccessful) { "media server answered ${it.code}" } }
    }

    class LocalParticipant {
        var isMicrophoneEnabled = false
            private set

        suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
            isMicrophoneEnabled = enabled
            return true
        }
    }

    private companion object {
        val client = OkHttpClient()
    }
}

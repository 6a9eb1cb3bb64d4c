// Stand-in for the LiveKit Android SDK on a JVM host, where WebRTC's native code does not load:
// a room joins and leaves the backend stand-in's media endpoint; no audio flows.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    @Suppress("UNUSED_PARAMETER")
    fun create(appContext: Context): Room = Room()
}

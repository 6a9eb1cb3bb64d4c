// Stand-in for the LiveKit Android SDK's audio output switch (see io.livekit.android.LiveKit).
package io.livekit.android.audio

import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler {
    // AudioSwitch makes its devices itself; their constructors are internal to it.
    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java)
        .map { it.getDeclaredConstructor(String::class.java).newInstance(it.simpleName) }
    var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set

    fun selectDevice(device: AudioDevice?) {
        selectedAudioDevice = device
    }
}

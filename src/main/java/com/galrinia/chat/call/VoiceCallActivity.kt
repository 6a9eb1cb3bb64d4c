/*
 * Runs one voice call screen for the call id passed in the launch intent, for both incoming and
 * outgoing calls. A poll loop reads the call's server detail about every 1.8 seconds and drives
 * the Compose state fields: the label, the peer name, the incoming flag and ringing. A second loop
 * watches the ring deadline, and a broadcast receiver ends the screen at once when this call is
 * cancelled. Answering or an "accepted" status asks for microphone permission if needed, then
 * joins a LiveKit room. onStop and onDestroy silence the ringing, and onDestroy also releases the
 * room.
 */
package com.galrinia.chat.call

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.VibratorManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.FallbackLabels
import com.galrinia.chat.ui.ChatAvatar
import com.galrinia.chat.ui.theme.GalriniaTheme
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.lifecycle.Lifecycle

/**
 * The screen needs both a non-blank call id extra and a stored auth token, otherwise onCreate
 * finishes right away.
 */
class VoiceCallActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_CALL_ID = "voice_call_id"
        const val ACTION_CALL_CANCELLED = "com.galrinia.chat.CALL_CANCELLED"
    }

    private val api = VoiceCallApi()
    private lateinit var store: TokenStore
    private var callId = ""
    private var room: Room? = null
    private var poll: Job? = null
    private var ringtone: MediaPlayer? = null
    private var vibrating = false
    private var peerLoading = false

    // When the caller cancels while the call screen is up, react to it
    // immediately instead of waiting for the next poll to notice.
    private var receiverRegistered = false
    private var ringDeadline = Long.MAX_VALUE
    /**
     * Broadcasts for any other call id are ignored. For a match it shows the missed label for 700
     * ms before finishing, so the user sees why the screen closed.
     */
    private val cancelledReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra(EXTRA_CALL_ID) != callId) return
            stopRinging()
            clearNotification()
            label.value = getString(R.string.voice_call_missed)
            lifecycleScope.launch {
                delay(700)
                finish()
            }
        }
    }

    /**
     * The Compose UI reads these state holders, so setting them from the poll, the receiver or the
     * button handlers redraws the screen.
     */
    private val label = mutableStateOf("")
    private val peerName = mutableStateOf("")
    private val incoming = mutableStateOf(false)
    private val active = mutableStateOf(false)
    private val speaker = mutableStateOf(false)

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. A grant
     * resets micAsked and connects. A denial leaves micAsked true, so the "accepted" poll branch
     * stops asking again.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micAsked = !granted
        if (granted) lifecycleScope.launch { connectMedia() } else label.value = getString(R.string.voice_call_microphone_required)
    }

    /** True while the microphone request is open or after it was denied, so polls do not ask again. */
    private var micAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TokenStore.createSafely(applicationContext)
        callId = intent.getStringExtra(EXTRA_CALL_ID).orEmpty()
        val token = store.authToken
        // Returning here skips receiver registration, which is why onDestroy checks
        // receiverRegistered before unregistering.
        if (callId.isBlank() || token.isNullOrBlank()) {
            finish()
            return
        }
        // Lets the screen show over the lock screen and wake the display. API 27 and later use the
        // activity methods, and older versions set the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // RECEIVER_NOT_EXPORTED limits the cancel broadcast to senders inside this app.
        ContextCompat.registerReceiver(
            this,
            cancelledReceiver,
            IntentFilter(ACTION_CALL_CANCELLED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
        // This screen is the incoming-call UI now — stop the ringer service.
        stopService(Intent(this, IncomingCallRingerService::class.java))
        clearNotification()
        label.value = getString(R.string.voice_call_connecting)
        setContent {
            GalriniaTheme {
                BackHandler { hangUp() }
                Surface(Modifier.fillMaxSize(), color = Color(0xFF201B31)) {
                    Column(
                        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 64.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(getString(R.string.voice_call_title), color = Color(0xFFD8D0EA), fontSize = 18.sp)
                        Spacer(Modifier.weight(0.8f))
                        ChatAvatar(peerName.value.ifBlank { getString(R.string.voice_call_title) }, 108.dp)
                        Spacer(Modifier.height(22.dp))
                        Text(peerName.value.ifBlank { getString(R.string.voice_call_title) }, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(10.dp))
                        Text(label.value, color = Color(0xFFD8D0EA), fontSize = 18.sp)
                        // From Android 14, full-screen intents can be denied. In that case an
                        // incoming call offers a button that opens this package's full-screen
                        // intent settings page.
                        if (incoming.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val notifications = getSystemService(NotificationManager::class.java)
                            if (!notifications.canUseFullScreenIntent()) {
                                TextButton(
                                    onClick = {
                                        startActivity(
                                            Intent(
                                                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                                Uri.parse("package:$packageName")
                                            )
                                        )
                                    }
                                ) {
                                    Text(getString(R.string.voice_call_allow_full_screen))
                                }
                            }
                        }
                        Spacer(Modifier.weight(1f))
                        // Answer and decline show only while the call is still ringing toward this
                        // user and no media session is active. Otherwise the speaker toggle (once
                        // connected) and the end button are shown.
                        if (incoming.value && !active.value) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                                CallAction(getString(R.string.voice_call_decline), Color(0xFFDB3D59), Icons.Filled.CallEnd, { decline() })
                                CallAction(getString(R.string.voice_call_answer), Color(0xFF39B872), Icons.Filled.Call, { answer() })
                            }
                        } else {
                            if (active.value) {
                                CallAction(
                                    if (speaker.value) getString(R.string.voice_call_speaker_on) else getString(R.string.voice_call_speaker_off),
                                    Color(0xFF54496C),
                                    if (speaker.value) Icons.Filled.VolumeUp else Icons.Filled.Hearing,
                                    { setSpeaker(!speaker.value) }
                                )
                                Spacer(Modifier.height(28.dp))
                            }
                            CallAction(getString(R.string.voice_call_end), Color(0xFFDB3D59), Icons.Filled.CallEnd, { hangUp() })
                        }
                        Spacer(Modifier.height(36.dp))
                    }
                }
            }
        }
        // Treat an incoming call as missed once its expiry time has passed.
        lifecycleScope.launch {
            // ringDeadline starts at Long.MAX_VALUE, so this check never fires until a poll
            // reports an expiry. It then checks every 500 ms, which is finer than the 1.8 s poll.
            while (isActive) {
                if (incoming.value && System.currentTimeMillis() >= ringDeadline) {
                    stopRinging()
                    clearNotification()
                    label.value = getString(R.string.voice_call_missed)
                    finish()
                    break
                }
                delay(500)
            }
        }
        poll = lifecycleScope.launch {
            while (isActive) {
                // A cleared auth token ends polling quietly. A null detail means the call could
                // not be read, so the screen shows unavailable and stops polling without
                // finishing.
                val authToken = store.authToken ?: break
                val detail = api.detail(authToken, callId)
                if (detail == null) {
                    label.value = getString(R.string.voice_call_unavailable)
                    stopRinging(); clearNotification(); break
                }
                // peerLoading is never reset, so the name lookup runs at most once per screen,
                // even if it returns a blank name.
                if (!peerLoading && peerName.value.isBlank() && detail.peerUserId.isNotBlank()) {
                    peerLoading = true
                    lifecycleScope.launch {
                        resolvePeer(detail.peerUserId, authToken)
                    }
                }
                // This is recomputed on every poll, so answering elsewhere or a status change
                // hides the answer and decline buttons on the next cycle.
                incoming.value = detail.direction == "incoming" && detail.status == "ringing"
                // The server expiry is in seconds and the clock check uses milliseconds; for
                // example, expiresAt = 120 becomes a deadline of 120000.
                if (incoming.value && detail.expiresAt > 0) ringDeadline = detail.expiresAt * 1000
                when (detail.status) {
                    "ringing" -> {
                        label.value = if (incoming.value) getString(R.string.voice_call_incoming) else getString(R.string.voice_call_ringing)
                        // Only while the screen shows: onStop silenced it and a poll must not ring again.
                        if (incoming.value && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) startRinging()
                    }
                    "accepted" -> {
                        stopRinging(); clearNotification()
                        // active blocks a second connect once media is up, and micAsked blocks one
                        // while the permission dialog is open or after a denial.
                        if (!active.value && !micAsked) {
                            label.value = getString(R.string.voice_call_connecting)
                            connectWithPermission()
                        }
                    }
                    else -> {
                        stopRinging(); clearNotification()
                        // Any status other than ringing or accepted is final. The screen
                        // disconnects the room, shows the matching label for 900 ms, then finishes
                        // and stops polling.
                        label.value = when (detail.status) {
                            "missed" -> getString(R.string.voice_call_missed)
                            "cancelled" -> getString(R.string.voice_call_cancelled)
                            else -> getString(R.string.voice_call_ended)
                        }
                        room?.disconnect()
                        delay(900)
                        finish()
                        break
                    }
                }
                delay(1800)
            }
        }
    }

    /**
     * The resolved name fills both the avatar and the title, which fall back to the voice call
     * title while it is blank.
     */
    private suspend fun resolvePeer(userId: String, token: String) {
        val client = AuthApi.defaultClient()
        val resolver = DisplayNameResolver(ChatsApi(client), DisplayNameCache(applicationContext), store.serverDomain, token, FallbackLabels.from(this))
        peerName.value = resolver.resolveUserName(userId)
    }

    /**
     * Ringing stops before the network call, so the sound ends at the tap even if accept is slow
     * or fails. On failure the screen stays open with the unavailable label.
     */
    private fun answer() {
        stopRinging(); clearNotification()
        lifecycleScope.launch {
            val authToken = store.authToken ?: return@launch
            if (api.accept(authToken, callId)) {
                incoming.value = false
                connectWithPermission()
            } else {
                label.value = getString(R.string.voice_call_unavailable)
            }
        }
    }

    /**
     * The screen finishes even when no token is stored, in which case the decline is never sent.
     */
    private fun decline() {
        stopRinging(); clearNotification()
        lifecycleScope.launch {
            store.authToken?.let { api.decline(it, callId) }
            finish()
        }
    }

    private fun hangUp() {
        stopRinging(); clearNotification()
        lifecycleScope.launch {
            store.authToken?.let { api.end(it, callId) }
            finish()
        }
    }

    /**
     * With permission already granted it connects at once. Otherwise micAsked is set before the
     * dialog opens, so polls arriving meanwhile do not launch a second request.
     */
    private fun connectWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            lifecycleScope.launch { connectMedia() }
        } else {
            micAsked = true
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * active is set before the suspending join, so a poll and the permission callback racing here
     * cannot both connect. Every failure path resets it so a later attempt can retry.
     */
    private suspend fun connectMedia() {
        if (active.value) return
        active.value = true
        val authToken = store.authToken
        val media = authToken?.let { api.join(it, callId) }
        if (media == null) {
            active.value = false
            label.value = getString(R.string.voice_call_unavailable)
            return
        }
        try {
            val liveKitRoom = LiveKit.create(applicationContext)
            room = liveKitRoom
            // The pair from join supplies the server URL and access token that LiveKit's connect
            // takes.
            liveKitRoom.connect(media.first, media.second)
            liveKitRoom.localParticipant.setMicrophoneEnabled(true)
            // Calls start on the earpiece. If the room has no earpiece device, the speaker state
            // is left unchanged.
            setSpeaker(false)
            label.value = getString(R.string.voice_call_connected)
        } catch (_: Exception) {
            active.value = false
            label.value = getString(R.string.voice_call_unavailable)
            room?.disconnect()
            room?.release()
            room = null
        }
    }

    private fun setSpeaker(enabled: Boolean) {
        // Picks the first speakerphone or earpiece device the audio switch handler lists. With no
        // room or no such device it does nothing, and the toggle label keeps its old state.
        val handler = room?.audioSwitchHandler ?: return
        val device = handler.availableAudioDevices.firstOrNull {
            if (enabled) it is AudioDevice.Speakerphone else it is AudioDevice.Earpiece
        } ?: return
        handler.selectDevice(device)
        speaker.value = enabled
    }

    // Rings + vibrates and keeps the cycle going until it is stopped.
    // Called on every poll while the call is still ringing.
    private fun startRinging() {
        // Only start the cycle once.
        if (ringtone?.isPlaying == true) return
        // No vibration for the "Silent" ringtone choice.
        if (!vibrating && CallRingtone.fromKey(store.callRingtoneKey) != CallRingtone.SILENT) {
            try {
                // VibratorManager exists from API 31. Earlier versions get the Vibrator service
                // directly.
                val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                    getSystemService(VibratorManager::class.java).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    getSystemService(android.os.Vibrator::class.java)
                }
                // With repeat index 0, Android loops the whole timing array, which alternates off
                // and on durations in milliseconds, until cancel is called in stopRinging.
                vibrator.vibrate(
                    VibrationEffect.createWaveform(longArrayOf(0, 700, 400, 700, 800), 0)
                )
                // Any exception leaves vibrating false, so a later poll tries to vibrate again.
                vibrating = true
            } catch (_: Exception) {
            }
        }
        // The user-selected call ringtone.
        val tone = CallRingtone.fromKey(store.callRingtoneKey)
        // The player loops until stopRinging releases it. If createPlayer gives null, ringtone
        // stays null and each ringing poll calls createPlayer again.
        ringtone = CallRingtone.createPlayer(this, tone)?.also {
            it.isLooping = true
            it.start()
        }
    }

    /**
     * Safe to call repeatedly: the player is released and cleared once, and the vibrator is only
     * cancelled while vibrating is set.
     */
    private fun stopRinging() {
        ringtone?.run {
            if (isPlaying) stop()
            release()
        }
        ringtone = null
        if (vibrating) {
            try {
                val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                    getSystemService(VibratorManager::class.java).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    getSystemService(android.os.Vibrator::class.java)
                }
                vibrator.cancel()
            } catch (_: Exception) {
            }
            vibrating = false
        }
    }

    private fun clearNotification() {
        // Cancels only a notification that was posted under the hash of this call id, using the
        // same callId string.
        getSystemService(NotificationManager::class.java).cancel(callId.hashCode())
    }

    /**
     * Ringing stops as soon as the screen leaves view. The poll's STARTED check keeps it silent
     * until the screen is visible again.
     */
    override fun onStop() {
        // The screen was dismissed — stop the ringing immediately.
        stopRinging()
        super.onStop()
    }

    override fun onDestroy() {
        // The poll is cancelled first, so it cannot restart ringing or touch the room while it is
        // being disconnected and released.
        poll?.cancel()
        if (receiverRegistered) unregisterReceiver(cancelledReceiver)
        stopRinging(); clearNotification(); room?.disconnect(); room?.release()
        super.onDestroy()
    }
}

/*
 * Rings for an incoming voice call as a foreground service. It checks the call id and stored auth
 * token, posts a full-screen call notification, plays the chosen ringtone in a loop with
 * vibration, and polls VoiceCallApi.detail. The service stops itself on bad input, on a
 * CALL_CANCELLED broadcast for the current id, or when the polling loop ends. stopAudio is shared
 * by restarts and onDestroy, so a start for a new call id replaces any previous ringing.
 */
package com.galrinia.chat.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that rings for an incoming voice call while polling the call status.
 */
class IncomingCallRingerService : Service() {
  /**
   * The Main dispatcher keeps the polling loop on the same thread as the lifecycle callbacks that
   * read and clear player, vibrator and watch. onDestroy cancels the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val api = VoiceCallApi()
  private var callId = ""
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var watch: Job? = null
  /**
   * Only a broadcast whose voice_call_id equals the current callId stops the service. Other ids
   * are ignored.
   */
  private val cancelled = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      if (intent.getStringExtra("voice_call_id") == callId) stopSelf()
    }
  }
  private var receiverRegistered = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    ContextCompat.registerReceiver(
      this,
      cancelled,
      IntentFilter("com.galrinia.chat.CALL_CANCELLED"),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    receiverRegistered = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val id = intent?.getStringExtra("voice_call_id").orEmpty()
    // The id must be exactly 36 hex digits or dashes, the textual UUID length. An empty or
    // malformed id ends only this start request.
    if (!id.matches(Regex("[0-9a-fA-F-]{36}"))) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // A repeated start for the call already being watched is ignored, so the ringtone does not
    // restart.
    if (callId == id && watch?.isActive == true) return START_NOT_STICKY
    stopAudio()
    callId = id
    val store = TokenStore.createSafely(applicationContext)
    val authToken = store.authToken
    if (authToken.isNullOrBlank()) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // The channel is silent and vibration-free because the service plays the sound and vibration
    // itself.
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.voice_call_title),
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        setSound(null, null)
        enableVibration(false)
      },
    )
    // Using id.hashCode() as request code gives each call a distinct PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes the extras when the code repeats.
    val openIntent = PendingIntent.getActivity(
      this,
      id.hashCode(),
      Intent(this, VoiceCallActivity::class.java)
        .putExtra("voice_call_id", id)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_galrinia)
      .setContentTitle(getString(R.string.voice_call_incoming))
      .setContentText(getString(R.string.voice_call_answer))
      .setContentIntent(openIntent)
      .setFullScreenIntent(openIntent, true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setOngoing(true)
      .build()
    // If entering the foreground throws, the service stops without ringing.
    try {
      ServiceCompat.startForeground(
        this,
        id.hashCode(),
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
      )
    } catch (_: Exception) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    val choice = CallRingtone.fromKey(store.callRingtoneKey)
    player = CallRingtone.createPlayer(this, choice)?.apply {
      isLooping = true
      start()
    }
    // Every choice except SILENT vibrates. The waveform waits 0 ms, buzzes 700, pauses 400, buzzes
    // 700 and pauses 800, and repeat index 0 loops it until cancelled.
    if (choice != CallRingtone.SILENT) {
      try {
        vibrator = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
          getSystemService(Vibrator::class.java)
        }).also {
          it?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 400, 700, 800), 0))
        }
      } catch (_: Exception) {
        // Vibration is optional.
      }
    }
    // Polls every 2.5 s for at most 50 s. It stops after 3 consecutive failed lookups, when the
    // call is no longer an incoming ringing call, or once expiresAt (in seconds, where 0 means
    // none) has passed.
    watch = scope.launch {
      val deadline = System.currentTimeMillis() + 50_000L
      var failures = 0
      while (isActive && System.currentTimeMillis() < deadline) {
        delay(2_500L)
        val detail = api.detail(authToken, id)
        if (detail == null) {
          failures++
          if (failures >= 3) break
        } else {
          val expired = detail.expiresAt > 0L &&
            System.currentTimeMillis() >= detail.expiresAt * 1000L
          if (detail.status != "ringing" || detail.direction != "incoming" || expired) break
          // Resetting after a success means only consecutive failures count toward the limit of 3.
          failures = 0
        }
      }
      // Reaching this point, by break or deadline, always ends the service, and onDestroy then
      // releases the audio.
      stopSelf()
    }
    return START_NOT_STICKY
  }

  /**
   * stop() is guarded because it can throw in some player states, but release() always runs and
   * player is cleared afterwards.
   */
  private fun stopAudio() {
    player?.run {
      try {
        if (isPlaying) stop()
      } catch (_: Exception) {
      }
      release()
    }
    player = null
    vibrator?.cancel()
    vibrator = null
    watch?.cancel()
    watch = null
  }

  override fun onDestroy() {
    stopAudio()
    if (receiverRegistered) unregisterReceiver(cancelled)
    scope.cancel()
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL_ID = "galrinia_call_ring_service_v1"
  }
}

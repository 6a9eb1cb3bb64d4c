/*
 * Lists the call ringtone choices, each with a persistence key, an optional bundled raw resource
 * and its own notification channel id. fromKey turns a stored key into a choice. createPlayer then
 * resolves that choice to a Uri and builds a MediaPlayer using the shared ringtone audio
 * attributes.
 */
package com.galrinia.chat.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import com.galrinia.chat.R

enum class CallRingtone(
  val key: String,
  val rawRes: Int?,
  private val rawName: String?,
  val channelId: String,
) {
  SYSTEM("system", null, null, "galrinia_calls_system_v2"),
  GALRINIA_1("galrinia_1", R.raw.galrinia_1, "galrinia_1", "galrinia_calls_1_v2"),
  GALRINIA_2("galrinia_2", R.raw.galrinia_2, "galrinia_2", "galrinia_calls_2_v2"),
  GALRINIA_3("galrinia_3", R.raw.galrinia_3, "galrinia_3", "galrinia_calls_3_v2"),
  GALRINIA_4("galrinia_4", R.raw.galrinia_4, "galrinia_4", "galrinia_calls_4_v2"),
  SILENT("silent", null, null, "galrinia_calls_silent_v2");

  /**
   * SYSTEM maps to the device default ringtone, and SILENT to null so no player is created.
   * Bundled tones map to an android.resource Uri built from rawName.
   */
  fun uri(context: Context): Uri? = when (this) {
    SYSTEM -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    SILENT -> null
    else -> Uri.parse("android.resource://${context.packageName}/raw/$rawName")
  }

  companion object {
    /** The bundled tones, which can be previewed. */
    val toneValues = entries.filter { it.rawRes != null }

    val attributes: AudioAttributes =
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    /**
     * A null or unrecognised key falls back to SYSTEM.
     */
    fun fromKey(key: String?): CallRingtone =
      entries.firstOrNull { it.key == key } ?: SYSTEM

    /**
     * Returns null for SILENT, and also when MediaPlayer.create returns null or throws.
     */
    fun createPlayer(context: Context, choice: CallRingtone): MediaPlayer? =
      choice.uri(context)?.let { uri ->
        try {
          MediaPlayer.create(context, uri, null, attributes, 0)
        } catch (_: Exception) {
          null
        }
      }
  }
}

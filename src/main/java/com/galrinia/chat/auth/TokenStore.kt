/*
 * Stores session credentials, server and gateway endpoints, device and XMPP identifiers, and
 * notification choices as properties backed by one EncryptedSharedPreferences file. Several
 * getters build defaults from other properties. gatewayBase falls back according to serverDomain,
 * and the two gateway toggles default to whether gatewayBase resolves. deviceId and xmppResource
 * are generated on first read and then persisted, so they stay stable until the file is wiped.
 * createSafely recreates the file when opening it throws, which discards every stored value.
 */
package com.galrinia.chat.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale
import java.util.UUID

/**
 * Holds login, server and notification settings in the encrypted preferences file
 * "galrinia_secure". Every setter writes with apply(), so the write reaches disk asynchronously.
 */
class TokenStore(context: Context) {
  /**
   * Key names are encrypted with AES-256 SIV and values with AES-256 GCM under a MasterKey.
   * Building this can throw when the keys cannot be read, which createSafely handles.
   */
  private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "galrinia_secure",
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  var authToken: String?
    get() = prefs.getString("auth_token", null)
    set(v) = prefs.edit().putString("auth_token", v).apply()

  var serverDomain: String
    get() = prefs.getString("server", "chat.vendor.example")!!
    set(v) = prefs.edit().putString("server", v).apply()

  /**
   * A stored value always wins. Otherwise only servers in LEGACY_DOMAINS, compared
   * case-insensitively, get the fixed push base. Writing null removes the key, so the derived
   * fallback applies again.
   */
  var gatewayBase: String?
    get() = prefs.getString("gateway_base", null) ?: if (serverDomain.lowercase(Locale.ROOT) in LEGACY_DOMAINS) {
      "https://push.vendor.example"
    } else {
      null
    }
    set(v) = prefs.edit().putString("gateway_base", v).apply()

  var gatewayOrigin: String?
    get() = prefs.getString("gateway_origin", null)
    set(v) = prefs.edit().putString("gateway_origin", v).apply()

  /**
   * Until written, this follows whether gatewayBase resolves. Once set, the stored Boolean holds
   * even if gatewayBase changes later.
   */
  var gatewayPushEnabled: Boolean
    get() = prefs.getBoolean("gateway_push_enabled", gatewayBase != null)
    set(v) = prefs.edit().putBoolean("gateway_push_enabled", v).apply()

  var gatewayVoiceEnabled: Boolean
    get() = prefs.getBoolean("gateway_voice_enabled", gatewayBase != null)
    set(v) = prefs.edit().putBoolean("gateway_voice_enabled", v).apply()

  var xmppDomain: String
    get() = prefs.getString("xmpp_domain", "carbonio") ?: "carbonio"
    set(v) = prefs.edit().putString("xmpp_domain", v).apply()

  var pushServiceJid: String
    get() = prefs.getString("push_service_jid", "push.carbonio") ?: "push.carbonio"
    set(v) = prefs.edit().putString("push_service_jid", v).apply()

  var tenantId: String?
    get() = prefs.getString("tenant_id", null)
    set(v) = prefs.edit().putString("tenant_id", v).apply()

  var loginName: String?
    get() = prefs.getString("user", null)
    set(v) = prefs.edit().putString("user", v).apply()

  var profileName: String?
    get() = prefs.getString("profile_name", null)
    set(v) = prefs.edit().putString("profile_name", v).apply()

  var profileEmail: String?
    get() = prefs.getString("profile_email", null)
    set(v) = prefs.edit().putString("profile_email", v).apply()

  var userId: String?
    get() = prefs.getString("user_id", null)
    set(v) = prefs.edit().putString("user_id", v).apply()

  /**
   * A value of 0 means no login time was recorded.
   */
  var loginAt: Long
    get() = prefs.getLong("login_at", 0L)
    set(v) = prefs.edit().putLong("login_at", v).apply()

  /**
   * The random UUID is created once and stored. For a domain outside LEGACY_DOMAINS, the result is
   * a name-based (MD5) UUID of "uuid@domain". Each server therefore sees a different but stable
   * id, and changing serverDomain changes the returned value without touching the stored one.
   */
  val deviceId: String
    get() {
      var id = prefs.getString("device_id", null)
      if (id == null) {
        id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
      }
      // Non-legacy servers get an identifier derived from the local UUID and the domain.
      val domain = serverDomain.lowercase(Locale.ROOT)
      if (domain !in LEGACY_DOMAINS) {
        id = UUID.nameUUIDFromBytes(
          "$id@$domain".toByteArray(Charsets.UTF_8),
        ).toString()
      }
      return id
    }

  val xmppResource: String
    get() {
      var value = prefs.getString("xmpp_resource", null)
      if (value == null) {
        value = newXmppResource()
        prefs.edit().putString("xmpp_resource", value).apply()
      }
      return value
    }

  /**
   * This replaces the persisted resource, so later reads of xmppResource return the new value.
   */
  fun regenerateXmppResource(): String {
    val value = newXmppResource()
    prefs.edit().putString("xmpp_resource", value).apply()
    return value
  }

  /**
   * Produces "galrinia-android-" plus the first 8 hex digits of a random UUID with dashes removed.
   */
  private fun newXmppResource(): String =
    "galrinia-android-${UUID.randomUUID().toString().replace("-", "").take(8)}"

  /**
   * An explicit sound key wins. Without one, a false "notify_sound_enabled" flag maps to "silent",
   * while true or absent yields null.
   */
  var notifySoundKey: String?
    get() = prefs.getString("notify_sound", null)
      ?: if (prefs.getBoolean("notify_sound_enabled", true)) null else "silent"
    set(v) = prefs.edit().putString("notify_sound", v).apply()

  var callRingtoneKey: String?
    get() = prefs.getString("call_ringtone", null)
    set(v) = prefs.edit().putString("call_ringtone", v).apply()

  var notifyContentOnLock: Boolean
    get() = prefs.getBoolean("notify_content_on_lock", true)
    set(v) = prefs.edit().putBoolean("notify_content_on_lock", v).apply()

  /**
   * Only session keys are removed. Server, gateway, login name, device id and notification
   * settings survive.
   */
  fun clear() {
    clearSession()
  }

  fun clearSession() {
    prefs.edit()
      .remove("auth_token")
      .remove("user_id")
      .remove("login_at")
      .remove("profile_name")
      .remove("profile_email")
      .apply()
  }

  companion object {
    private val LEGACY_DOMAINS = setOf("chat.vendor.example", "mail.customer.example")

    /**
     * If construction throws, the whole file is deleted and opened once more, and a second failure
     * propagates. This loses all settings, including device_id, so a new device UUID is generated
     * on next read.
     */
    fun createSafely(context: Context): TokenStore {
      return try {
        TokenStore(context)
      } catch (_: Exception) {
        context.deleteSharedPreferences("galrinia_secure")
        TokenStore(context)
      }
    }
  }

}

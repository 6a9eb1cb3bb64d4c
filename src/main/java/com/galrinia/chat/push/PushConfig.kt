package com.galrinia.chat.push

import com.galrinia.chat.auth.TokenStore

/**
 * Push-gateway configuration.
 *
 * The fields are @Volatile so readers on other threads always see the values
 * most recently set by configureRuntime.
 */
object PushConfig {
    /** Legacy push gateway URL. */
    const val LEGACY_GATEWAY = "https://push.vendor.example"

    /** Whether mobile push is enabled. */
    @Volatile var pushEnabled: Boolean = false
        private set

    /** Whether voice is enabled. */
    @Volatile var voiceEnabled: Boolean = false
        private set

    /** Push gateway base URL. */
    @Volatile var gatewayBase: String? = null
        private set

    /** Server origin stored with the gateway settings. */
    @Volatile var carbonioOrigin: String? = null
        private set
    /**
     * These defaults match configureRuntime's parameter defaults; change both together.
     */
    @Volatile var xmppDomain: String = "carbonio"
        private set
    @Volatile var pushServiceJid: String = "push.carbonio"
        private set

    /** Applies the settings stored in the login session. */
    fun configure(store: TokenStore) = configureRuntime(
        base = store.gatewayBase,
        origin = store.gatewayOrigin,
        push = store.gatewayPushEnabled,
        voice = store.gatewayVoiceEnabled,
        xmpp = store.xmppDomain,
        pushJid = store.pushServiceJid,
    )

    /**
     * Fields are written one at a time, so a reader on another thread may see some new and some
     * old values until this returns.
     */
    internal fun configureRuntime(
        base: String?,
        origin: String?,
        push: Boolean,
        voice: Boolean,
        xmpp: String = "carbonio",
        pushJid: String = "push.carbonio",
    ) {
        // A null base or origin replaces any earlier value.
        gatewayBase = base
        carbonioOrigin = origin
        pushEnabled = push
        voiceEnabled = voice
        xmppDomain = xmpp
        pushServiceJid = pushJid
    }
}

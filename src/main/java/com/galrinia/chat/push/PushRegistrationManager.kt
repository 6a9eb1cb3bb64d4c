package com.galrinia.chat.push

import android.content.Context
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.telemetry.ConnectionReason
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import com.galrinia.chat.BuildConfig

/**
 * Coordinates registration of the current device's FCM token with the push gateway and
 * enabling/disabling push for this device on the XMPP server.
 *
 * Failures are not thrown to the caller: they are reported via the onDeviceRegisterResult /
 * onPushEnableResult callbacks and the event log.
 */
object PushRegistrationManager {

    private val gatewayApi = GatewayApi()

    /**
     * Steps:
     * 1. Re-fetch the published gateway config for the server domain so pushEnabled /
     * pushServiceJid changes are picked up without requiring a logout/login.
     * 2. Fetch the current FCM token.
     * 3. Register it with the remote gateway (if pushEnabled + gatewayBase are set).
     * 4. Enable push for this device on the XMPP server.
     */
    suspend fun registerAfterAuthenticated(
        context: Context,
        store: TokenStore,
        xmppClient: XmppRealtimeClient,
        onDeviceRegisterResult: (DiagStatus) -> Unit = {},
        onPushEnableResult: (DiagStatus) -> Unit = {},
    ) {
        try {
            // With no auth token the method returns before any callback fires or any event is
            // logged.
            val authToken = store.authToken ?: return
            refreshPublishedConfig(store)
            // Checked after the refresh, because refreshPublishedConfig reconfigures PushConfig
            // from the newly stored values.
            if (!PushConfig.pushEnabled || PushConfig.gatewayBase == null) {
                // Still unregister XMPP push if it was previously enabled.
                try {
                    // Failures here are ignored, and no callback fires on this path.
                    xmppClient.disablePush(store.deviceId)
                } catch (_: Exception) {
                }
                return
            }

            // Remote gateway registration
            val token = fetchFcmToken()
            if (token == null) {
                val status = DiagStatus(DiagEvent.DEVICE_REGISTER_NO_FCM_TOKEN)
                onDeviceRegisterResult(status)
                EventLog.log(context, status)
                return
            }
            val deviceId = store.deviceId
            val info = DeviceInfo.current()
            val remoteStatus = gatewayApi.registerDevice(
                authToken = authToken,
                deviceId = deviceId,
                pushToken = token,
                appVersion = BuildConfig.VERSION_NAME,
                device = info,
            )
            val remoteResult = when {
                remoteStatus in 200..299 -> DiagStatus(DiagEvent.DEVICE_REGISTER_OK, "HTTP $remoteStatus")
                // registerDevice reports -1 for a network failure. Any other status outside
                // 200..299 is logged as an HTTP error.
                remoteStatus == -1 -> DiagStatus(DiagEvent.DEVICE_REGISTER_NETWORK_ERROR)
                else -> DiagStatus(DiagEvent.DEVICE_REGISTER_HTTP_ERROR, "HTTP $remoteStatus")
            }
            onDeviceRegisterResult(remoteResult)
            EventLog.log(context, remoteResult)

            // XMPP server push registration
            val xmppResult = xmppClient.enablePush(store.deviceId)
            val xmppStatus = when (xmppResult) {
                is XmppRealtimeClient.PushEnableResult.Ok -> DiagStatus(
                    DiagEvent.PUSH_ENABLE_OK,
                    xmppResult.pubsubJid,
                )

                is XmppRealtimeClient.PushEnableResult.Rejected -> DiagStatus(
                    DiagEvent.PUSH_ENABLE_REJECTED,
                    "${xmppResult.condition} ${xmppResult.pubsubJid}",
                )

                is XmppRealtimeClient.PushEnableResult.Error -> DiagStatus(
                    DiagEvent.PUSH_ENABLE_ERROR,
                    xmppResult.detail,
                )
            }
            onPushEnableResult(xmppStatus)
            EventLog.log(context, xmppStatus)
        } catch (e: Exception) {
            // Any exception, including one from the config refresh or gateway registration, is
            // reported through onPushEnableResult. In that case onDeviceRegisterResult may never
            // be called.
            val status = DiagStatus(DiagEvent.PUSH_ENABLE_ERROR, e.javaClass.simpleName)
            onPushEnableResult(status)
            EventLog.log(context, status)
        }
    }

    /**
     * Best-effort cleanup before logout: uploads pending telemetry, disables XMPP push and
     * unregisters the device at the gateway (each bounded by a timeout), then disconnects and
     * clears telemetry.
     */
    suspend fun unregisterBeforeLogout(context: Context, store: TokenStore, xmppClient: XmppRealtimeClient) {
        val token = store.authToken
        if (token != null) {
            try {
                // Runs before beginLogout so pending telemetry is sent under the old token. A
                // timeout returns null rather than throwing.
                withTimeoutOrNull(3_000) {
                    Telemetry.upload(context)
                }
            } catch (_: Exception) {
            }
        }
        Telemetry.beginLogout(context)
        PushSyncWorker.cancelAll(context)
        PushTokenWorker.cancel(context)

        // Bounded best-effort server cleanup. If it fails, the logout must continue.
        try {
            if (token != null) {
                try {
                    // One 5 s budget covers both disablePush and the gateway unregister. A slow
                    // disable can leave no time for the unregister.
                    withTimeoutOrNull(5_000) {
                        val disableResult = xmppClient.disablePush(store.deviceId)
                        val disableStatus = when (disableResult) {
                            XmppRealtimeClient.PushDisableResult.Ok -> DiagStatus(DiagEvent.PUSH_DISABLE_OK)
                            is XmppRealtimeClient.PushDisableResult.Rejected -> DiagStatus(
                                DiagEvent.PUSH_DISABLE_FAILED,
                                disableResult.condition,
                            )

                            is XmppRealtimeClient.PushDisableResult.Error -> DiagStatus(
                                DiagEvent.PUSH_DISABLE_FAILED,
                                disableResult.detail,
                            )
                        }
                        // Logged before the gateway call, so the disable result is kept even if
                        // the unregister times out or throws.
                        EventLog.log(context, disableStatus)
                        gatewayApi.unregisterDevice(token, store.deviceId)
                    }
                } catch (_: Exception) {
                }
            }
        } finally {
            // In finally, so the disconnect and background close run even if the cleanup above
            // throws. closeAllBackground still runs when disconnectBounded fails.
            withContext(Dispatchers.IO) {
                try {
                    xmppClient.disconnectBounded(2_000, ConnectionReason.LOGOUT)
                } catch (_: Exception) {
                }
                XmppRealtimeClient.closeAllBackground(ConnectionReason.LOGOUT)
            }
            // Runs after the disconnect, so nothing logged during disconnect survives the logout.
            Telemetry.clearAll(context)
            EventLog.log(context, DiagEvent.LOGOUT)
        }
    }

    fun onLoggedIn() {
        Telemetry.onLoggedIn()
    }

    /**
     * Re-fetches the current FCM token from Firebase and registers it with the gateway.
     *
     * Returns the HTTP status code from the gateway, 204 when push is disabled or no gateway is
     * configured, or -1 when there is no auth token, no FCM token, or on any failure. Never throws
     * into the caller.
     */
    suspend fun reRegisterDevice(store: TokenStore): Int {
        return try {
            val authToken = store.authToken ?: return -1
            refreshPublishedConfig(store)
            // Returns 204 without contacting the gateway, so callers see a 2xx when push is off.
            if (!PushConfig.pushEnabled || PushConfig.gatewayBase == null) return 204
            val token = fetchFcmToken() ?: return -1
            val deviceId = store.deviceId
            val info = DeviceInfo.current()
            gatewayApi.registerDevice(
                authToken = authToken,
                deviceId = deviceId,
                pushToken = token,
                appVersion = BuildConfig.VERSION_NAME,
                device = info,
            )
        } catch (_: Exception) {
            -1
        }
    }

    private suspend fun refreshPublishedConfig(store: TokenStore) {
        val discovery = GatewayDiscovery()
        // When discovery finds nothing, the stored values and PushConfig stay as they were.
        val config = discovery.find(store.serverDomain) ?: return
        store.gatewayBase = config.gateway
        store.gatewayOrigin = config.origin
        store.tenantId = config.tenantId
        store.xmppDomain = config.xmppDomain
        store.pushServiceJid = config.pushServiceJid
        store.gatewayPushEnabled = config.pushEnabled
        store.gatewayVoiceEnabled = config.voiceEnabled
        // Must follow the store writes so PushConfig reads the refreshed values.
        PushConfig.configure(store)
    }

    private suspend fun fetchFcmToken(): String? {
        // Tasks.await blocks the thread, so it runs on the IO dispatcher. Any failure yields null.
        return withContext(Dispatchers.IO) {
            try {
                Tasks.await(FirebaseMessaging.getInstance().token)
            } catch (_: Exception) {
                null // token unavailable
            }
        }
    }
}

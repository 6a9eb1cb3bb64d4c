/*
 * Exercises the push path end to end with a synchronous WorkManager. Accounts sign in, Alice
 * registers her device as the app does after XMPP login, and Bob sends a message or starts a call.
 * Each test waits until FirebaseMessaging.deliverPending hands the push to the app, then runs the
 * queued sync or telemetry work and checks notifications, the gateway's records and the telemetry
 * file. Every XMPP client opened goes into clients, so tearDown disconnects it even when a test
 * fails. Gateway and XMPP session state is read through StandInEnv.standIn.
 */
package com.galrinia.chat.push

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrinia.chat.MainActivity
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.IncomingCallRingerService
import com.galrinia.chat.call.VoiceCallApi
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.telemetry.TelemetryQueue
import com.galrinia.chat.telemetry.TelemetryStage
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val directRoom = StandInEnv.DIRECT_ROOM
    private val clients = mutableListOf<XmppRealtimeClient>()
    /**
     * A getter, so each access re-reads the shade: after cancelAll it shows the empty list.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        StandInEnv.setUp()
        // The synchronous executor runs work on the calling thread, so once runWork marks
        // constraints met, the states idleUntil polls can turn finished. It must be set before
        // anything gets WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    /** Alice signed in and connected; registration runs as ChatNavHost runs it after authentication. */
    private fun registeredAlice() = StandInEnv.register(StandInEnv.signIn("alice@vendor.example")).also { clients += it.client }

    /** The sync work the messaging service queued, run once the network constraint holds. */
    private fun runPushSync() = StandInEnv.runWork("the push sync") { it.getWorkInfosByTag("push-sync").get() }

    /** The telemetry upload that recording queued, run once its delay and network constraint hold. */
    private fun runTelemetryUpload() = StandInEnv.runWork("the telemetry upload") { it.getWorkInfosForUniqueWork("telemetry-upload").get() }

    /** The records the gateway keeps for [userId]: stages and connections. */
    private fun telemetryAt(userId: String) = JSONObject(StandInEnv.standIn("Gateway", "telemetryOf", userId) as String)

    /**
     * Counts only lines starting with "S|" or "C|"; any other line in the file is ignored. The
     * file must exist, or readLines throws.
     */
    private fun queuedTelemetry() = File(app.filesDir, "telemetry_queue.txt").readLines().filter { it.startsWith("S|") || it.startsWith("C|") }

    @Test
    fun signingInRegistersTheDeviceAtTheGatewayAndEnablesXmppPush() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val store = StandInEnv.store(alice)
        // A fresh random event id exists nowhere, so the answer depends only on this device's
        // standing at the gateway.
        val lookup = { runBlocking { GatewayApi().getEventRoom(alice.token, UUID.randomUUID().toString(), store.deviceId) } }
        assertEquals(RoomLookup.DeviceNotActive, lookup())

        val registration = registeredAlice()
        // Device registration is reported first, then push enabling, and both must succeed.
        assertEquals(listOf(DiagEvent.DEVICE_REGISTER_OK, DiagEvent.PUSH_ENABLE_OK), listOf(registration.device, registration.push).map { it?.event })
        // The gateway now knows this device: an unknown event is "not found", no longer "not active".
        assertEquals(RoomLookup.NotFound, lookup())
    }

    @Test
    fun aPeersMessagePostsOneNotificationThatOpensItsRoom() {
        val bob = StandInEnv.signIn("bob@vendor.example")
        val bobClient = StandInEnv.connect(bob).also { clients += it }
        // Taken before registration, so any sync connection this test causes has client_at at or
        // after it.
        val started = System.currentTimeMillis()
        registeredAlice()
        val registeredUserId = TokenStore(app).userId!!
        // The nanoTime suffix makes the text unique, so older messages in the room cannot satisfy
        // the check.
        val text = "Lunch at noon? ${System.nanoTime()}"
        assertTrue(runBlocking { bobClient.sendGroupMessage("$directRoom@muclight.${PushConfig.xmppDomain}", text) })

        // Exactly one push must be delivered; a second pending push would keep the wait going
        // until it times out.
        idleUntil("the push for alice") { FirebaseMessaging.getInstance().deliverPending(app) == 1 }
        runPushSync()
        val posted = notifications.single()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted)!!
        assertEquals(text, style.messages.last().text)
        assertEquals("Bob Keller", style.messages.last().person!!.name)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(directRoom, tap.getStringExtra("room_id"))

        // The push's stages and the sync connection's records reach the gateway once each.
        runTelemetryUpload()
        val eventId = tap.getStringExtra("event_id")!!
        val telemetry = telemetryAt(registeredUserId)
        val stages = (0 until telemetry.getJSONArray("stages").length()).map { telemetry.getJSONArray("stages").getJSONObject(it) }
        // Only stages for this event count, put in order by client_at, and each must appear
        // exactly once.
        assertEquals(listOf("app_received", "sync_started", "sync_succeeded", "notification_posted"),
            stages.filter { it.getString("event_id") == eventId }.sortedBy { it.getLong("client_at") }.map { it.getString("stage") })
        val connections = telemetry.getJSONArray("connections")
        assertTrue((0 until connections.length()).any { connections.getJSONObject(it).let { c -> c.getString("role") == "background_sync" && c.getLong("client_at") >= started } })
        assertTrue(queuedTelemetry().isEmpty())

        // FCM delivers the same event again: nothing more is posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Same event id in a new message, handed straight to a freshly created service without
        // going through deliverPending.
        val again = RemoteMessage(mapOf("type" to "new_message", "event_id" to tap.getStringExtra("event_id")!!))
        Robolectric.buildService(GalriniaFirebaseMessagingService::class.java).create().get().onMessageReceived(again)
        runPushSync()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aSyncCancelledWhileItWaitsForANewerMessageStillClosesItsConnection() {
        val bobClient = StandInEnv.connect(StandInEnv.signIn("bob@vendor.example")).also { clients += it }
        registeredAlice()
        assertTrue(runBlocking { bobClient.sendGroupMessage("$directRoom@muclight.${PushConfig.xmppDomain}", "ping ${System.nanoTime()}") })
        idleUntil("the push for alice") { FirebaseMessaging.getInstance().deliverPending(app) == 1 }
        runPushSync()
        val eventId = shadowOf(notifications.single().contentIntent).savedIntent.getStringExtra("event_id")!!

        // Synced again, the notified message is stale: the sync stays connected while it waits
        // to retry, and is cancelled then.
        val store = TokenStore(app)
        // The user's online XMPP sessions as a set, so new ones show as a set difference.
        val sessions = { (StandInEnv.standIn("Xmpp", "online", store.userId!!) as List<*>).toSet() }
        val before = sessions()
        // Runs on IO so the sync proceeds while idleUntil pumps the main looper.
        val sync = CoroutineScope(Dispatchers.IO).launch { BackgroundMessageSync(app, store, app, eventId).run() }
        // EventLog entries for this event begin with the enum's name.
        idleUntil("the stale retry") { EventLog.recent(app).any { it.message.startsWith(DiagEvent.PUSH_STALE_RETRY.name) } }
        val opened = sessions() - before
        // The sync has opened exactly one session of its own and is holding it while it waits.
        assertEquals(1, opened.size)
        runBlocking { sync.cancelAndJoin() }
        idleUntil("the sync's connection closed") { sessions().none { it in opened } }
    }

    @Test
    fun aCallPushRingsUntilTheCallersCancelPushStopsIt() {
        val bob = StandInEnv.signIn("bob@vendor.example")
        registeredAlice()
        val callId = runBlocking { VoiceCallApi().start(bob.token, directRoom, TokenStore(app).userId!!) }!!
        idleUntil("the call push") { FirebaseMessaging.getInstance().deliverPending(app) == 1 }
        // Takes the next started-service intent: the call push started the ringer.
        val started = shadowOf(app).nextStartedService
        assertEquals(IncomingCallRingerService::class.java.name, started.component!!.className)
        // Creates the ringer with that intent and delivers one start command (flags 0, start id
        // 1).
        val ringer = Robolectric.buildService(IncomingCallRingerService::class.java, started).create().startCommand(0, 1).get()
        val ringing = shadowOf(ringer).lastForegroundNotification
        assertEquals(callId, shadowOf(ringing.fullScreenIntent).savedIntent.getStringExtra("voice_call_id"))

        // The caller hangs up while it rings: the cancel push stops the ringer at once, before its
        // own poll of the call would.
        runBlocking { VoiceCallApi().end(bob.token, callId) }
        // Ending the call queues exactly one more push, the cancel.
        assertEquals(1, FirebaseMessaging.getInstance().deliverPending(app))
        // Runs the main looper so the ringer can handle the cancel and stop.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(ringer).isStoppedBySelf)
    }

    @Test
    fun aBatchTheGatewayRefusesAsTooLargeIsSplitAndLands() {
        val store = StandInEnv.store(StandInEnv.signIn("alice@vendor.example"))
        // Exactly TelemetryQueue.MAX_BATCH events, one APP_RECEIVED stage each; the test expects
        // the gateway to refuse them as one batch.
        val events = List(TelemetryQueue.MAX_BATCH) { UUID.randomUUID().toString() }
        events.forEach { Telemetry.recordStage(app, it, TelemetryStage.APP_RECEIVED) }
        runTelemetryUpload()
        val landed = telemetryAt(store.userId!!).getJSONArray("stages").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("event_id") } }
        // Every event must land, whatever order the split batches arrive in, and the queue file
        // must end with no stage or connection lines.
        assertTrue(landed.containsAll(events))
        assertTrue(queuedTelemetry().isEmpty())
    }
}

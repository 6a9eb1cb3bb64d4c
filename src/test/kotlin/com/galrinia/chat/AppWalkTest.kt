package com.galrinia.chat

import android.Manifest
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.StandInEnv.type
import android.os.Bundle
import android.os.SystemClock
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.MeetingsApi
import com.galrinia.chat.net.Room
import com.galrinia.chat.ui.MeetingActivity
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as a user walks it: MainActivity from sign-in through every screen, and a push's tap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AppWalkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val directRoom = StandInEnv.DIRECT_ROOM
    private val clients = mutableListOf<XmppRealtimeClient>()
    private val n = System.nanoTime()

    @Before
    fun setUp() {
        StandInEnv.setUp()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private val processLifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @After
    fun tearDown() {
        processLifecycle.currentState = Lifecycle.State.CREATED
        clients.forEach { it.disconnect() }
    }

    private fun string(id: Int) = app.getString(id)

    private fun signIn() {
        type("alice@vendor.example", 0)
        type("alice-pass", 1)
        click(string(R.string.login_button))
        idleUntil("the room list", { texts() }) { texts().containsAll(listOf("Design team", "Bob Keller")) }
    }

    private fun back(activity: MainActivity, to: String) {
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil(to, { texts() }) { to in texts() }
    }

    @Test
    fun aUserWalksThroughEveryScreenAndAPushTapOpensItsRoom() {
        val bob = StandInEnv.connect(StandInEnv.signIn("bob@vendor.example")).also { clients += it }
        val atBob = Collections.synchronizedList(mutableListOf<String>())
        bob.messageListener = { atBob += it.body }
        // Bob's session was only for his client; the app starts signed out.
        TokenStore(app).clearSession()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // On a device, androidx.startup ties the process lifecycle to the activities; Robolectric
        // does not run its provider, so the process comes to the front with the activity here.
        processLifecycle.currentState = Lifecycle.State.RESUMED
        signIn()

        click("Bob Keller")
        idleUntil("the conversation, connected") {
            texts().let { string(R.string.conversation_input_placeholder) in it && string(R.string.conversation_connecting) !in it }
        }
        type("walk $n")
        click(string(R.string.conversation_send))
        idleUntil("bob receiving the message") { "walk $n" in atBob }
        back(activity, "Design team")

        click(string(R.string.room_list_new_conversation))
        idleUntil("the new conversation screen") { string(R.string.new_conversation_title) in texts() }
        back(activity, "Design team")

        click(string(R.string.room_list_more_content_description))
        click(string(R.string.settings_title))
        click(string(R.string.settings_diagnostics_title))
        idleUntil("the diagnostics screen") { string(R.string.diag_copy_privacy) in texts() }
        back(activity, string(R.string.settings_logout))
        click(string(R.string.settings_logout))
        idleUntil("the sign-in screen") { string(R.string.login_button) in texts() }
        signIn()

        // Once this sign-in has registered the device, a message from Bob while Alice is on the room
        // list brings a push whose tap opens the room.
        idleUntil("the push registration") { EventLog.recent(app).takeWhile { it.message != "LOGIN_OK" }.any { it.message.startsWith("PUSH_ENABLE_OK") } }
        runBlocking { bob.sendGroupMessage("$directRoom@muclight.${PushConfig.xmppDomain}", "tap $n") }
        idleUntil("the push") { FirebaseMessaging.getInstance().deliverPending(app) == 1 }
        StandInEnv.runWork("the push sync") { it.getWorkInfosByTag("push-sync").get() }
        val manager = app.getSystemService(NotificationManager::class.java)
        idleUntil("the notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        controller.newIntent(tap)
        idleUntil("the room opened by the tap", { texts() }) { "tap $n" in texts() && string(R.string.conversation_send) in texts() }

        // A rotation recreates the activity with its saved state and the tap's intent: it stays on
        // the room list. (Robolectric's own recreate() finds no view root for the new window.)
        back(activity, "Design team")
        val saved = Bundle()
        controller.pause().stop().saveInstanceState(saved).destroy()
        val recreated = Robolectric.buildActivity(MainActivity::class.java, activity.intent).setup(saved)
        val recreatedAt = SystemClock.uptimeMillis()
        idleUntil("the recreated room list", { texts() }) { "Design team" in texts() && SystemClock.uptimeMillis() > recreatedAt + 3_000 }
        assertFalse(string(R.string.conversation_send) in texts())
        recreated.newIntent(tap)
        idleUntil("the room opened by a new tap", { texts() }) { string(R.string.conversation_send) in texts() }
    }

    @Test
    fun aPeersMeetingPromptsUntilDeclined() {
        MeetingActivity.outgoingMeetingId = null
        StandInEnv.store(StandInEnv.signIn("alice@vendor.example"))
        val bobsToken = StandInEnv.signIn("bob@vendor.example").token
        runBlocking { MeetingsApi(AuthApi.defaultClient()).meetingForRoom(StandInEnv.SERVER, bobsToken, Room(directRoom, "one_to_one", null)) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        processLifecycle.currentState = Lifecycle.State.RESUMED
        val prompt = { texts().any { it.endsWith(" invites you to a meeting") } }
        idleUntil("the meeting prompt", { texts() }) { prompt() && string(R.string.incoming_meeting_join) in texts() }
        click(string(R.string.incoming_meeting_decline))
        // The poll runs every 10 s; the declined meeting does not prompt again.
        val declinedAt = SystemClock.uptimeMillis()
        idleUntil("two more polls") { SystemClock.uptimeMillis() > declinedAt + 21_000 }
        assertFalse(prompt())
    }
}

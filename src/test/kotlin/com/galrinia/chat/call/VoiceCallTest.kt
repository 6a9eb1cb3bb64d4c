/*
 * Drives a voice call between two signed-in accounts: the API places and ends calls as Alice,
 * while Bob's VoiceCallActivity is opened straight from an intent and operated through
 * StandInEnv's semantics helpers. setUp signs both in, fills the application's TokenStore with
 * Bob's session and grants the microphone, which one test denies again. Each test waits on
 * looper-driven conditions such as screen text or the activity finishing, then checks the call's
 * status as the other side sees it through the API.
 */
package com.galrinia.chat.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import io.livekit.android.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private val api = VoiceCallApi()
    private val directRoom = StandInEnv.DIRECT_ROOM
    private lateinit var alice: StandInEnv.Account
    private lateinit var bob: StandInEnv.Account

    @Before
    fun setUp() {
        StandInEnv.setUp()
        alice = StandInEnv.signIn("alice@vendor.example")
        bob = StandInEnv.signIn("bob@vendor.example")
        // The returned store is unused; only the session fields it writes matter.
        StandInEnv.store(bob)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Bob's call screen, opened with the call id as the poll and the push do. */
    private fun bobsScreen(callId: String): VoiceCallActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VoiceCallActivity::class.java).putExtra(VoiceCallActivity.EXTRA_CALL_ID, callId)
        val activity = Robolectric.buildActivity(VoiceCallActivity::class.java, intent).setup().get()
        // The screen is returned only once the incoming-call text shows, so callers can tap answer
        // or decline at once; after 15 s the wait fails and lists the texts on screen.
        idleUntil("the incoming call", { texts() }) { activity.getString(R.string.voice_call_incoming) in texts() }
        return activity
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun aCallIsAnsweredJoinedAndEndedOnBothSides() {
        // start returns null on failure, and !! then fails the test.
        val callId = runBlocking { api.start(alice.token, directRoom, bob.userId) }!!
        val activity = bobsScreen(callId)
        click(string(R.string.voice_call_answer))
        idleUntil("bob in the call", { texts() }) { string(R.string.voice_call_connected) in texts() }

        // Alice's side sees the answer and joins the media session too.
        assertEquals("accepted", runBlocking { api.detail(alice.token, callId) }!!.status)
        // The pair join returns is passed to connect in the same order.
        val media = runBlocking { api.join(alice.token, callId) }!!
        runBlocking { Room().connect(media.first, media.second) }

        runBlocking { api.end(alice.token, callId) }
        idleUntil("bob's screen closing", { texts() }) { activity.isFinishing }
        // single() fails when the history holds no entry with this id or more than one.
        val history = runBlocking { api.history(bob.token, directRoom) }.single { it.id == callId }
        assertEquals("ended", history.status)
        assertEquals("incoming", history.direction)
        // startedAt must be set (above 0) and must not come after endedAt.
        assertTrue(history.endedAt >= history.startedAt && history.startedAt > 0)
    }

    @Test
    fun aDeniedMicrophoneIsAskedForOnceAndStaysShown() {
        // Denied before the call starts, so answering triggers the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val callId = runBlocking { api.start(alice.token, directRoom, bob.userId) }!!
        val activity = bobsScreen(callId)
        click(string(R.string.voice_call_answer))
        idleUntil("the microphone request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the request with the code and permissions the activity asked for, as denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The polls that follow still find the call accepted: they neither ask again nor hide the message.
        val deniedAt = SystemClock.uptimeMillis()
        // uptimeMillis follows the looper clock, which idleUntil advances 200 ms per pass, so this
        // takes about 20 passes.
        idleUntil("two more polls") { SystemClock.uptimeMillis() > deniedAt + 4_000 }
        assertTrue(string(R.string.voice_call_microphone_required) in texts())
        // assertSame fails if the activity issued any new request after the denial.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        runBlocking { api.end(alice.token, callId) }
    }

    @Test
    fun aDeclinedCallEndsOnTheCallersSide() {
        val callId = runBlocking { api.start(alice.token, directRoom, bob.userId) }!!
        // Before Bob's screen opens, the call already shows as pending for him.
        assertEquals(callId, runBlocking { api.pending(bob.token) }!!.id)
        val activity = bobsScreen(callId)
        click(string(R.string.voice_call_decline))
        idleUntil("bob's screen closing") { activity.isFinishing }
        assertEquals("declined", runBlocking { api.detail(alice.token, callId) }!!.status)
    }
}

/*
 * Starts a meeting for the direct room through MeetingsApi as Alice, then opens it in
 * MeetingActivity. It checks the page the WebView loads and the auth cookie that is set, then asks
 * as Bob for active meetings. The meeting id goes from meetingForRoom into
 * MeetingActivity.outgoingMeetingId and the intent extra. It then comes back out of
 * activeMeetings, keyed by room id.
 */
package com.galrinia.chat.ui

import android.Manifest
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.MeetingsApi
import com.galrinia.chat.net.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    private val api = MeetingsApi(AuthApi.defaultClient())
    private val room = Room(StandInEnv.DIRECT_ROOM, "one_to_one", null)

    @Before
    fun setUp() = StandInEnv.setUp()

    @Test
    fun aRoomsMeetingStartsOpensWithTheCookieAndIsListedForThePeer() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        StandInEnv.store(alice)
        // Casting to ApiResult.Ok makes any other result fail the test with a ClassCastException.
        val meetingId = (runBlocking { api.meetingForRoom(StandInEnv.SERVER, alice.token, room) } as ApiResult.Ok).data

        // Microphone and camera are granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        MeetingActivity.outgoingMeetingId = meetingId
        val intent = Intent(RuntimeEnvironment.getApplication(), MeetingActivity::class.java).putExtra(MeetingActivity.EXTRA_MEETING_ID, meetingId)
        val activity = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup().get()
        // The WebView is taken as the first child of the activity's content view.
        val webView = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // Waits until any URL has been loaded before comparing it.
        idleUntil("the meeting page") { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("https://chat.vendor.example/carbonio/focus-mode/meetings/$meetingId", shadowOf(webView).lastLoadedUrl)
        // The cookie for the server origin must carry Alice's token under ZM_AUTH_TOKEN.
        assertTrue(CookieManager.getInstance().getCookie("https://chat.vendor.example/").contains("ZM_AUTH_TOKEN=${alice.token}"))

        val bob = StandInEnv.signIn("bob@vendor.example")
        val active = (runBlocking { api.activeMeetings(StandInEnv.SERVER, bob.token) } as ApiResult.Ok).data
        // Bob sees the same meeting id under the room's id.
        assertEquals(meetingId, active[room.id])
    }
}

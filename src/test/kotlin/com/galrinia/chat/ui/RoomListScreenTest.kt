/*
 * Robolectric UI tests for RoomListScreen and for parseRoom. Two accounts share the DESIGN_TEAM
 * room, and the second account sends into it. The first test then checks three things on the first
 * account's list: the room title and the last message shown on load, a snackbar for a message that
 * arrives while the list is open, and search by room title and by message text. Every client a
 * test connects goes into `clients`, and tearDown disconnects them all.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.net.parseRoom
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class RoomListScreenTest {
    private val clients = mutableListOf<XmppRealtimeClient>()
    private val designTeam = StandInEnv.DESIGN_TEAM

    @Before
    fun setUp() = StandInEnv.setUp()

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    @Test
    fun roomsShowWithTitlesAndLastMessagesAndSearchFindsThem() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val bob = StandInEnv.connect(StandInEnv.signIn("bob@vendor.example")).also { clients += it }
        // The room JID has the form "<DESIGN_TEAM>@muclight.<xmppDomain>", the same room both
        // accounts post to and see.
        val roomJid = "$designTeam@muclight.${PushConfig.xmppDomain}"
        // The nanoTime suffix makes the text unique, so a match cannot come from a message left by
        // another run.
        val earlier = "sketch ${System.nanoTime()}"
        // This is sent before the first account's client connects, so the check below covers the
        // last message as shown when the list loads.
        runBlocking { bob.sendGroupMessage(roomJid, earlier) }
        val aliceClient = StandInEnv.connect(alice).also { clients += it }
        val activity = StandInEnv.show {
            RoomListScreen(StandInEnv.store(alice), aliceClient, onOpenSettings = {}, onNewConversation = {}, onSessionExpired = {}, onOpenRoom = {})
        }
        // Waits until the list shows the room title, the sender's display name and a "Name: text"
        // last-message line.
        idleUntil("titles and the last message", { texts() }) {
            texts().let { "Design team" in it && "Bob Keller" in it && "Bob Keller: $earlier" in it }
        }

        // A message arriving while the list shows brings the snackbar.
        val live = "review ${System.nanoTime()}"
        runBlocking { bob.sendGroupMessage(roomJid, live) }
        idleUntil("the new-message snackbar") { "Bob Keller: $live" in texts() }

        click(activity.getString(com.galrinia.chat.R.string.room_list_search_content_description))
        idleUntil("the search field") { activity.getString(com.galrinia.chat.R.string.room_list_search_hint) in texts() }
        StandInEnv.type("design")
        idleUntil("the room found by title") { texts().let { "Design team" in it && "Bob Keller" !in it } }
        // Types only the numeric part after the first space (for "sketch 123456" that is
        // "123456"), so the room can only be found by its message text and not by its title.
        StandInEnv.type(earlier.substringAfter(' '))
        idleUntil("the message found by text") { earlier in texts() }
    }

    @Test
    fun aRoomSentWithANullNameAndDateHasNeither() {
        // Explicit JSON nulls, not missing keys, must come out as null properties.
        val room = parseRoom(JSONObject("""{"id":"r1","type":"one_to_one","name":null,"updatedAt":null}"""))
        assertNull(room.name)
        assertNull(room.updatedAt)
    }

    @Test
    fun anExpiredTokenEndsTheSession() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        var expired = false
        // The token is replaced before the screen is shown, and the client passed below is never
        // connected.
        val store = StandInEnv.store(alice).apply { authToken = "expired" }
        StandInEnv.show {
            RoomListScreen(store, XmppRealtimeClient(), onOpenSettings = {}, onNewConversation = {}, onSessionExpired = { expired = true }, onOpenRoom = {})
        }
        idleUntil("onSessionExpired") { expired }
        assertTrue(expired)
    }
}

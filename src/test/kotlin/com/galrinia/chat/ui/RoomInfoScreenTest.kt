/*
 * Checks member management on the room info screen. setUp signs in Alice and Bob, and Alice
 * creates a fresh group through ChatsApi with Bob and one more user id. Each test therefore starts
 * from a new three-member room that Alice created. show builds a DisplayNameResolver with the
 * viewing account's token and renders RoomInfoScreen for that account. The first test adds,
 * promotes, demotes and removes a member. The second checks what a non-owner sees and how a
 * refused action is reported.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.StandInEnv.type
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.CreateRoomResult
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.FallbackLabels
import com.galrinia.chat.net.MemberRequests
import com.galrinia.chat.net.Room
import com.galrinia.chat.net.RoomCreation
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RoomInfoScreenTest {
    private val api = ChatsApi(AuthApi.defaultClient())
    private val clients = mutableListOf<XmppRealtimeClient>()
    private lateinit var alice: StandInEnv.Account
    private lateinit var bob: StandInEnv.Account
    private lateinit var room: Room

    @Before
    fun setUp() {
        StandInEnv.setUp()
        alice = StandInEnv.signIn("alice@vendor.example")
        bob = StandInEnv.signIn("bob@vendor.example")
        // The room name includes nanoTime, so each test gets a distinct room.
        val body = RoomCreation.groupBody("Room info ${System.nanoTime()}", "", listOf(bob.userId, "5a59aca4-2250-4498-af3b-a6e38aa3f3fe"))
        // Casting to CreateRoomResult.Ok fails setUp on any other result.
        room = (runBlocking { api.createRoom(StandInEnv.SERVER, alice.token, body) } as CreateRoomResult.Ok).room
    }

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    private fun show(account: StandInEnv.Account) = StandInEnv.show {
        val context = RuntimeEnvironment.getApplication()
        // Names are resolved with the viewing account's token, falling back to labels built from
        // the app's resources.
        val resolver = DisplayNameResolver(api, DisplayNameCache(context), StandInEnv.SERVER, account.token, FallbackLabels.from(context))
        RoomInfoScreen(StandInEnv.store(account), room, room.name!!, null, resolver, false, emptyMap(), {}, {})
    }

    private fun string(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    @Test
    fun anOwnerAddsPromotesDemotesAndRemovesAMember() {
        show(alice)
        // The room starts with three members.
        idleUntil("the members", { texts() }) { texts().containsAll(listOf(string(R.string.room_info_members, 3), "Bob Keller", "Carol Nguyen")) }

        click(string(R.string.room_info_add_members))
        type("dave")
        click("Dave Okafor")
        click(string(R.string.room_info_add_selected, 1))
        // The count going from 3 to 4 shows the add was applied.
        idleUntil("Dave added", { texts() }) { string(R.string.room_info_members, 4) in texts() }
        // Dave now gets the room's messages.
        val dave = StandInEnv.connect(StandInEnv.signIn("dave@vendor.example")).also { clients += it }
        val received = mutableListOf<String>()
        // Bodies are appended from the client's listener and read below under the same lock.
        dave.messageListener = { synchronized(received) { received += it.body } }
        val aliceClient = StandInEnv.connect(alice).also { clients += it }
        runBlocking { aliceClient.sendGroupMessage("${room.id}@muclight.${PushConfig.xmppDomain}", "welcome dave") }
        StandInEnv.idleUntil("Dave's message") { synchronized(received) { "welcome dave" in received } }

        val daveActions = string(R.string.room_info_member_actions, "Dave Okafor")
        click(daveActions)
        click(string(R.string.room_info_promote))
        // Counts admin labels on screen: 2 after the promotion, back to 1 after the demotion.
        idleUntil("Dave promoted") { texts().count { it == string(R.string.room_info_admin) } == 2 }
        click(daveActions)
        click(string(R.string.room_info_demote))
        // Demoting asks for confirmation; promoting does not.
        click(string(R.string.room_info_confirm))
        idleUntil("Dave demoted") { texts().count { it == string(R.string.room_info_admin) } == 1 }
        click(daveActions)
        click(string(R.string.room_info_remove))
        idleUntil("the confirmation") { string(R.string.room_info_confirm_remove, "Dave Okafor") in texts() }
        click(string(R.string.room_info_confirm))
        idleUntil("Dave removed") { string(R.string.room_info_members, 3) in texts() }
    }

    @Test
    fun aNonOwnerManagesNothingAndARefusedActionShowsItsMessage() {
        show(bob)
        idleUntil("the members") { "Carol Nguyen" in texts() }
        // Bob sees neither a member-actions entry nor the add button.
        assertFalse(texts().any { it.startsWith(string(R.string.room_info_member_actions, "")) || it == string(R.string.room_info_add_members) })

        // Alice's sheet still offers management after Bob, made owner, demotes her.
        show(alice)
        idleUntil("alice's actions") { string(R.string.room_info_member_actions, "Carol Nguyen") in texts() }
        // These changes go through the API behind the open screen, so Alice's sheet still shows
        // the owner controls it loaded before.
        runBlocking {
            api.mutateMembers(StandInEnv.SERVER, alice.token, MemberRequests.promote(room.id, bob.userId))
            api.mutateMembers(StandInEnv.SERVER, bob.token, MemberRequests.demote(room.id, alice.userId))
        }
        click(string(R.string.room_info_member_actions, "Carol Nguyen"))
        click(string(R.string.room_info_promote))
        // The refused promotion is reported with room_info_error_forbidden.
        idleUntil("the refusal") { string(R.string.room_info_error_forbidden) in texts() }
    }
}

/*
 * Robolectric tests for XmppRealtimeClient against the server from StandInEnv. The connect helper
 * builds a client, marks it as foreground and blocks on ensureConnected with a fresh TokenStore.
 * It returns the client together with the result of ensureConnected, and records the client so
 * tearDown disconnects it. The tests cover three things: a group message reaching the other member
 * live with a stanza id, and the same id coming back in fetchHistory; a direct peer's presence
 * showing as ONLINE with a "subscribed" roster status; and a bad token returning false and calling
 * onAuthFailure.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.push.PushConfig
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XmppRealtimeClientTest {
    private val clients = mutableListOf<XmppRealtimeClient>()
    private val designTeam = StandInEnv.DESIGN_TEAM

    @Before
    fun setUp() = StandInEnv.setUp()

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    private fun connect(account: StandInEnv.Account, onAuthFailure: () -> Unit = {}): Pair<XmppRealtimeClient, Boolean> {
        val client = XmppRealtimeClient().also { clients += it }
        client.enterForeground()
        val store = TokenStore(RuntimeEnvironment.getApplication())
        val ok = runBlocking {
            // Blocks the test thread until ensureConnected returns its Boolean, so each test sees
            // a finished connection attempt.
            client.ensureConnected(StandInEnv.SERVER, account.userId, account.token, store, {}, onAuthFailure)
        }
        return client to ok
    }

    @Test
    fun roomMessagesArriveLiveWithStanzaIdsAndLoadAsHistory() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val bob = StandInEnv.signIn("bob@vendor.example")
        val (aliceClient, aliceOk) = connect(alice)
        val (bobClient, bobOk) = connect(bob)
        assertTrue(aliceOk && bobOk)
        // A synchronized list, so that additions from messageListener and the reads in the wait
        // below don't race.
        val received = Collections.synchronizedList(mutableListOf<XmppRealtimeClient.IncomingMessage>())
        bobClient.messageListener = { received += it }
        val roomJid = "$designTeam@muclight.${PushConfig.xmppDomain}"
        val text = "hello ${System.nanoTime()}"
        assertTrue(runBlocking { aliceClient.sendGroupMessage(roomJid, text) })
        idleUntil("bob's live message") { received.any { it.body == text } }
        val live = received.first { it.body == text }
        assertEquals(roomJid, live.roomJid)
        // The sender JID is built from the user id and the XMPP domain, not from the account's
        // email.
        assertEquals("${alice.userId}@${PushConfig.xmppDomain}", live.senderJid)
        assertNotNull(live.stanzaId)

        // The cast throws if fetchHistory returns any MamResult other than Ok.
        val history = runBlocking { bobClient.fetchHistory(roomJid) } as XmppRealtimeClient.MamResult.Ok
        val archived = history.messages.last { it.body == text }
        // The archive must report the same stanza id that the live message carried.
        assertEquals(live.stanzaId, archived.stanzaId)
        assertNotNull(archived.timestamp)
    }

    @Test
    fun aDirectPeersPresenceShows() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val bob = StandInEnv.signIn("bob@vendor.example")
        val (aliceClient, _) = connect(alice)
        connect(bob)
        // The presence map is keyed by the bare user id, not by the full JID.
        idleUntil("bob online for alice") { aliceClient.presence.value[bob.userId] == PresenceState.ONLINE }
        assertEquals("subscribed", runBlocking { aliceClient.presenceRosterStatus(bob.userId) })
    }

    @Test
    fun aBadTokenEndsInTheAuthFailureCallback() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        var failed = false
        // The real email and user id are paired with a token that is not valid, so only the token
        // can cause the failure.
        val (_, ok) = connect(StandInEnv.Account(alice.email, "not-a-token", alice.userId)) { failed = true }
        assertFalse(ok)
        assertTrue(failed)
    }
}

/*
 * Exercises messaging on the conversation screen between Alice, who uses the UI, and Bob, whose
 * client sends directly and records everything it receives. Each UI action is confirmed on Bob's
 * side through bobGets and, where the bubble changes, in the screen's texts. setUp connects Bob
 * before any test shows Alice, and tearDown disconnects every client in clients. The last test
 * calls MessageActionPolicy, actionsFor and performEdit directly, to check the server time limits
 * without going through the UI.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.longClick
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.StandInEnv.type
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.MessageFastening
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.time.Duration
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ConversationScreenTest {
    private val directRoom = StandInEnv.directRoom
    private val clients = mutableListOf<XmppRealtimeClient>()
    private val atBob = Collections.synchronizedList(mutableListOf<XmppRealtimeClient.IncomingMessage>())
    /**
     * Assigned in setUp, after StandInEnv.setUp has run.
     */
    private lateinit var bob: XmppRealtimeClient
    private val n = System.nanoTime()

    @Before
    fun setUp() {
        StandInEnv.setUp()
        bob = StandInEnv.connect(StandInEnv.signIn("bob@vendor.example")).also { clients += it }
        bob.messageListener = { atBob += it }
    }

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    /**
     * Room address used over XMPP: the room id under the muclight subdomain of the configured XMPP
     * domain.
     */
    private fun roomJid(id: String) = "$id@muclight.${PushConfig.xmppDomain}"
    private fun string(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    private fun showAlice() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val client = StandInEnv.connect(alice).also { clients += it }
        StandInEnv.show {
            // Uses the same 15 and 15 limits that the time-limit test shows a 16-minute-old
            // message exceeding.
            ConversationScreen(StandInEnv.store(alice), directRoom, client, {}, {}, false, MessageActionLimits(15, 15))
        }
    }

    /**
     * Polls until some received message matches check, then returns the first match. Holding the
     * lock keeps the listener from appending mid-scan. Earlier matches win, so callers put n in
     * their checks to skip unrelated messages.
     */
    private fun bobGets(what: String, check: (XmppRealtimeClient.IncomingMessage) -> Boolean): XmppRealtimeClient.IncomingMessage {
        idleUntil(what) { synchronized(atBob) { atBob.any(check) } }
        return synchronized(atBob) { atBob.first(check) }
    }

    @Test
    fun historyShowsAndMessagesAndRepliesGoBothWays() {
        // Sent before Alice's screen opens, so it can only appear on screen through history
        // loading.
        runBlocking { bob.sendGroupMessage(roomJid(directRoom.id), "before $n") }
        showAlice()
        idleUntil("the history", { texts() }) { "before $n" in texts() }

        type("hello $n")
        click(string(R.string.conversation_send))
        bobGets("alice's message") { it.body == "hello $n" }

        runBlocking { bob.sendGroupMessage(roomJid(directRoom.id), "hi back $n") }
        idleUntil("bob's message") { "hi back $n" in texts() }
        // Bob also receives his own group message; its stanzaId is what Alice's reply must point
        // to.
        val original = bobGets("bob's own copy") { it.body == "hi back $n" }
        longClick("hi back $n")
        click(string(R.string.message_action_reply))
        idleUntil("the reply banner") { string(R.string.composer_replying_to, "Bob Keller") in texts() }
        type("re $n")
        click(string(R.string.conversation_send))
        val reply = bobGets("the reply") { it.body == "re $n" }
        // The reply carries the stanza id of the message it answers.
        assertEquals(original.stanzaId, reply.actions.replyToId)
    }

    @Test
    fun editReactAndDeleteReachThePeerAndShow() {
        showAlice()
        type("draft $n")
        click(string(R.string.conversation_send))
        bobGets("the draft") { it.body == "draft $n" }

        longClick("draft $n")
        click(string(R.string.message_action_edit))
        type("final $n")
        click(string(R.string.composer_save_edit))
        // An edit arrives as a MessageFastening.Edit carrying the new body, not as a plain body.
        bobGets("the edit") { (it.actions.fastening as? MessageFastening.Edit)?.newBody == "final $n" }
        idleUntil("the edited bubble") { texts().containsAll(listOf("final $n", string(R.string.message_edited))) }

        longClick("final $n")
        click(string(R.string.message_action_react))
        click("\uD83D\uDC4D")
        bobGets("the reaction") { (it.actions.fastening as? MessageFastening.Reaction)?.emoji == "\uD83D\uDC4D" }
        idleUntil("the reaction on the bubble") { "\uD83D\uDC4D" in texts() }

        longClick("final $n")
        click(string(R.string.message_action_delete))
        idleUntil("the delete question", { texts() }) { string(R.string.message_delete_body) in texts() }
        // Clicked again once the dialog is shown, confirming the delete.
        click(string(R.string.message_action_delete))
        bobGets("the retraction") { it.actions.fastening is MessageFastening.Retract }
        idleUntil("the deleted bubble") { string(R.string.message_deleted) in texts() && "final $n" !in texts() }
    }

    @Test
    fun aMessageIsForwardedIntoAnotherRoom() {
        showAlice()
        type("pass it on $n")
        click(string(R.string.conversation_send))
        bobGets("the message") { it.body == "pass it on $n" }
        longClick("pass it on $n")
        click(string(R.string.message_action_forward))
        click("Design team")
        // Also matched by room, because the original with the same body already sits in atBob from
        // the direct room.
        val forwarded = bobGets("the forwarded copy") { it.roomJid == roomJid(StandInEnv.DESIGN_TEAM) && it.body == "pass it on $n" }
        assertTrue(forwarded.actions.forwarded)
    }

    @Test
    fun editsAndDeletesKeepToTheServersTimeLimits() {
        val now = Instant.now()
        // Marked as mine and 16 minutes old, one minute past both 15 limits.
        val old = ChatMessage("me@x", "me", "late", now.minus(Duration.ofMinutes(16)), isMine = true, stanzaId = "s1")
        assertFalse(MessageActionPolicy.canEdit(old, MessageActionLimits(15, 15), now))
        assertFalse(MessageActionPolicy.canDelete(old, MessageActionLimits(15, 15), now))
        // A limit of 0 is no limit.
        assertTrue(MessageActionPolicy.canEdit(old, MessageActionLimits(0, 0), now))
        assertTrue(MessageActionPolicy.canDelete(old, MessageActionLimits(0, 0), now))
        // With edit and delete expired, only reply, react and forward remain, in that order.
        assertEquals(listOf(MessageMenuAction.REPLY, MessageMenuAction.REACT, MessageMenuAction.FORWARD), actionsFor(MessageActionLimits(15, 15), old))

        // An edit started in time but saved too late is refused with its message.
        val snackbar = SnackbarHostState()
        val editing = mutableStateOf<ChatMessage?>(old)
        // Unconfined starts launched work at once on this thread, so the checks below can see its
        // effects without waiting.
        performEdit(
            MessageActionLimits(15, 15), CoroutineScope(Dispatchers.Unconfined), mutableStateOf(false), mutableStateOf(ConversationState(listOf(old))),
            editing, mutableStateOf("new"), RuntimeEnvironment.getApplication(), snackbar, XmppRealtimeClient(), "r@muclight.x", mutableSetOf(), old, "new",
        )
        assertEquals(string(R.string.message_action_expired), snackbar.currentSnackbarData?.visuals?.message)
        // Past the limit at save time, the edit is refused with message_action_expired and the
        // editing state is cleared.
        assertEquals(null, editing.value)
    }
}

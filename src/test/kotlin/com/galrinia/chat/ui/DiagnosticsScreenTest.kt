/*
 * Checks the diagnostics screen with Alice signed in, connected and registered for push, and Bob
 * online. The screen is built the way the app's navigation builds it. One test copies the full
 * report to the clipboard and looks for each expected fragment. The other clears the event log and
 * checks both the screen and EventLog. Clients from register and connect are kept so tearDown can
 * disconnect them.
 */
package com.galrinia.chat.ui

import android.content.ClipboardManager
import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DiagnosticsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clients = mutableListOf<XmppRealtimeClient>()

    @Before
    fun setUp() = StandInEnv.setUp()

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    /** Alice signed in, connected and registered, with Bob online; the screen as ChatNavHost shows it. */
    private fun showDiagnostics() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        // Registration supplies the client, device and push results that the screen reports.
        val registration = StandInEnv.register(alice).also { clients += it.client }
        // Bob being connected is what lets his line show presence=ONLINE.
        clients += StandInEnv.connect(StandInEnv.signIn("bob@vendor.example"))
        val store = StandInEnv.store(alice)
        StandInEnv.show {
            DiagnosticsScreen(store, DiagStatus(DiagEvent.XMPP_AUTHENTICATED), store.xmppResource, Instant.now(), null,
                registration.device, Instant.now(), registration.push, Instant.now(), true, registration.client) {}
        }
    }

    @Test
    fun copyAllPutsTheConnectionPresenceTokenAndLogOnTheClipboard() {
        showDiagnostics()
        // Copying waits for Bob's presence, so the copied report includes it.
        idleUntil("bob's presence", { texts() }) { texts().any { "Bob Keller" in it && "presence=ONLINE" in it } }
        click(app.getString(R.string.diag_copy_all))
        val report = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Fragments are checked by containment, and a failure prints the whole report.
        for (part in listOf("[XMPP_AUTHENTICATED]", "[DEVICE_REGISTER_OK]", "[PUSH_ENABLE_OK]", "roster=subscribed",
            "presence=ONLINE", "Bob Keller", "characters)", "— DEVICE_REGISTER_OK")) {
            assertTrue("$part in\n$report", part in report)
        }
    }

    @Test
    fun clearEmptiesTheLog() {
        showDiagnostics()
        idleUntil("the log") { texts().any { it.startsWith(app.getString(R.string.diag_event_device_register_ok)) } }
        click(app.getString(R.string.diag_clear))
        idleUntil("the empty log", { texts() }) { app.getString(R.string.diag_log_empty) in texts() }
        // Clearing empties the stored log as well as the list on screen.
        assertTrue(EventLog.recent(app).isEmpty())
    }
}

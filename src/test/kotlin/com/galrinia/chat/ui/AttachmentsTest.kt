/*
 * Drives the conversation screen's attachment flow end to end under Robolectric. Alice's screen
 * picks files through a faked system picker, and Bob's realtime client collects what arrives.
 * setUp must run StandInEnv.setUp and TestStorage.install before any client connects. tearDown
 * disconnects every client recorded in clients, Alice's included. Each file name carries the
 * nanoTime stamp n, so this run's files are told apart from any other messages in the room. The
 * tests cover the kind each upload arrives as, the refusal of blocked files, and saving, opening,
 * viewing and playing media.
 */
package com.galrinia.chat.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.galrinia.chat.MainActivity
import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.TestStorage
import com.galrinia.chat.media.MediaKind
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Collections
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AttachmentsTest {
    private val directRoom = StandInEnv.directRoom
    private val clients = mutableListOf<XmppRealtimeClient>()
    /**
     * Bob's listener appends here while the tests scan it. Iterating a synchronizedList is only
     * guarded when the caller holds its lock, which is why every read below is wrapped in
     * synchronized(atBob).
     */
    private val atBob = Collections.synchronizedList(mutableListOf<XmppRealtimeClient.IncomingMessage>())
    private val n = System.nanoTime()
    /**
     * An 8 by 8 RGB image encoded as PNG in memory, so the image upload carries real decodable
     * image bytes.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * A header string turned into bytes with ISO-8859-1, which maps each char to exactly one byte,
     * followed by 64 zero bytes.
     */
    private val wav = "RIFF\u0024\u0000\u0000\u0000WAVEfmt ".toByteArray(Charsets.ISO_8859_1) + ByteArray(64)
    /**
     * Includes n, so each run's document bytes differ; assertArrayEquals later compares the saved
     * copy against exactly these bytes.
     */
    private val pdf = "%PDF-1.4\n% report $n\n".toByteArray()

    @Before
    fun setUp() {
        StandInEnv.setUp()
        TestStorage.install()
        // Bob connects in setUp, before Alice's screen exists, so his listener is in place before
        // anything is sent.
        StandInEnv.connect(StandInEnv.signIn("bob@vendor.example")).also { clients += it }.messageListener = { atBob += it }
    }

    /**
     * Disconnects Bob's client and every client added by showAlice.
     */
    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    private fun string(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)

    /**
     * Connects Alice's own client, kept in clients for tearDown, and shows ConversationScreen for
     * the direct room with default MessageActionLimits. It returns the activity so pick can read
     * the intents it starts.
     */
    private fun showAlice(): MainActivity {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val client = StandInEnv.connect(alice).also { clients += it }
        return StandInEnv.show { ConversationScreen(StandInEnv.store(alice), directRoom, client, {}, {}, false, MessageActionLimits()) }
    }

    /** The attach button, then the system picker answering with [uris]. */
    private fun pick(activity: Activity, vararg uris: Uri) {
        click(string(R.string.conversation_attach_content_description))
        // The attach click must have started an activity for result; replaying its intent below
        // lets the screen's result handler match the request.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The first URI seeds the ClipData and the rest are added as items, so one result carries
        // every file. first() throws if uris is empty.
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // An otherwise empty Intent whose only payload is clipData, returned with RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun pickedFilesUploadAndReachThePeerWithTheirKinds() {
        val activity = showAlice()
        pick(
            activity,
            TestStorage.document("photo-$n.png", "image/png", png),
            TestStorage.document("tone-$n.wav", "audio/wav", wav),
            TestStorage.document("report-$n.pdf", "application/pdf", pdf),
        )
        val kinds = mapOf("photo-$n.png" to MediaKind.IMAGE, "tone-$n.wav" to MediaKind.AUDIO, "report-$n.pdf" to MediaKind.DOCUMENT)
        // containsAll rather than equality, since Bob may hold other attachments besides these
        // three.
        idleUntil("the three attachments at bob's") { synchronized(atBob) { atBob.mapNotNull { it.attachment?.name }.containsAll(kinds.keys) } }
        // Only attachments named in kinds are checked; for example, tone-n.wav must arrive as
        // MediaKind.AUDIO.
        synchronized(atBob) { atBob.mapNotNull { it.attachment } }.filter { it.name in kinds }.forEach { assertEquals(kinds[it.name], it.kind) }
        // Each upload is confirmed by its room message, so the queue empties.
        idleUntil("the delivered uploads", { texts() }) { string(R.string.upload_queued) !in texts() && texts().none { it.startsWith("Sending") } && "report-$n.pdf" in texts() }
    }

    @Test
    fun blockedFilesAreRefusedWithTheirMessage() {
        val activity = showAlice()
        // An executable with no MIME type and a zero-byte text file go in one pick, so each
        // refusal must name its own file.
        pick(activity, TestStorage.document("setup-$n.exe", null, byteArrayOf(0x4D, 0x5A, 0, 0)), TestStorage.document("empty-$n.txt", "text/plain", ByteArray(0)))
        idleUntil("the dangerous-type refusal", { texts() }) {
            string(R.string.attach_blocked_named, "setup-$n.exe", string(R.string.attach_blocked_dangerous)) in texts()
        }
        idleUntil("the empty-file refusal", { texts() }) {
            string(R.string.attach_blocked_named, "empty-$n.txt", string(R.string.attach_blocked_empty)) in texts()
        }
    }

    @Test
    fun aDocumentSavesAndOpensAnImageShowsAndAudioPlaysAndSeeks() {
        // Every media file reports a 3000 ms duration, which the seek check below expects to see
        // as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val activity = showAlice()
        pick(activity, TestStorage.document("report-$n.pdf", "application/pdf", pdf))
        click(string(R.string.download_action, "report-$n.pdf"))
        idleUntil("the saved file", { texts() }) { string(R.string.download_saved, "report-$n.pdf") in texts() }
        click(string(R.string.file_open))
        // Open goes through a chooser, so the real ACTION_VIEW intent is read from its
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The opened URI must hold byte for byte what was picked.
        assertArrayEquals(pdf, TestStorage.saved(view.data!!))

        pick(activity, TestStorage.document("photo-$n.png", "image/png", png))
        click(string(R.string.image_content_description, "photo-$n.png"))
        idleUntil("the image viewer") { string(R.string.image_viewer_close) in texts() }
        click(string(R.string.image_viewer_close))

        pick(activity, TestStorage.document("tone-$n.wav", "audio/wav", wav))
        click(string(R.string.audio_play))
        idleUntil("the audio playing", { texts() }) { string(R.string.audio_pause) in texts() }
        // After this slide, the check below expects the position label to begin 0:01 / 0:03.
        StandInEnv.slide(1500f)
        idleUntil("the seek", { texts() }) { texts().any { it.startsWith("0:01 / 0:03") } }
    }
}

package com.galrinia.chat

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import android.os.Looper
import androidx.activity.compose.setContent
import android.view.Choreographer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.compose.ui.ExperimentalComposeUiApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.xmpp.XmppRealtimeClient
import org.robolectric.Robolectric
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import standin.keystore.AndroidKeyStoreProvider
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import android.net.NetworkCapabilities
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.push.GatewayDiscovery
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.Room
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.ui.resumeXmppSession

/** Test set-up: the device key store stand-in, and the backend stand-in on 127.0.0.1:443. */
object StandInEnv {
    const val SERVER = "chat.vendor.example"

    /** Alice and Bob's direct room, and the "Design team" group: rooms stubs/backend/data.json seeds. */
    const val DIRECT_ROOM = "8fee2197-3e1d-4999-a9a2-5498a04e7c91"
    const val DESIGN_TEAM = "9e213408-d9fb-4281-b246-3b5a6535024b"

    /** Alice and Bob's seeded direct room, as the room list hands it to the conversation. */
    val directRoom = Room(DIRECT_ROOM, "one_to_one", null, members = listOf(
        "6bb7d5e2-1e18-439a-8030-0873f29991fe", "5cabca19-76a1-4276-8124-1d5a4e9f41c7",
    ))

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // Compose keeps one main-thread dispatcher and frame clock per process, tied to the first
        // test's Choreographer; each test's windows get a frame clock on the current one.
        WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(Dispatchers.Main + FrameClock) }
        // Frames come only as the looper's clock advances, so endless animations (spinners) can't
        // keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
        // The emulated device is online.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Loaded outside Robolectric's sandbox, so the server runs on plain JVM classes and stays
        // up for the whole test run.
        standIn("StandIn", "ensureRunning")
        // Telemetry keeps the first TokenStore it opens; each test has its own application.
        Telemetry::class.java.getDeclaredField("cachedStore").apply { isAccessible = true }.set(Telemetry, null)
    }

    /** Calls [method] of the stand-in's object [name] with string arguments. */
    fun standIn(name: String, method: String, vararg args: String): Any? {
        val type = ClassLoader.getSystemClassLoader().loadClass("standin.$name")
        return type.getMethod(method, *args.map { String::class.java }.toTypedArray()).invoke(type.getField("INSTANCE").get(null), *args)
    }

    class Account(val email: String, val token: String, val userId: String)

    /** Signs [email] in at the stand-in (password "<name>-pass") and applies its discovered gateway. */
    fun signIn(email: String): Account = runBlocking {
        val cfg = GatewayDiscovery().find(SERVER)!!
        PushConfig.configureRuntime(cfg.gateway, cfg.origin, cfg.pushEnabled, cfg.voiceEnabled, cfg.xmppDomain, cfg.pushServiceJid)
        val token = (AuthApi().login(SERVER, email, email.substringBefore('@') + "-pass") as AuthApi.Result.Ok).authToken
        Account(email, token, (AuthApi().getUserId(SERVER, token) as ApiResult.Ok).data)
    }

    /** A TokenStore holding [account]'s session and the discovered gateway, as sign-in leaves it. */
    fun store(account: Account): TokenStore = TokenStore(RuntimeEnvironment.getApplication()).apply {
        serverDomain = SERVER
        authToken = account.token
        userId = account.userId
        loginName = account.email
        gatewayBase = PushConfig.gatewayBase
        gatewayOrigin = PushConfig.carbonioOrigin
        gatewayPushEnabled = PushConfig.pushEnabled
        gatewayVoiceEnabled = PushConfig.voiceEnabled
        xmppDomain = PushConfig.xmppDomain
        pushServiceJid = PushConfig.pushServiceJid
    }

    /** An authenticated foreground XMPP client for [account]. */
    fun connect(account: Account): XmppRealtimeClient = XmppRealtimeClient().also { client ->
        client.enterForeground()
        check(runBlocking { client.ensureConnected(SERVER, account.userId, account.token, store(account), {}, {}) })
    }

    /** Runs the queued work that [infos] lists once its delay and constraints are met, and waits for it to end. */
    fun runWork(what: String, infos: (WorkManager) -> List<WorkInfo>) {
        val app = RuntimeEnvironment.getApplication()
        val work = WorkManager.getInstance(app)
        infos(work).filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.run { setInitialDelayMet(it.id); setAllConstraintsMet(it.id) } }
        idleUntil(what) { infos(work).all { it.state.isFinished } }
    }

    /** What registration after XMPP authentication reported: device registration, then push enabling. */
    class Registration(val client: XmppRealtimeClient, val device: DiagStatus?, val push: DiagStatus?)

    /** [account] connected and registered for pushes, as ChatNavHost runs it after authentication. */
    fun register(account: Account): Registration {
        val client = connect(account)
        var device: DiagStatus? = null
        var push: DiagStatus? = null
        runBlocking { resumeXmppSession(RuntimeEnvironment.getApplication(), store(account), client, { device = it }, {}, { push = it }, {}) }
        return Registration(client, device, push)
    }

    /** MainActivity, showing [content] in place of its own screens. */
    fun show(content: @Composable () -> Unit): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.setContent { content() } }

    private object FrameClock : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = suspendCancellableCoroutine { c ->
            Choreographer.getInstance().postFrameCallback { c.resume(onFrame(it)) }
        }
    }

    /** Runs the main looper (advancing its clock) until [check] holds, for up to 15 s. */
    fun idleUntil(what: String, seen: () -> Any? = { null }, check: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000
        while (!check()) {
            if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what; seen: ${seen()}")
            pump(200)
            Thread.sleep(20)
        }
    }

    /** The Compose roots of every window: the activity's and any dialog's, topmost last. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(): List<SemanticsNode> {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Robolectric draws nothing, and Compose lays out changes inside its view while drawing:
        // lay out here instead.
        return WindowManagerGlobal.getInstance().windowViews.mapNotNull(::find)
            .map { it.measureAndLayoutForTest(); it.semanticsOwner.rootSemanticsNode }
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots().forEach(::walk)
        return out
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description the Compose windows show. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    /** Taps the clickable element labelled [label] (the topmost such), once it shows. */
    fun click(label: String) {
        var node: SemanticsNode? = null
        idleUntil("something clickable labelled $label", { texts() }) {
            node = nodes().lastOrNull { label in labels(it) && it.config.contains(SemanticsActions.OnClick) }
            node != null
        }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Long-presses the element labelled [label], once it shows. */
    fun longClick(label: String) {
        var node: SemanticsNode? = null
        idleUntil("something long-clickable labelled $label", { texts() }) {
            node = nodes().firstOrNull { label in labels(it) && it.config.contains(SemanticsActions.OnLongClick) }
            node != null
        }
        node!!.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
    }

    /** Moves the [index]th slider to [value]. */
    fun slide(value: Float, index: Int = 0) {
        var sliders = emptyList<SemanticsNode>()
        idleUntil("slider $index") {
            sliders = nodes().filter { it.config.contains(SemanticsActions.SetProgress) }
            sliders.size > index
        }
        sliders[index].config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle()
    }

    /** Types [text] into the [index]th text field, once it shows. */
    fun type(text: String, index: Int = 0) {
        var fields = emptyList<SemanticsNode>()
        idleUntil("text field $index") {
            fields = nodes().filter { it.config.contains(SemanticsActions.SetText) }
            fields.size > index
        }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Lets the screen recompose after an input, as the next tap would find it. */
    private fun settle() = pump(300)

    /** Runs the main looper for [ms] of its clock. */
    private fun pump(ms: Long) {
        // Compose sends state-change notices on the first test's dispatcher; send them here.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
}

package com.galrinia.chat

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import standin.keystore.AndroidKeyStoreProvider
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import android.net.NetworkCapabilities
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.push.GatewayDiscovery
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.auth.AuthApi

/** Test set-up: the device key store stand-in, and the backend stand-in on 127.0.0.1:443. */
object StandInEnv {
    const val SERVER = "chat.vendor.example"

    fun setUp() {
        AndroidKeyStoreProvider.install()
        // The emulated device is online.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Loaded outside Robolectric's sandbox, so the server runs on plain JVM classes and stays
        // up for the whole test run.
        val standIn = ClassLoader.getSystemClassLoader().loadClass("standin.StandIn")
        standIn.getMethod("ensureRunning").invoke(standIn.getField("INSTANCE").get(null))
    }

    class Account(val email: String, val token: String, val userId: String)

    /** Signs [email] in at the stand-in (password "<name>-pass") and applies its discovered gateway. */
    fun signIn(email: String): Account = runBlocking {
        val cfg = GatewayDiscovery().find(SERVER)!!
        PushConfig.configureRuntime(cfg.gateway, cfg.origin, cfg.pushEnabled, cfg.voiceEnabled, cfg.xmppDomain, cfg.pushServiceJid)
        val token = (AuthApi().login(SERVER, email, email.substringBefore('@') + "-pass") as AuthApi.Result.Ok).authToken
        Account(email, token, (AuthApi().getUserId(SERVER, token) as ApiResult.Ok).data)
    }

    /** Polls [check] until it holds, for up to 15 s. */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000
        while (!check()) {
            if (System.nanoTime() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Every text and content description the activity's Compose tree shows. */
    fun texts(activity: Activity): List<String> {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val root = find(activity.window.decorView) ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            n.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }
}

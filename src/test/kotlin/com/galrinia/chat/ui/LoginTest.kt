package com.galrinia.chat.ui

import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.push.PushConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in through the Login button's path (submitLogin) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val error = mutableStateOf<String?>(null)
    private val busy = mutableStateOf(true)
    /**
     * Set by the success callback and never reset, so the assertFalse in the second test covers
     * both of its logins.
     */
    private var succeeded = false

    @Before
    fun setUp() = StandInEnv.setUp()

    /**
     * runBlocking waits for the whole sign-in, so all state is final when login returns. Wrong
     * credentials surface as bad and an unknown server as not found.
     */
    private fun login(store: TokenStore, server: String, email: String, password: String) = runBlocking {
        submitLogin(
            AuthApi(), store, context, { succeeded = true }, "bad", "offline", "not found", "unreachable", "certificate",
            "server", mutableStateOf(server), mutableStateOf(email), mutableStateOf(password), error, busy,
        )
    }

    @Test
    fun signInStoresTheSessionAndTheDiscoveredGateway() {
        val store = TokenStore(context)
        // Leading and trailing spaces and upper case are accepted; the stored serverDomain is the
        // trimmed, lower-cased input.
        login(store, " Chat.Vendor.Example ", "alice@vendor.example", "alice-pass")
        assertTrue(succeeded)
        assertNull(error.value)
        assertFalse(busy.value)
        assertNotNull(store.authToken)
        assertEquals("chat.vendor.example", store.serverDomain)
        // The gateway and XMPP domain differ from the typed server, so they come from the sign-in
        // response rather than the input.
        assertEquals("https://push.vendor.example", store.gatewayBase)
        assertEquals("vendor.example", store.xmppDomain)
        assertEquals("vendor.example", PushConfig.xmppDomain)
        assertTrue(store.gatewayPushEnabled)
    }

    @Test
    fun wrongPasswordAndUnknownServerShowTheirMessages() {
        val store = TokenStore(context)
        login(store, "chat.vendor.example", "alice@vendor.example", "nope")
        assertEquals("bad", error.value)
        // Same store after the failed password. An unknown server gives the not-found message, and
        // no token is stored by either attempt.
        login(store, "nowhere.example", "alice@vendor.example", "alice-pass")
        assertEquals("not found", error.value)
        assertFalse(succeeded)
        assertNull(store.authToken)
    }
}

/*
 * Robolectric tests for the settings flow and for logout followed by signing in again. The first
 * test picks the third tone and checks that its key is stored. It then checks that the next
 * notification goes out on that tone's channel with that tone's sound, and that picking English
 * sets AppCompat's application locales to "en". The second test logs out, then checks the
 * callback, the cleared token and the server's answer for the old device, signs in again through
 * submitLogin and checks that Telemetry counts the account as active.
 */
package com.galrinia.chat.ui

import android.Manifest
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.mutableStateOf
import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.push.GatewayApi
import com.galrinia.chat.push.NotificationSound
import com.galrinia.chat.push.PushNotifier
import com.galrinia.chat.push.RoomLookup
import com.galrinia.chat.telemetry.Telemetry
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandInEnv.setUp()
        // Grants the notification permission on the Robolectric shadow application, so the
        // notification posted in the first test can be shown.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun theChosenSoundPostsOnItsChannelAndTheChosenLanguageBecomesTheAppLocale() {
        val store = StandInEnv.store(StandInEnv.signIn("alice@vendor.example"))
        StandInEnv.show { SettingsScreen(store, "Alice Martin", null, {}, {}, {}) }
        click(app.getString(R.string.settings_notify_sound))
        // The tone label is formatted with 3, which selects the entry for
        // NotificationSound.TONE_3.
        click(app.getString(R.string.settings_sound_tone, 3))
        click(app.getString(R.string.dismiss))
        assertEquals(NotificationSound.TONE_3.key, store.notifySoundKey)

        // single() below fails unless this call posts exactly one notification.
        PushNotifier.post(app, app, store, UUID.randomUUID().toString(), null)
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(NotificationSound.TONE_3.channelId, posted.channelId)
        // The channel's own sound is checked as well as its id, so the channel must have been
        // created with TONE_3's sound URI.
        assertEquals(NotificationSound.TONE_3.soundUri(app), manager.getNotificationChannel(posted.channelId).sound)

        click(app.getString(R.string.settings_language_en))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun logoutUnregistersTheDeviceAndClearsTheSessionAndTheAccountSignsInAgain() {
        val alice = StandInEnv.signIn("alice@vendor.example")
        val client = StandInEnv.register(alice).client
        val store = StandInEnv.store(alice)
        // The device id is read before logout so that the lookup below asks about the device that
        // was registered.
        val deviceId = store.deviceId
        var loggedOut = false
        runBlocking { handleLogout(app, store, client) { loggedOut = true } }
        assertTrue(loggedOut)
        assertNull(store.authToken)
        // A random event id can never match. The expected DeviceNotActive therefore means the
        // device check failed first, that is, the device is no longer active for this account
        // after logout.
        val lookup = runBlocking { GatewayApi().getEventRoom(alice.token, UUID.randomUUID().toString(), deviceId) }
        assertEquals(RoomLookup.DeviceNotActive, lookup)

        var signedIn = false
        runBlocking {
            // The six strings are the error messages that submitLogin may use; signing in counts
            // as successful only when the onSuccess lambda sets signedIn.
            submitLogin(
                AuthApi(), store, app, { signedIn = true }, "bad", "offline", "not found", "unreachable", "certificate", "server",
                mutableStateOf(StandInEnv.SERVER), mutableStateOf(alice.email), mutableStateOf("alice-pass"), mutableStateOf(null), mutableStateOf(true),
            )
        }
        assertTrue(signedIn)
        store.userId = alice.userId // as ChatNavHost stores it once signed in
        // The !! makes the test fail with an exception if accountKey gives null once userId is
        // set.
        assertTrue(Telemetry.isAccountActive(store, Telemetry.accountKey(store)!!))
    }
}

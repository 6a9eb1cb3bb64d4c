package com.galrinia.chat

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import com.galrinia.chat.ui.theme.GalriniaTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.Room
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.ui.ChatNavHost
import com.galrinia.chat.ui.CrashScreen
import com.galrinia.chat.ui.LocalTokenStore
import com.galrinia.chat.ui.LoginScreen
import java.io.File
import com.galrinia.chat.push.XmppTaskRemovedService
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.telemetry.TelemetryStage
import com.galrinia.chat.telemetry.openedEventId

/**
 * The launcher: the sign-in screen while the store holds no session, the app after sign-in. A
 * notification's tap intent (extras `event_id`, `room_id`, `room_type`) opens its room.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var store: TokenStore
    private var signedIn by mutableStateOf(false)
    private var loginError by mutableStateOf<String?>(null)
    private var crashReport by mutableStateOf<String?>(null)
    private var pendingRoom by mutableStateOf<Room?>(null)
    private var pendingEventId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recordCrashes()
        store = TokenStore.createSafely(this)
        // The gateway settings stored at sign-in apply again after every restart.
        PushConfig.configure(store)
        // Closes the XMPP connection when the task is swiped away.
        startService(Intent(this, XmppTaskRemovedService::class.java))
        signedIn = store.authToken != null
        // A recreated activity keeps the intent of a tap that was read already.
        if (savedInstanceState == null) readTapExtras(intent)
        setContent {
            GalriniaTheme {
                CompositionLocalProvider(LocalTokenStore provides store) {
                    val crash = crashReport
                    when {
                        crash != null -> CrashScreen(crash) { crashReport = null }
                        !signedIn -> LoginScreen(store, loginError) {
                            loginError = null
                            signedIn = true
                        }
                        else -> ChatNavHost(
                            store, pendingRoom, pendingEventId,
                            onPendingRoomConsumed = {
                                pendingRoom = null
                                pendingEventId = null
                            },
                            onLogout = { signedIn = false },
                            onSessionExpired = {
                                store.clearSession()
                                loginError = getString(R.string.error_session_expired)
                                signedIn = false
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readTapExtras(intent)
    }

    private fun readTapExtras(intent: Intent) {
        val fromHistory = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        openedEventId(fromHistory, intent.getStringExtra("event_id"))
            ?.let { Telemetry.recordStage(this, it, TelemetryStage.NOTIFICATION_OPENED) }
        val roomId = intent.getStringExtra("room_id")
        if (roomId == null || fromHistory) return
        pendingRoom = Room(roomId, intent.getStringExtra("room_type") ?: "one_to_one", null)
        pendingEventId = intent.getStringExtra("event_id")
    }

    /**
     * An uncaught exception is written to a file before the process dies; the next start shows it
     * in CrashScreen.
     */
    private fun recordCrashes() {
        val file = File(filesDir, CRASH_FILE)
        if (file.exists()) {
            crashReport = file.readText()
            file.delete()
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is CrashRecorder) return
        Thread.setDefaultUncaughtExceptionHandler(CrashRecorder(file, previous))
    }

    private class CrashRecorder(
        private val file: File,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            try {
                file.writeText(error.stackTraceToString())
            } catch (_: Exception) {
            }
            previous?.uncaughtException(thread, error)
        }
    }

    private companion object {
        const val CRASH_FILE = "last_crash.txt"
    }
}

/*
 * Opens a meeting page for a checked meeting ID in a WebView that is limited to the server origin
 * built from the stored domain, after the stored auth token has been placed in a cookie for that
 * origin. Microphone and camera requests from the page are mapped to Android runtime permissions
 * through MeetingWebPolicy. When permissions are missing, the request is parked in pendingMedia
 * and the system dialog is launched; the dialog's result callback loads any deferred meeting URL
 * and then either answers the parked request or asks again. permissionDialogOpen keeps to one
 * dialog at a time, and alive() gates most callbacks so nothing acts on the page after teardown.
 */
package com.galrinia.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.galrinia.chat.auth.TokenStore

class MeetingActivity : ComponentActivity() {
    private var webView: WebView? = null
    private var permissionDialogOpen = false
    private var initialMeetingUrl: String? = null
    private val pendingMedia = PendingMediaRequest<PermissionRequest>()
    private val permissionCycle = MediaPermissionCycle()
    /**
     * Registered as a field initializer because an activity result launcher has to be registered
     * before the activity is started.
     */
    private val requestMediaPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Cleared before the alive() check so a later request is never blocked by a dialog that
        // has already closed.
        permissionDialogOpen = false
        if (!alive()) return@registerForActivityResult
        // The deferred meeting URL loads whatever the user chose; denied media just stays
        // unavailable to the page.
        initialMeetingUrl?.let {
            initialMeetingUrl = null
            webView?.loadUrl(it)
        }
        val pending = pendingMedia.take() ?: return@registerForActivityResult
        val needed = MeetingWebPolicy.androidPermissionsFor(pending.resources).orEmpty()
        val denied = needed.filterNot(::granted)
        // Example: the page asked for audio and video and only the microphone was allowed, so
        // denied is [CAMERA]. If additional returns nothing more to ask, answer grants audio
        // capture alone.
        val next = permissionCycle.additional(denied)
        if (next.isNotEmpty()) {
            pendingMedia.hold(pending).forEach(PermissionRequest::deny)
            // restartCycle is false so the cycle begun by the first ask carries on instead of
            // starting over.
            askAndroid(next, restartCycle = false)
        } else {
            answer(pending)
        }
    }

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * onDestroy nulls webView, so any callback that arrives after teardown sees false here.
     */
    private fun alive() = !isFinishing && !isDestroyed && webView != null && !pendingMedia.closed

    private fun answer(request: PermissionRequest) {
        // A request answered after teardown is denied rather than granted.
        val grantable = if (alive()) MeetingWebPolicy.grantableResources(request.resources, ::granted)
            else emptyList()
        if (grantable.isNotEmpty()) request.grant(grantable.toTypedArray())
        else request.deny()
    }

    private fun askAndroid(
        permissions: List<String>,
        restartCycle: Boolean = true
    ) {
        // Set before launching so requests arriving while the dialog is up are only parked.
        permissionDialogOpen = true
        // By default a new cycle starts with the full list of missing permissions.
        if (restartCycle) permissionCycle.begin(permissions)
        requestMediaPermissions.launch(permissions.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = TokenStore(this)
        val token = store.authToken
        // Each missing precondition finishes the activity before any WebView is created.
        if (token == null) {
            finish()
            return
        }
        val meetingId = MeetingWebPolicy.validMeetingId(intent.getStringExtra(EXTRA_MEETING_ID))
        if (meetingId == null) {
            finish()
            return
        }
        val origin = MeetingWebPolicy.selectedOrigin(store.serverDomain)
        if (origin == null) {
            finish()
            return
        }
        val meetingUrl = origin.meetingUrl(meetingId)
        val view = WebView(this)
        webView = view
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.settings.useWideViewPort = true
        view.settings.loadWithOverviewMode = true
        CookieManager.getInstance().setAcceptCookie(true)
        // Only the meeting origin's own cookies are accepted by this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)

        view.webViewClient = object : WebViewClient() {
            // Navigation is only allowed within the selected server origin.
            override fun shouldOverrideUrlLoading(
                targetView: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning true cancels the navigation, so non-https URLs, other hosts or ports,
                // URLs with credentials, and any navigation after teardown are all blocked.
                return !alive() || !MeetingWebPolicy.isSameOrigin(origin, request.url.toString())
            }

            override fun onPageFinished(targetView: WebView, url: String) {
                // Briefly opens and stops the microphone once audio permission is granted.
                if (alive() && url == origin.meetingUrl(meetingId) && granted(Manifest.permission.RECORD_AUDIO)) {
                    targetView.evaluateJavascript(
                        "navigator.mediaDevices.getUserMedia({audio:true}).then(s=>s.getTracks().forEach(t=>t.stop())).catch(()=>{})",
                        null
                    )
                }
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Moved to the UI thread so pendingMedia and permissionDialogOpen are only touched
                // there.
                runOnUiThread {
                    val needed = MeetingWebPolicy.androidPermissionsFor(request.resources)
                    // needed is null when the request has no resources or includes anything
                    // besides audio or video capture.
                    if (!alive() || needed == null || !MeetingWebPolicy.isSameOrigin(origin, request.origin?.toString())) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val missing = needed.filterNot(::granted)
                    if (missing.isEmpty()) {
                        answer(request)
                    } else {
                        pendingMedia.hold(request).forEach(PermissionRequest::deny)
                        // If a dialog is already showing, the parked request waits for that
                        // dialog's result callback.
                        if (!permissionDialogOpen) askAndroid(missing)
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                runOnUiThread { pendingMedia.cancel(request) }
            }
        }
        setContentView(view)
        CookieManager.getInstance().setCookie(
            origin.cookieUrl(),
            "ZM_AUTH_TOKEN=$token; Path=/; Secure; HttpOnly"
        ) {
            // Skips the load if the activity was torn down or a different WebView is now current
            // while the cookie was being stored.
            if (!alive() || webView !== view) return@setCookie
            // Both permissions are asked up front; the meeting URL is then held in
            // initialMeetingUrl until the dialog result arrives.
            val missing = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .filterNot(::granted)
            if (missing.isEmpty()) view.loadUrl(meetingUrl)
            else {
                initialMeetingUrl = meetingUrl
                askAndroid(missing)
            }
        }
    }

    override fun onDestroy() {
        // Whatever request close hands back is denied so the page is not left waiting.
        pendingMedia.close()?.deny()
        initialMeetingUrl = null
        // Replaces the meeting page before the WebView is stopped and destroyed.
        webView?.loadUrl("about:blank")
        webView?.stopLoading()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MEETING_ID = "meeting_id"
        @Volatile var outgoingMeetingId: String? = null
    }
}

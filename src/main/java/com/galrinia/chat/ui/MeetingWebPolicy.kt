/*
 * Turns the stored server domain into an https host and port origin, checks meeting IDs, compares
 * URLs with that origin, and maps WebView media resources to Android permissions. MeetingActivity
 * builds its meeting and cookie URLs from Origin, uses isSameOrigin to gate navigation and
 * permission requests, and uses the two resource functions to decide what to ask Android for and
 * what to grant back. A single resource other than audio or video capture makes a whole request
 * unmappable.
 */
package com.galrinia.chat.ui

import android.Manifest
import android.webkit.PermissionRequest as AndroidPermissionRequest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object MeetingWebPolicy {
    /**
     * matches needs the whole string: exactly 36 hex digits or hyphens, in either case; hyphen
     * positions are not checked.
     */
    private val MEETING_ID = Regex("[0-9a-fA-F-]{36}")

    data class Origin(val host: String, val port: Int) {
        fun meetingUrl(meetingId: String): String = HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .port(port)
            .addPathSegments("carbonio/focus-mode/meetings")
            .addPathSegment(meetingId)
            .build()
            .toString()

        fun cookieUrl(): String = HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .port(port)
            .build()
            .toString()
    }

    fun selectedOrigin(serverDomain: String): Origin? {
        val value = serverDomain.trim().lowercase(Locale.ROOT)
        // Rejects characters that would add a path, query, fragment or user info to the URL built
        // next.
        if (value.isEmpty() || value.any { it.isWhitespace() || it in "/?#@\\" }) return null
        // A port such as host:8443 is kept; an invalid host or port fails to parse and gives null.
        val url = "https://$value/".toHttpUrlOrNull() ?: return null
        return if (url.encodedPath != "/" || url.query != null || url.fragment != null ||
            url.username.isNotEmpty() || url.password.isNotEmpty()
        ) null
        else Origin(url.host, url.port)
    }

    fun validMeetingId(id: String?): String? = id?.takeIf(MEETING_ID::matches)

    fun isSameOrigin(expected: Origin, candidate: String?): Boolean {
        val url = candidate?.toHttpUrlOrNull() ?: return false
        // The port is compared after parsing, so a URL with no port matches an Origin whose port
        // is 443.
        return url.scheme == "https" && url.host == expected.host &&
            url.port == expected.port && url.username.isEmpty() && url.password.isEmpty()
    }

    fun androidPermissionsFor(resources: Array<String>): List<String>? {
        if (resources.isEmpty()) return null
        return resources.map { resource ->
            when (resource) {
                AndroidPermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                AndroidPermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                else -> return null
            }
        }.distinct()
    }

    fun grantableResources(
        resources: Array<String>,
        isGranted: (String) -> Boolean
    ): List<String> {
        // Requests that contain an unknown resource get nothing, rather than a partial grant.
        androidPermissionsFor(resources) ?: return emptyList()
        // Example: with [audio, video] and only RECORD_AUDIO granted, the result is [audio].
        return resources.filter { resource ->
            when (resource) {
                AndroidPermissionRequest.RESOURCE_AUDIO_CAPTURE -> isGranted(Manifest.permission.RECORD_AUDIO)
                AndroidPermissionRequest.RESOURCE_VIDEO_CAPTURE -> isGranted(Manifest.permission.CAMERA)
                else -> false
            }
        }.distinct()
    }
}

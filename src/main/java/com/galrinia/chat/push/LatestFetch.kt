package com.galrinia.chat.push

import com.galrinia.chat.telemetry.StageReason

// Outcome of a last-message preview fetch.
sealed class LatestFetch {
    /** The latest message, or null if there is none to preview. */
    data class Ok(val message: LatestMessage?) : LatestFetch()
    /** Latest-message lookup is not supported. */
    object NotSupported : LatestFetch()
    /**
     * Lookup failed, which is distinct from Ok(null) meaning no message exists.
     */
    data class Failed(val reason: StageReason) : LatestFetch()
}

package com.galrinia.chat.ui

import com.galrinia.chat.net.Room

/**
 * Outcome of hydrating a [Room]: Found when the server lists it, NotFound when the list lacks it,
 * Failed after network retries run out, and Expired when auth is missing or rejected.
 */
internal sealed class HydrateResult {
    /**
     * Only Found carries data; the other outcomes are bare markers.
     */
    data class Found(val room: Room) : HydrateResult()
    object NotFound : HydrateResult()
    object Failed : HydrateResult()
    object Expired : HydrateResult()
}

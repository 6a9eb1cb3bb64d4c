package com.galrinia.chat.ui

import com.galrinia.chat.net.Room

/** Outcome of hydrating a [Room]. */
internal sealed class HydrateResult {
    /**
     * Only Found carries data; the other outcomes are bare markers.
     */
    data class Found(val room: Room) : HydrateResult()
    object NotFound : HydrateResult()
    object Failed : HydrateResult()
    object Expired : HydrateResult()
}

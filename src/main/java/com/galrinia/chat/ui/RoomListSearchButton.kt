package com.galrinia.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Button that takes the search back one step on each press.
 */
private class RoomListSearchButton(
    private val searchQuery: MutableState<String>,
    private val searchActive: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        val searchQuery = this.searchQuery
        val searchActive = this.searchActive
        // The handler is remembered without keys, so it keeps the state objects from the first
        // composition even if new ones are passed later.
        IconButton(
            // First press clears the query, a press on an empty query closes the search.
            onClick = remember {
                {
                    if (searchQueryValue(searchQuery).isBlank()) {
                        setSearchActive(searchActive, false)
                    } else {
                        setSearchQuery(searchQuery, "")
                    }
                }
            },
            content = ComposableSingletonsRoomListScreenKt.lambda7,
        )
    }
}

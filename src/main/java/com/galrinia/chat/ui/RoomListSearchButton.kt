/*
 * Renders a close icon button for the room list search, and its click only writes the query and
 * active-flag states that the caller passes in.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R

@Composable
internal fun RoomListSearchButton(
    searchQuery: MutableState<String>,
    searchActive: MutableState<Boolean>,
) {
    IconButton(
        // First press clears the query, a press on an empty query closes the search.
        onClick = remember {
            {
                // A query of only whitespace counts as blank, so "  " closes the search instead of
                // being cleared.
                if (searchQuery.value.isBlank()) {
                    searchActive.value = false
                } else {
                    searchQuery.value = ""
                }
            }
        },
    ) {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.new_conversation_clear_search))
    }
}

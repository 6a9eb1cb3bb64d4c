/*
 * Supplies the two action buttons of the room list's top bar. The search button toggles the shared
 * search flag and wipes the query, while the overflow button opens a dropdown whose only item
 * leads to settings. Whether that dropdown shows lives in menuExpanded, which the overflow button
 * sets to true and which both the dismiss handler and the settings item set back to false.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.RoomListScreenTopBarActions(
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
) {
    // Remembered with no keys, so the handler keeps the state objects from the first composition.
    val onClickSearch = remember {
        {
            searchActive.value = !searchActive.value
            // The query is cleared on both opening and closing, so each new search starts from an
            // empty string.
            searchQuery.value = ""
        }
    }
    IconButton(onClick = onClickSearch) {
        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.room_list_search_content_description), tint = Color.White)
    }

    Box(contentAlignment = Alignment.TopStart) {
        val onClickMore = remember {
            {
                menuExpanded.value = true
            }
        }
        IconButton(onClick = onClickMore) {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.room_list_more_content_description), tint = Color.White)
        }
        // Reading the value here makes this scope recompose when the flag changes, so the menu
        // shows or hides.
        val menuExpandedValue = menuExpanded.value
        val onDismiss = remember {
            {
                menuExpanded.value = false
            }
        }
        DropdownMenu(
            expanded = menuExpandedValue,
            onDismissRequest = onDismiss,
        ) {
            RoomListScreenSettingsMenuItem(onOpenSettings, menuExpanded)
        }
    }
}

/*
 * Shows a clear icon button only while the shared query text is non-empty. Tapping it writes an
 * empty string back into that state, and the next recomposition removes the button.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SearchClearButton(
    val query: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        if (query.value.isNotEmpty()) {
            IconButton(
                onClick = {
                    query.value = ""
                },
            ) {
                Icon(Icons.Default.Clear, contentDescription = null)
            }
        }
    }
}

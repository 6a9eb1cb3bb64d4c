/*
 * Draws a white, slightly raised bar with one full-width button that passes the chosen users to
 * onAdd. The button is enabled only while at least one user is selected and busy is false. Its
 * label shows how many users are selected. Because the selection is a SnapshotStateList, adding or
 * removing a user recomposes the bar with the new count and enabled state.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galrinia.chat.R
import com.galrinia.chat.net.DirectoryUser

// Bottom bar holding the button that adds the selected users.
internal class AddMembersSurface(
    val selected: SnapshotStateList<DirectoryUser>,
    val busy: Boolean,
    val onAdd: (List<DirectoryUser>) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Surface(
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 3.dp,
        ) {
            // The click copies the selection with toList, so onAdd gets a separate list rather
            // than the live state list.
            Button(
                onClick = {
                    onAdd(selected.toList())
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 12.dp,
                        top = 12.dp,
                        end = 12.dp,
                        bottom = 80.dp,
                    ),
                enabled = selected.isNotEmpty() && !busy,
                contentPadding = ButtonDefaults.ContentPadding,
                shape = ButtonDefaults.shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandPurple,
                ),
                border = null,
            ) {
                // selected.size is the format argument, so with three users picked the string is
                // formatted with 3.
                Text(
                    text = stringResource(R.string.room_info_add_selected, selected.size),
                )
            }
        }
    }
}

/*
 * Renders one selectable member row in a lazy list, using a user list and a snapshot-backed
 * selection list that the caller shares. invoke looks up the user at the given index and marks it
 * checked when any selected entry has the same userId. The tap handler for the whole row is a
 * ToggleUserSelection built over that same selection list. Because selected is read during
 * composition, changes to it recompose the row and update the checkbox.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrinia.chat.net.DirectoryUser

// Lazy list row for one directory user; tapping it toggles the user's selection.
class MemberRowItem(
    private val items: List<DirectoryUser>,
    private val selected: SnapshotStateList<DirectoryUser>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items' bounds, or the lookup throws.
        val user = items[index]

        // Matching is by userId rather than object equality, so a user fetched again as a
        // different DirectoryUser instance still shows as selected.
        val checked = selected.any {
            it.userId == user.userId
        }
        // The whole row is the toggle target with checkbox semantics, which gives a larger tap
        // area and a single accessibility node.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = ToggleUserSelection(selected, user)
                )
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChatAvatar(user.displayName, 40.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // The weight of 1f gives the text column all width left after the avatar and checkbox,
            // so long names are cut off with an ellipsis instead of pushing the checkbox off
            // screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = user.displayName,
                    color = TextPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Copying email into a local lets the null check smart-cast it; when it is null
                // the second line is omitted and the row shows only the name.
                val u = user.email
                if (u != null) {
                    Text(
                        text = u,
                        color = TextMuted,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // A null onCheckedChange makes the checkbox display-only; taps reach the row's
            // toggleable instead.
            Checkbox(checked = checked, onCheckedChange = null)
        }
    }

}

/*
 * Turns a checked/unchecked value into adding or removing one user in the shared selection list.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galrinia.chat.net.DirectoryUser

internal class ToggleUserSelection(
    val selected: SnapshotStateList<DirectoryUser>,
    val user: DirectoryUser,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // Adding does not check whether the user is already present.
            selected.add(user)
        } else {
            // Removal matches on userId and drops every entry with that id.
            selected.removeAll {
                input ->
                input.userId == user.userId
            }
        }
    }
}

/*
 * Draws one user from the directory list in one of two ways, chosen by the shared mode state. In
 * DIRECT mode, a tap calls directChatClick. In any other mode, the row toggles the user in the
 * shared selected list and shows a checkbox. Both variants are disabled while creating is true, so
 * no tap or toggle is accepted until that flag is cleared.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.galrinia.chat.R
import com.galrinia.chat.net.DirectoryUser
import kotlinx.coroutines.CoroutineScope
import com.galrinia.chat.net.Room

/**
 * Tek kullanıcı satırı. Moda göre ya dokununca doğrudan sohbet açan satır
 * ya da seçim listesi için işaretlenebilir satır döner.
 */
@Composable
internal fun LazyItemScope.UserItem(
    items: List<DirectoryUser>,
    scope: CoroutineScope,
    onRoomReady: (Room) -> Unit,
    onSessionExpired: () -> Unit,
    errorTexts: Map<ConversationCreator.Reason, String>,
    creator: ConversationCreator,
    selected: SnapshotStateList<DirectoryUser>,
    mode: MutableState<NewConversationMode>,
    creating: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    index: Int,
) {
    // Throws IndexOutOfBoundsException if index is outside items, so the caller must pass a
    // position from this same list.
    val user = items[index]
    if (mode.value == NewConversationMode.DIRECT) {
        // The click lambda is remembered against scope, both callbacks, errorTexts, creator and
        // user, so recomposition reuses it until one of those changes.
        UserRow(
            user = user,
            modifier = Modifier.clickable(
                enabled = !creating.value,
                onClick = remember(scope, onRoomReady, onSessionExpired, errorTexts, creator, user) {
                    directChatClick(
                        user, scope, creating, creator, onRoomReady,
                        onSessionExpired, snackbarHostState, errorTexts,
                    )
                },
            ),
        )
    } else {
        // Selection is matched by userId, not by object identity. For example, if selected holds a
        // user with id A, a freshly fetched DirectoryUser with id A still shows as checked.
        val checked = selected.any { it.userId == user.userId }
        // İşaretleme satırının erişilebilir adı.
        val selectionLabel = stringResource(
            R.string.new_conversation_select_person,
            user.displayName,
        )
        // toggleable exposes the row as a checkbox to accessibility, and the contentDescription
        // names the person. The trailing SelectionCheckbox gets the same checked value, and the
        // toggle lambda is remembered per user.
        UserRow(
            user = user,
            modifier = Modifier
                .toggleable(
                    value = checked,
                    enabled = !creating.value,
                    role = Role.Checkbox,
                    onValueChange = remember(user) { toggleSelection(selected, user) },
                )
                .semantics { contentDescription = selectionLabel },
            trailing = { SelectionCheckbox(checked = checked) },
        )
    }
}

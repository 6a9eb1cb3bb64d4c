/*
 * Builds the lazy list for the room info screen body. The header item comes first. For groups, the
 * list then holds the member section, a retry item when membersError holds a reason, an
 * empty-state placeholder while the first load runs, and then one row per member in
 * MemberPermissions.displayOrder, keyed by userId. Each row works out its label, email, presence
 * and permission flags from the shared state holders. Remove and demote only hand the member to
 * the confirm state, while promote goes straight through PromoteMemberAction with the runner.
 */
package com.galrinia.chat.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Member
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.presenceFor
import kotlinx.coroutines.CoroutineScope

// Scaffold body of the room info screen: the room header and, for groups,
// the member section with its rows.
internal class RoomInfoScreenPaddingContent(
    private val isGroup: Boolean,
    private val roomTitle: String,
    private val roomPicture: Bitmap?,
    private val room: Room,
    private val myUserId: String?,
    private val profiles: SnapshotStateMap<String, DisplayNameCache.Entry>,
    private val presenceEnabled: Boolean,
    private val presenceStates: Map<String, PresenceState>,
    private val members: MutableState<List<Member>>,
    private val membersLoading: MutableState<Boolean>,
    private val canManage: Boolean,
    private val membersError: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val api: ChatsApi,
    private val server: String,
    private val token: String,
    private val onSessionExpired: () -> Unit,
    private val resolver: DisplayNameResolver,
    private val runner: MemberActionRunner,
    private val updatedText: String,
    private val refreshFailedText: String,
    private val texts: Map<MemberActionRunner.Reason, String>,
    private val busy: MutableState<Boolean>,
    private val showAdd: MutableState<Boolean>,
    private val confirm: MutableState<PendingConfirm?>,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding is applied before the background, so the white fill covers only the area inside
        // the scaffold padding.
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(Color.White)
        // The state holders (members, membersLoading, membersError) are keys by identity, not by
        // their current values. A new members list therefore does not rebuild this lambda, and the
        // values are read inside it when the list content runs. busy, showAdd, confirm and
        // snackbarHostState are not keys at all.
        val content: LazyListScope.() -> Unit = remember(
            isGroup,
            roomTitle,
            roomPicture,
            room,
            myUserId,
            profiles,
            presenceEnabled,
            presenceStates,
            members,
            membersLoading,
            canManage,
            membersError,
            scope,
            api,
            server,
            token,
            onSessionExpired,
            resolver,
            runner,
            updatedText,
            refreshFailedText,
            texts
        ) {
            val lazyListContent: LazyListScope.() -> Unit = {
                item {
                    // The header is added for both group and one-to-one rooms, and it is always
                    // the first item.
                    RoomInfoHeader(
                        isGroup = isGroup,
                        roomTitle = roomTitle,
                        roomPicture = roomPicture,
                        room = room,
                        presenceEnabled = presenceEnabled,
                        presenceStates = presenceStates,
                        myUserId = myUserId,
                        profiles = profiles
                    )
                }
                if (isGroup) {
                    item {
                        // The section receives plain values for members, loading and busy. showAdd
                        // is passed as the state holder itself, so the section can change it.
                        RoomMembersSection(
                            canManage = canManage,
                            members = members.value,
                            membersLoading = membersLoading.value,
                            busy = busy.value,
                            showAdd = showAdd
                        )
                    }

                    // The retry item appears only when membersError holds a non-null Int. That
                    // reason is passed on as err, together with the holders the retry reloads
                    // into.
                    membersError.value?.let { reason ->
                        item {
                            RetryMembersItem(
                                err = reason,
                                scope = scope,
                                membersLoading = membersLoading,
                                api = api,
                                server = server,
                                token = token,
                                room = room,
                                members = members,
                                membersError = membersError,
                                onSessionExpired = onSessionExpired
                            )
                        }
                    }
                    // The placeholder shows only while loading with an empty list. A reload that
                    // already has three members keeps those three rows and shows no placeholder.
                    if (membersLoading.value && members.value.isEmpty()) {
                        item {
                            EmptyState(EmptyKind.Members)
                        }
                    }
                    // displayOrder runs each time this content lambda runs, against the current
                    // members.value. Rows are keyed by userId, so each userId must appear once,
                    // because a lazy list rejects duplicate keys.
                    val displaySorted = MemberPermissions.displayOrder(members.value)
                    // For each row, the label comes from roomInfoScreenLabelOf. The email is null
                    // when profiles has no entry for the user. isSelf compares the user against
                    // myUserId. Presence goes through presenceFor with the enabled flag. The row
                    // is enabled only while busy is false. All three permission checks receive
                    // room.type, myUserId, the whole members list and the target, so the result
                    // for one row can depend on the roles of the others.
                    items(
                        count = displaySorted.size,
                        key = { memberIndex -> displaySorted[memberIndex].userId },
                        itemContent = { memberIndex ->
                            val member = displaySorted[memberIndex]
                            val memberName = roomInfoScreenLabelOf(
                                profiles = profiles,
                                resolver = resolver,
                                userId = member.userId
                            )
                            val presence = profiles[member.userId]
                            val memberEmail = presence?.email
                            val isSelf = member.userId == myUserId
                            val memberPresence = presenceFor(
                                enabled = presenceEnabled,
                                states = presenceStates,
                                userId = member.userId
                            )
                            val rowBusy = !busy.value
                            val removeAllowed = MemberPermissions.canRemove(
                                roomType = room.type,
                                myUserId = myUserId,
                                members = members.value,
                                target = member
                            )
                            val promoteAllowed = MemberPermissions.canPromote(
                                roomType = room.type,
                                myUserId = myUserId,
                                members = members.value,
                                target = member
                            )
                            val demoteAllowed = MemberPermissions.canDemote(
                                roomType = room.type,
                                myUserId = myUserId,
                                members = members.value,
                                target = member
                            )
                            val menuRemove: () -> Unit = remember(
                                member,
                                memberName
                            ) {
                                // Remove is remembered per member and label and gets the confirm
                                // state rather than the runner.
                                RemoveMemberConfirmAction(member, memberName, confirm)
                            }
                            val menuPromote: () -> Unit = remember(
                                runner,
                                scope,
                                members,
                                membersError,
                                updatedText,
                                refreshFailedText,
                                texts,
                                onSessionExpired,
                                room,
                                member
                            ) {
                                // Promote takes no confirm state. It receives the same runner,
                                // busy, texts, snackbar and member state holders that the confirm
                                // button passes to runAction. Its remember keys leave out busy and
                                // snackbarHostState.
                                PromoteMemberAction(
                                        room,
                                        member,
                                        runner,
                                        scope,
                                        busy,
                                        updatedText,
                                        refreshFailedText,
                                        texts,
                                        onSessionExpired,
                                        members,
                                        membersError,
                                        snackbarHostState
                                    )
                            }
                            val menuDemote: () -> Unit = remember(
                                member,
                                memberName
                            ) {
                                // Demote is built like remove: the member, its label and the
                                // confirm state, remembered on member and label.
                                DemoteMemberConfirmAction(member, memberName, confirm)
                            }
                            MemberRow(
                                label = memberName,
                                email = memberEmail,
                                isMe = isSelf,
                                member = member,
                                presence = memberPresence,
                                enabled = rowBusy,
                                canRemove = removeAllowed,
                                canPromote = promoteAllowed,
                                canDemote = demoteAllowed,
                                onRemove = menuRemove,
                                onPromote = menuPromote,
                                onDemote = menuDemote
                            )
                        }
                    )
                }
            }
            // The inner lambda is returned as the remembered value that LazyColumn receives as its
            // content.
            lazyListContent
        }
        LazyColumn(
            modifier = modifier,
            content = content
        )
    }
}

/*
 * Builds the room info dialog: a header for direct or group rooms, a member roster, and dialogs to
 * add, remove, promote and demote members. RoomInfoScreen holds the screen's state as Compose
 * state objects and passes the same MutableState instances to loadRoomMembers, runAction and the
 * content helpers, so a roster change made by any of them shows everywhere. Group rosters are
 * fetched on open, and display names are resolved in the background into a profiles map that
 * roomInfoScreenLabelOf reads, with a fallback label. Member changes go through runAction, which
 * refuses a second request while one runs, applies any roster the runner returns and reports the
 * result in a snackbar. AddMembersDialog runs a debounced, paged directory search and hands the
 * picked users back through onAdd.
 */
package com.galrinia.chat.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Member
import com.galrinia.chat.net.MemberRequest
import com.galrinia.chat.net.MemberRequests
import com.galrinia.chat.net.MembersResult
import com.galrinia.chat.net.Room
import com.galrinia.chat.net.UserDirectoryApi
import com.galrinia.chat.xmpp.PresenceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import androidx.annotation.StringRes

/** Debounce before a fresh directory search in [AddMembersDialog]. */
private const val ADD_SEARCH_DEBOUNCE_MS = 350L

/** Upper bound on member display-name lookups running at once. */
private const val MEMBER_RESOLVE_CONCURRENCY = 4

/**
 * The room info sheet: header, member roster and member management for [room].
 * Group rosters are re-fetched on open; member actions go through
 * [MemberActionRunner] and report fixed local copy in a snackbar.
 *
 * @param onDismiss close the sheet.
 * @param onSessionExpired called when the server answers 401.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomInfoScreen(
    store: TokenStore,
    room: Room,
    roomTitle: String,
    roomPicture: Bitmap?,
    resolver: DisplayNameResolver,
    presenceEnabled: Boolean,
    presenceStates: Map<String, PresenceState>,
    onDismiss: () -> Unit,
    onSessionExpired: () -> Unit,
) {
    // These are read from the store on every composition, so the screen follows the store's
    // current session values.
    val serverDomain = store.serverDomain
    val token = store.authToken ?: ""
    val myUserId = store.userId
    // Only the exact type "group" takes the group path. Any other type gets the direct-room
    // header, and its roster is never re-fetched.
    val isGroup = room.type == "group"

    // Remembered without keys, so one client serves the screen for as long as it stays in
    // composition.
    val api = remember { ChatsApi(AuthApi.defaultClient()) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The roster starts from the cached payload; groups re-fetch it on open.
    val membersState = remember(room.id) { mutableStateOf(room.memberDetails) }
    val members by membersState
    // Loading starts true only for groups, because only groups run loadRoomMembers. A direct room
    // never sets this flag.
    val membersLoadingState = remember(room.id) { mutableStateOf(isGroup) }
    // Holds a string resource id rather than text, so loadRoomMembers can set it outside
    // composition. Null means no error.
    val membersErrorState = remember(room.id) { mutableStateOf<Int?>(null) }
    // Resolved identity per user id, filled asynchronously below.
    val profiles = remember(room.id) {
        mutableStateMapOf<String, DisplayNameCache.Entry>()
    }
    // busy, confirm and showAdd have no room.id key, so they keep their values if the room changes
    // while the roster states reset.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val confirmState = remember { mutableStateOf<PendingConfirm?>(null) }
    var confirm by confirmState
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState

    // Caps how many name lookups run in parallel.
    val semaphore = remember { Semaphore(MEMBER_RESOLVE_CONCURRENCY) }
    // Rebuilt when the room, server or token changes, so the runner's two lambdas never capture an
    // old room id or token.
    val runner = remember(room.id, serverDomain, token) {
        MemberActionRunner(
            { request: MemberRequest -> api.mutateMembers(serverDomain, token, request) },
            { api.getMembers(serverDomain, token, room.id) },
        )
    }
    // Fixed local copy per failure reason; backend error bodies are never shown.
    val texts = mapOf(
        MemberActionRunner.Reason.INVALID to stringResource(R.string.room_info_error_invalid),
        MemberActionRunner.Reason.FORBIDDEN to stringResource(R.string.room_info_error_forbidden),
        MemberActionRunner.Reason.CONFLICT to stringResource(R.string.room_info_error_conflict),
        MemberActionRunner.Reason.NOT_FOUND to stringResource(R.string.room_info_error_not_found),
        MemberActionRunner.Reason.NETWORK to stringResource(R.string.room_info_error_network),
    )
    // Both texts are resolved here in composition, because runAction builds its message inside a
    // coroutine, where stringResource cannot be called.
    val updatedText = stringResource(R.string.room_info_updated)
    val refreshFailedText = stringResource(R.string.room_info_updated_refresh_failed)

    if (isGroup) {
        // Keyed on room.id, so recomposition does not re-fetch. The fetch runs once per room and
        // is cancelled if the dialog leaves composition.
        LaunchedEffect(room.id) {
            loadRoomMembers(api, serverDomain, token, room, onSessionExpired, membersLoadingState, membersState, membersErrorState)
        }
    }

    // Direct rooms resolve the peer only; groups resolve every roster member.
    val lookupIds: List<String> = if (!isGroup) {
        // For members [me, peer] this gives [peer]. If no member differs from myUserId, the list
        // is empty and nothing is resolved.
        listOfNotNull(room.members.firstOrNull { it != myUserId })
    } else {
        // Uses the live roster state, so after an add or refresh the list changes and the lookup
        // effect restarts.
        members.map { it.userId }
    }
    // List keys compare by content, so an equal roster does not restart the effect. A restart
    // cancels the lookups still running in the old effect, because they are its children.
    LaunchedEffect(lookupIds) {
        // Ids already in profiles are skipped. With roster [a, b, c] and a already resolved, only
        // b and c are looked up, each in its own coroutine.
        lookupIds.filterNot { profiles.containsKey(it) }.forEach { userId ->
            launch {
                // With ten pending ids and four permits, four lookups run at once and the other
                // six wait until a permit is released.
                val entry = semaphore.withPermit { resolver.resolveUser(userId) }
                // A failed lookup stores nothing, so the fallback label stays.
                entry?.let { profiles[userId] = it }
            }
        }
    }

    // Recomputed from the current roster on each composition, so a promote or demote that changes
    // the roster updates what this user may do.
    val canManage = MemberPermissions.canManage(room.type, myUserId, members)

    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of using the
    // platform's narrower default width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // RoomInfoScreenPaddingContent is called with all the shared state and returns a function,
        // which is then invoked with the Scaffold's inner padding.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            topBar = { RoomInfoTopBar(isGroup, onDismiss) },
            snackbarHost = { RoomInfoSnackbar(snackbarHostState) },
        ) { padding ->
            RoomInfoScreenPaddingContent(
                isGroup, roomTitle, roomPicture, room, myUserId, profiles, presenceEnabled, presenceStates,
                membersState, membersLoadingState, canManage, membersErrorState, scope, api, serverDomain, token,
                onSessionExpired, resolver, runner, updatedText, refreshFailedText, texts, busyState, showAddState,
                confirmState, snackbarHostState,
            )(padding)
        }

        // Remove and demote ask first; the confirm button closes the dialog and runs the request.
        confirm?.let { pending ->
            AlertDialog(
                onDismissRequest = { confirm = null },
                confirmButton = {
                    RoomInfoScreenConfirmButton(
                        runner, scope, membersState, membersErrorState, updatedText, refreshFailedText, texts,
                        onSessionExpired, pending, room, busyState, confirmState, snackbarHostState,
                    )()
                },
                dismissButton = {
                    TextButton(onClick = { confirm = null }) {
                        // Cancel only clears confirm, so no request is sent.
                        Text(stringResource(R.string.room_info_cancel))
                    }
                },
                text = {
                    val question = if (pending.kind == ConfirmKind.REMOVE) R.string.room_info_confirm_remove else R.string.room_info_confirm_demote
                    Text(stringResource(question, pending.label))
                },
            )
        }

        // The picker gets the live roster as existingMembers, so users added earlier are not
        // offered again.
        if (showAdd) {
            // onAdd closes the picker first and then sends one add request that carries all the
            // selected user ids together.
            AddMembersDialog(
                serverDomain = serverDomain,
                token = token,
                myUserId = myUserId,
                existingMembers = members,
                busy = busy,
                onDismiss = { showAdd = false },
                onSessionExpired = onSessionExpired,
                onAdd = { users ->
                    showAdd = false
                    runAction(
                        runner, scope, busyState, updatedText, refreshFailedText, texts, onSessionExpired,
                        membersState, membersErrorState, snackbarHostState, MemberRequests.add(room.id, users.map { it.userId }),
                    )
                },
            )
        }
    }
}

/**
 * Direct-room header: the peer's large avatar with its presence, the name, a presence line and the
 * email or a muted placeholder.
 */
@Composable
internal fun DirectHeader(name: String, email: String?, state: PresenceState?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChatAvatar(
            label = name,
            size = 96.dp,
            presenceState = state,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = name,
            textAlign = TextAlign.Center,
            color = TextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // The presence line and its spacer are left out together when state is null, so no empty
        // gap remains.
        state?.let {
            Spacer(Modifier.height(4.dp))
            Text(
                text = presenceLabel(it),
                color = TextMuted,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        // A missing email shows a placeholder in the muted colour, so it reads differently from a
        // real address.
        Text(
            text = email ?: stringResource(R.string.room_info_email_missing),
            textAlign = TextAlign.Center,
            color = if (email != null) TextPrimary else TextMuted,
            fontSize = 15.sp,
        )
    }
}

/**
 * Group header: avatar from the picture bitmap, the name, a fixed description heading, and the
 * description or a muted placeholder.
 */
@Composable
internal fun GroupHeader(name: String, picture: Bitmap?, description: String?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChatAvatar(label = name, size = 96.dp, bitmap = picture)
        Spacer(Modifier.height(14.dp))
        Text(
            text = name,
            textAlign = TextAlign.Center,
            color = TextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(14.dp))
        // The heading is shown even when there is no description, so the placeholder below always
        // has a label.
        Text(
            text = stringResource(R.string.room_info_description),
            modifier = Modifier.fillMaxWidth(),
            color = TextMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = description ?: stringResource(R.string.room_info_no_description),
            modifier = Modifier.fillMaxWidth(),
            color = if (description != null) TextPrimary else TextMuted,
            fontSize = 15.sp,
        )
    }
}

/**
 * The when has no else branch, so it compiles only while these three cases cover every
 * PresenceState.
 */
@Composable
private fun presenceLabel(state: PresenceState): String =
    when (state) {
        PresenceState.ONLINE -> stringResource(R.string.presence_online)
        PresenceState.OFFLINE -> stringResource(R.string.presence_offline)
        PresenceState.UNKNOWN -> stringResource(R.string.presence_unknown)
    }

/**
 * One roster row: avatar, name (with an admin badge for owners) and email,
 * plus an actions menu when any member action is allowed.
 */
@Composable
internal fun MemberRow(
    label: String,
    email: String?,
    isMe: Boolean,
    member: Member,
    presence: PresenceState?,
    enabled: Boolean,
    canRemove: Boolean,
    canPromote: Boolean,
    canDemote: Boolean,
    onRemove: () -> Unit,
    onPromote: () -> Unit,
    onDemote: () -> Unit,
) {
    // Menu state is kept per row, so opening one row's menu leaves every other row's menu closed.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(start = 18.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(label = label, size = 42.dp, presenceState = presence)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For the current user the label gets the room_info_you string appended in
                // parentheses. weight with fill = false lets a long name shrink and ellipsize
                // while the admin badge stays beside it.
                Text(
                    text = if (isMe) "$label (${stringResource(R.string.room_info_you)})" else label,
                    modifier = Modifier.weight(1f, fill = false),
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge follows member.owner alone, so it updates when a promote or demote
                // replaces the roster.
                if (member.owner) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.room_info_admin),
                        modifier = Modifier
                            .background(AvatarPurpleBg, MaterialTheme.shapes.small)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = BrandPurple,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            email?.let {
                Text(
                    text = it,
                    color = TextMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The actions button is left out when no action is allowed. enabled only greys it out and
        // keeps it in the layout.
        if (canRemove || canPromote || canDemote) {
            Box {
                IconButton(onClick = { menu = true }, enabled = enabled) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = stringResource(R.string.room_info_member_actions, label),
                        tint = TextMuted,
                    )
                }
                // Items appear in the order promote, demote, remove, and each is shown only when
                // its flag is set.
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    if (canPromote) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.room_info_promote)) },
                            onClick = {
                                menu = false
                                onPromote()
                            },
                        )
                    }
                    if (canDemote) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.room_info_demote)) },
                            onClick = {
                                menu = false
                                onDemote()
                            },
                        )
                    }
                    if (canRemove) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.room_info_remove)) },
                            onClick = {
                                menu = false
                                onRemove()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The "Add members" picker: a debounced, paged directory search. Existing
 * members and the current user are filtered out by [MemberPermissions.addable];
 * [onAdd] receives the selected users.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddMembersDialog(
    serverDomain: String,
    token: String,
    myUserId: String?,
    existingMembers: List<Member>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSessionExpired: () -> Unit,
    onAdd: (List<DirectoryUser>) -> Unit,
) {
    // This dialog uses its own directory client, remembered for as long as the picker stays open.
    val api = remember { UserDirectoryApi(AuthApi.defaultClient()) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<DirectoryUser>()) }
    var more by remember { mutableStateOf(false) }
    var nextOffset by remember { mutableIntStateOf(0) }
    var searching by remember { mutableStateOf(false) }
    var searchFailed by remember { mutableStateOf(false) }
    // The query the shown results answer; null while no search has completed.
    var searchedQuery by remember { mutableStateOf<String?>(null) }
    // The page load in flight, if any. Null means a new page may start, and finally resets it to
    // null.
    var loadMoreJob by remember { mutableStateOf<Job?>(null) }
    // The selection is not cleared when the query changes, so users picked under one search stay
    // selected while another search runs.
    val selected = remember { mutableStateListOf<DirectoryUser>() }

    // Fetches one page; offset 0 replaces the results, later offsets append.
    suspend fun searchPage(q: String, offset: Int) {
        // myUserId goes to the server search too. The addable filter below still removes the
        // current user locally.
        when (val result = api.search(serverDomain, token, q, offset, myUserId)) {
            is ApiResult.Ok -> {
                // If the first page holds 20 users and the page at offset 20 returns 20 more,
                // appendSearchPage joins them after the first 20.
                results = if (offset == 0) result.data.users
                else appendSearchPage(results, result.data.users)
                more = result.data.more
                nextOffset = result.data.nextOffset
                searchFailed = false
                // Set only on success, so it always names the query whose answer is on screen.
                searchedQuery = q
            }
            // An expired session leaves results and every flag as they were, and only calls the
            // handler.
            ApiResult.Unauthorized -> onSessionExpired()
            is ApiResult.NetworkError -> searchFailed = true
        }
    }
    // Keyed on the raw query, so typing a trailing space restarts the effect and, after the
    // debounce, searches the same trimmed text again.
    LaunchedEffect(query) {
        // Cancelling the old page load stops its page from being appended to a new query's
        // results. Its finally then clears loadMoreJob.
        loadMoreJob?.cancel()
        val q = query.trim()
        // A blank query resets everything at once, with no debounce and no request.
        if (q.isEmpty()) {
            results = emptyList()
            more = false
            searchFailed = false
            searchedQuery = null
            searching = false
            return@LaunchedEffect
        }
        // A new keystroke restarts this effect and cancels the pending delay.
        delay(ADD_SEARCH_DEBOUNCE_MS)
        // searching is raised only after the debounce, so keystrokes alone never show the
        // searching state.
        searching = true
        try {
            searchPage(q, offset = 0)
        } finally {
            // finally clears searching even when a new keystroke cancels this effect while the
            // request is still running.
            searching = false
        }
    }
    // Recomputed on each composition, so a roster change or a new page updates the list at once.
    val addable = MemberPermissions.addable(results, existingMembers, myUserId)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The top and bottom bars come from helpers that return composable functions, which are
        // invoked at once. The bottom bar gets the selection, busy and onAdd.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            topBar = { AddMembersTopBar(onDismiss)() },
            bottomBar = { AddMembersSurface(selected, busy, onAdd)() },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(horizontal = 18.dp)
            ) {
                // Each keystroke writes query, which restarts the search effect and its debounce.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.new_conversation_search_hint)) },
                    singleLine = true,
                )
                // Loads the next page once the list is scrolled to its end.
                val listState = rememberLazyListState()
                // derivedStateOf recomposes readers only when the Boolean flips, not on every
                // scroll frame.
                val nearEnd by remember {
                    derivedStateOf {
                        // With 20 rows plus the trailing spacer, there are 21 items, and this
                        // turns true once index 20 (the spacer) is visible. With no items, the
                        // index defaults to 0 and 0 >= -1 gives true.
                        val info = listState.layoutInfo
                        (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1
                    }
                }
                // Keying on nextOffset re-checks once a page lands. If the list is still at its
                // end and more is true, the next page starts without another scroll; a failed page
                // leaves nextOffset as it was, so it is not re-requested in a loop. The null check
                // keeps page loads from overlapping, !searching keeps a page from mixing with a
                // first-page search, and no page starts while an edited query is debouncing.
                LaunchedEffect(nearEnd, more, searching, nextOffset) {
                    if (nearEnd && more && !searching && loadMoreJob == null && searchedQuery == query.trim()) {
                        // The query and offset are captured before launching, so later state
                        // changes cannot alter the request this job sends.
                        val q = query.trim()
                        val at = nextOffset
                        // The job goes into the composition scope rather than this effect's scope,
                        // so a key changing while the page loads does not cancel it.
                        loadMoreJob = scope.launch {
                            try {
                                searchPage(q, offset = at)
                            } finally {
                                // Runs on success, failure or cancellation, so the next page check
                                // is never blocked by a finished job.
                                loadMoreJob = null
                            }
                        }
                    }
                }
                when {
                    // Shown only when no search has succeeded yet. After a success, a later
                    // failure keeps the old results on screen.
                    addable.isEmpty() && searchFailed && searchedQuery == null -> EmptyState(
                        kind = EmptyKind.SearchFailure,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                    // Shown once a search has answered with nothing addable, for example when
                    // every result is already a member or the current user.
                    addable.isEmpty() && !searching && searchedQuery != null -> EmptyState(
                        kind = EmptyKind.Search,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                    // While the first search is still pending, a blank filler holds the space
                    // instead of a message.
                    addable.isEmpty() -> Spacer(Modifier.weight(1f))
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    ) {
                        // Rows are keyed by userId, so appending a page keeps the existing rows'
                        // identity and scroll position. MemberRowItem returns a function of the
                        // item scope and index.
                        items(addable.size, key = { addable[it].userId }) { index ->
                            MemberRowItem(addable, selected)(this, index)
                        }
                        // The 1dp trailing item exists only while more pages remain. nearEnd turns
                        // true only when this item is visible, which triggers the next page.
                        if (more) {
                            item(key = "__more__") {
                                Spacer(
                                    modifier = Modifier
                                        .height(1.dp)
                                        .fillMaxWidth()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Loads [room]'s members into the given states; an expired session stops before the spinner clears. */
internal suspend fun loadRoomMembers(
    api: ChatsApi,
    serverDomain: String,
    token: String,
    room: Room,
    onSessionExpired: () -> Unit,
    membersLoading: MutableState<Boolean>,
    members: MutableState<List<Member>>,
    membersError: MutableState<Int?>,
) {
    // Set even when already true, so a repeat call shows loading again.
    membersLoading.value = true
    when (val result = api.getMembers(serverDomain, token, room.id)) {
        is MembersResult.Ok -> {
            members.value = result.members
            membersError.value = null
        }
        // Returns before the final line, so the loading flag stays raised after the session
        // handler runs.
        MembersResult.Unauthorized -> {
            onSessionExpired()
            return
        }
        // Forbidden and other errors keep the previous roster and only set the error resource id.
        MembersResult.Forbidden -> membersError.value =
            R.string.room_info_members_forbidden
        is MembersResult.Error -> membersError.value =
            R.string.room_info_members_failed
    }
    // Cleared after success, Forbidden and Error alike.
    membersLoading.value = false
}

/**
 * Uses the resolved name when an entry exists for the id, otherwise the resolver's fallback label
 * for that id.
 */
internal fun roomInfoScreenLabelOf(
    profiles: Map<String, DisplayNameCache.Entry>,
    resolver: DisplayNameResolver,
    userId: String,
): String = profiles[userId]?.name ?: resolver.fallbackUserLabel(userId)

// Runs one member request unless another is in flight, then reconciles the
// roster from the runner's outcome and reports it in a snackbar.
internal fun runAction(
    runner: MemberActionRunner,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    updatedText: String,
    refreshFailedText: String,
    texts: Map<MemberActionRunner.Reason, String>,
    onSessionExpired: () -> Unit,
    members: MutableState<List<Member>>,
    membersError: MutableState<Int?>,
    snackbarHostState: SnackbarHostState,
    request: MemberRequest,
) {
    // Both this screen's flag and the runner's own flag are checked. If either is set, the request
    // is dropped without a snackbar.
    if (busy.value || runner.busy) return
    // busy is set before launching, so a second tap in the same frame is refused.
    busy.value = true
    scope.launch {
        val outcome =
            try {
                runner.run(request)
            } finally {
                busy.value = false
            }
        val message = when (outcome) {
            is MemberActionRunner.Outcome.Done -> {
                // A Done outcome that carries a roster replaces the list and clears any load
                // error. Without a roster the request finished but the list could not be
                // refreshed, so refreshFailedText is shown.
                outcome.members?.let {
                    members.value = it
                    membersError.value = null
                }
                if (outcome.members != null) updatedText else refreshFailedText
            }
            is MemberActionRunner.Outcome.Failed -> {
                // A failure can still carry a fresh roster, which is applied before the reason
                // text is shown.
                outcome.members?.let {
                    members.value = it
                    membersError.value = null
                }
                // getValue throws NoSuchElementException for a reason that has no entry in texts.
                texts.getValue(outcome.reason)
            }
            // No snackbar is shown. The session handler takes over.
            MemberActionRunner.Outcome.SessionExpired -> {
                onSessionExpired()
                null
            }
            // The runner refused the request because it was busy, so nothing is reported.
            MemberActionRunner.Outcome.Busy -> null
        }
        if (message != null) {
            // showSnackbar suspends until the snackbar is dismissed, inside the scope passed in by
            // the caller.
            snackbarHostState.showSnackbar(message)
        }
    }
}

/** What an empty list in the room info sheet stands for. */
internal enum class EmptyKind(@StringRes val text: Int) {
    /**
     * Each entry holds the string resource id that EmptyState shows.
     */
    Search(R.string.room_info_no_one_to_add),
    SearchFailure(R.string.new_conversation_search_failed),
    Members(R.string.room_info_members_loading),
}

/**
 * The 24dp padding is added to the caller's modifier, and the text is centred in the space that
 * remains.
 */
@Composable
internal fun EmptyState(kind: EmptyKind, modifier: Modifier = Modifier) {
    Box(modifier = modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(kind.text), color = TextMuted, textAlign = TextAlign.Center)
    }
}

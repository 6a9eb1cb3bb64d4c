/*
 * Builds the screen for starting a conversation. A debounced, paged user-directory search fills a
 * result list, and each row either opens a direct room or, in group mode, adds the person to a
 * selection that the group form submits. The search state lives in Compose state holders created
 * in NewConversationScreen. These holders are passed by reference to the top-level searchPage and
 * loadMore helpers, which write results, paging and error flags back into them. The query effect
 * fetches the first page after a pause of SEARCH_DEBOUNCE_MS, and a footer row shown while more
 * pages exist calls loadMore to append later pages one at a time. Both kinds of room creation go
 * through ConversationCreator, end in handleOutcome and check a creating flag before starting.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.Room
import com.galrinia.chat.net.RoomCreation
import com.galrinia.chat.net.UserDirectoryApi
import com.galrinia.chat.push.initialsOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Debounce before firing a search, so typing doesn't fire one request per
 *  keystroke. */
private const val SEARCH_DEBOUNCE_MS = 350L

/**
 * Lets the signed-in user either tap a result from the user-directory search
 * to open a direct conversation with them, or - via the Direct/Group tab
 * toggle - fill in a group name/description and pick several people to
 * create a named group conversation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewConversationScreen(
    store: TokenStore,
    onBack: () -> Unit,
    onSessionExpired: () -> Unit,
    onRoomReady: (Room) -> Unit,
) {
    // These are read from the store on each composition. A change to any of the three rebuilds
    // creator below. A missing token becomes an empty string, so the API calls always get a
    // String.
    val server = store.serverDomain
    val token = store.authToken.orEmpty()
    val myUserId = store.userId

    // Both clients are remembered without keys, so they are built once and survive recomposition
    // for as long as the screen stays in composition.
    val api = remember { UserDirectoryApi(AuthApi.defaultClient()) }
    val chatsApi = remember { ChatsApi(AuthApi.defaultClient()) }
    // The key is server, token and user id because the two lambdas capture them. A new key set
    // gives a new creator, and that restarts the room-refresh effect below.
    val creator = remember(server, token, myUserId) {
        ConversationCreator(
            myUserId,
            { chatsApi.getRooms(server, token) },
            { body -> chatsApi.createRoom(server, token, body) },
        )
    }

    // This scope is tied to the composition, so coroutines launched from taps, createGroup and
    // loadMore are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Several values keep both the State holder and a delegated var. The var is used locally, and
    // the holder is handed to top-level helpers and UserItem so they can read and write the same
    // state.
    val modeState = remember { mutableStateOf(NewConversationMode.DIRECT) }
    var mode by modeState

    var query by remember { mutableStateOf("") }
    val resultsState = remember { mutableStateOf<List<DirectoryUser>>(emptyList()) }
    var results by resultsState
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val nextOffsetState = remember { mutableIntStateOf(0) }
    var nextOffset by nextOffsetState
    val isSearchingState = remember { mutableStateOf(false) }
    var isSearching by isSearchingState
    val searchErrorState = remember { mutableStateOf(false) }
    var searchError by searchErrorState
    // The query `results` were actually fetched for; null until a search
    // succeeds and again once the query is cleared. Lets the empty-result
    // branch below tell a query that ran and found nothing apart from one
    // that hasn't been searched yet.
    val searchedQueryState = remember { mutableStateOf<String?>(null) }
    var searchedQuery by searchedQueryState
    // Only one "load more" page in flight at a time.
    val loadMoreJobState = remember { mutableStateOf<Job?>(null) }
    var loadMoreJob by loadMoreJobState

    // The selection lives here and not in the result rows, so it persists across tab switches and
    // new searches.
    val selected = remember { mutableStateListOf<DirectoryUser>() }
    var groupName by remember { mutableStateOf("") }
    var groupDescription by remember { mutableStateOf("") }
    // This stays false until the first rejected create tap. After that, validation errors show
    // live as the user edits.
    var showGroupErrors by remember { mutableStateOf(false) }
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState

    // Resolve error strings at the composable layer.
    val invalidMsg = stringResource(R.string.new_conversation_error_invalid)
    val forbiddenMsg = stringResource(R.string.new_conversation_error_forbidden)
    val conflictMsg = stringResource(R.string.new_conversation_error_conflict)
    val networkMsg = stringResource(R.string.new_conversation_error_network)
    // Failed outcomes look up their text with getValue, which throws NoSuchElementException for a
    // Reason that has no entry here. A new Reason therefore needs a string added to this map.
    val errorTexts = mapOf(
        ConversationCreator.Reason.INVALID to invalidMsg,
        ConversationCreator.Reason.FORBIDDEN to forbiddenMsg,
        ConversationCreator.Reason.CONFLICT to conflictMsg,
        ConversationCreator.Reason.NETWORK to networkMsg,
    )

    // Refreshes the room roster the creator matches direct conversations
    // against; only an expired session needs handling here.
    LaunchedEffect(creator) {
        when (creator.refreshRooms()) {
            is ApiResult.Unauthorized -> onSessionExpired()
            else -> {}
        }
    }

    // These local wrappers bind the screen's state holders and credentials, so call sites pass
    // only the values that vary. The query effect ignores the Boolean that searchPage returns.
    suspend fun searchPage(query: String, offset: Int): Boolean = searchPage(
        api, server, token, myUserId, onSessionExpired, resultsState, hasMoreState, nextOffsetState,
        searchErrorState, searchedQueryState, query, offset,
    )

    fun loadMore() = loadMore(
        scope, searchedQueryState, isSearchingState, loadMoreJobState, nextOffsetState, api, server, token,
        myUserId, onSessionExpired, resultsState, hasMoreState, searchErrorState,
    )

    // Debounced search, restarted (and the previous one cancelled) whenever
    // the query changes.
    LaunchedEffect(query) {
        // A page started for the previous query must not append into the results of the new one,
        // so it is cancelled first.
        loadMoreJob?.cancel()
        val trimmed = query.trim()
        // Whitespace-only queries count as empty. All search state is reset, including
        // searchedQuery, so the list area falls back to the type-to-search hint and no request is
        // made.
        if (trimmed.isEmpty()) {
            results = emptyList()
            hasMore = false
            searchError = false
            searchedQuery = null
            isSearching = false
            return@LaunchedEffect
        }
        // If query changes during this delay, Compose cancels the effect, the delay throws and no
        // request is sent. For example, typing a, an, ann with less than 350 ms between keys sends
        // only the search for ann.
        delay(SEARCH_DEBOUNCE_MS)
        // Again after the debounce: the footer may have started a page for the old query meanwhile.
        loadMoreJob?.cancel()
        // isSearching covers only the first page of a query. The finally block clears it even when
        // a newer query cancels this request mid-flight. Offset 0 makes searchPage replace the
        // results instead of appending.
        isSearching = true
        try {
            searchPage(trimmed, 0)
        } finally {
            isSearching = false
        }
    }

    // This is recomputed on every composition from the current name, description and selection
    // size, so it always matches what the user sees. Null means the group can be created.
    val groupError = RoomCreation.validateGroup(
        groupName,
        groupDescription,
        selected.size,
    )

    // The creating check stops a second tap from sending a second request while one is running. A
    // failed validation only sets showGroupErrors, so the form reveals the reason and nothing is
    // sent.
    fun createGroup() {
        if (creating) return
        if (groupError != null) {
            showGroupErrors = true
            return
        }
        creating = true
        scope.launch {
            try {
                // selected.toList() passes a copy, so removing chips while the request runs does
                // not change the member list being sent.
                handleOutcome(
                    scope, onRoomReady, onSessionExpired, snackbarHostState, errorTexts,
                    creator.createGroup(
                        groupName,
                        groupDescription,
                        selected.toList(),
                    ),
                )
            } finally {
                // This runs on success, failure and cancellation alike, so neither the overlay nor
                // the guard can stay on.
                creating = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.new_conversation_title)) },
                navigationIcon = { SettingsScreenBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BrandPurple,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        bottomBar = {
            if (mode == NewConversationMode.GROUP) {
                // The create button exists only in group mode. Direct mode opens a room straight
                // from a row tap.
                Surface(
                    color = Color.White,
                    shadowElevation = 3.dp,
                ) {
                    Button(
                        onClick = { createGroup() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                    ) {
                        Text(stringResource(R.string.new_conversation_create_group))
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.White),
        ) {
            // selectedTabIndex uses the enum ordinal, so the declaration order of
            // NewConversationMode must match the tab order below: DIRECT first, then GROUP.
            TabRow(
                selectedTabIndex = mode.ordinal,
                containerColor = Color.White,
                contentColor = BrandPurple,
            ) {
                Tab(
                    selected = mode == NewConversationMode.DIRECT,
                    onClick = { mode = NewConversationMode.DIRECT },
                    selectedContentColor = BrandPurple,
                    unselectedContentColor = TextMuted,
                    text = { Text(stringResource(R.string.new_conversation_direct)) },
                )
                Tab(
                    selected = mode == NewConversationMode.GROUP,
                    onClick = { mode = NewConversationMode.GROUP },
                    selectedContentColor = BrandPurple,
                    unselectedContentColor = TextMuted,
                    text = { Text(stringResource(R.string.new_conversation_group)) },
                )
            }

            if (mode == NewConversationMode.GROUP) {
                // Errors are passed in only after the first rejected tap. Chip removal matches on
                // userId, so every selected entry with that id is dropped.
                GroupForm(
                    name = groupName,
                    onNameChange = { groupName = it },
                    description = groupDescription,
                    onDescriptionChange = { groupDescription = it },
                    groupError = if (showGroupErrors) groupError else null,
                    selected = selected,
                    onRemove = { user -> selected.removeAll { it.userId == user.userId } },
                )
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(stringResource(R.string.new_conversation_search_hint)) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing sets query to an empty string, which restarts the search effect
                        // and resets all search state.
                        IconButton(onClick = { query = "" }) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = stringResource(R.string.new_conversation_clear_search),
                            )
                        }
                    }
                },
                singleLine = true,
            )

            Box(modifier = Modifier.fillMaxSize()) {
                // Branch order matters. A blank query always shows the hint. The spinner, error
                // and no-results states apply only while results is empty, so results from an
                // earlier query stay listed while a new query loads. With no results, no error and
                // no finished search, the else branch shows an empty list, as during the debounce
                // of a first query.
                when {
                    query.isBlank() -> CenteredHint(stringResource(R.string.new_conversation_type_to_search))
                    results.isEmpty() && isSearching ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = BrandPurple)
                        }
                    results.isEmpty() && searchError ->
                        CenteredHint(stringResource(R.string.new_conversation_search_failed), color = ErrorRed)
                    // Only a successful page sets searchedQuery, so this hint appears only after a
                    // search really returned zero users.
                    results.isEmpty() && searchedQuery != null ->
                        CenteredHint(stringResource(R.string.new_conversation_no_results))
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by userId so Compose keeps each row's state with the
                        // right user when pages are appended.
                        items(results.size, key = { results[it].userId }) { index ->
                            UserItem(
                                results, scope, onRoomReady, onSessionExpired, errorTexts, creator, selected,
                                modeState, creatingState, snackbarHostState, index,
                            )
                        }
                        if (hasMore) {
                            // The effect below is keyed on nextOffset, so each page that moves the
                            // offset triggers one more load while the footer stays composed. For
                            // example, page one returns nextOffset 20 with more set, so loadMore
                            // fetches offset 20; if that returns 40, the key changes and it fires
                            // again. A failed page leaves nextOffset unchanged, so the effect does
                            // not fire again until the footer leaves and re-enters composition.
                            item {
                                // Requests the next page once this row is shown.
                                LaunchedEffect(nextOffset) { loadMore() }
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(color = BrandPurple)
                                }
                            }
                        }
                        // This is shown below existing results when a later page fails, because
                        // searchPage keeps what is already listed on a network error.
                        if (searchError) {
                            item {
                                Text(
                                    text = stringResource(R.string.new_conversation_search_failed),
                                    color = ErrorRed,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(16.dp),
                                )
                            }
                        }
                    }
                }

                // The overlay covers the list area while a creation runs. The semantics block
                // gives accessibility services the opening message instead of an unlabeled
                // spinner.
                if (creating) {
                    val openingMsg = stringResource(R.string.new_conversation_opening)
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White.copy(alpha = 0.7f))
                            .semantics {
                                contentDescription = openingMsg
                                stateDescription = openingMsg
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = BrandPurple)
                    }
                }
            }
        }
    }
}

/**
 * Group-creation fields shown only in [NewConversationMode.GROUP]: name and
 * description fields with inline validation errors, the "N selected" count
 * and a row of removable [InputChip]s for the people picked so far.
 */
@Composable
private fun GroupForm(
    name: String,
    onNameChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    groupError: RoomCreation.GroupError?,
    selected: List<DirectoryUser>,
    onRemove: (DirectoryUser) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Any edit that would push the raw text over GROUP_NAME_MAX is dropped whole, not
        // truncated, so an over-long paste leaves the field unchanged. The counter shows the
        // trimmed length, so "ab " with a trailing space reads 2.
        OutlinedTextField(
            value = name,
            onValueChange = {
                if (it.length <= RoomCreation.GROUP_NAME_MAX) onNameChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.new_conversation_group_name)) },
            singleLine = true,
            isError = groupError == RoomCreation.GroupError.NAME_REQUIRED
                || groupError == RoomCreation.GroupError.NAME_TOO_LONG,
            supportingText = {
                Text("${name.trim().length}/${RoomCreation.GROUP_NAME_MAX}")
            },
        )
        // Edits are rejected whole here too, as with the name. maxLines only limits the field to
        // three visible lines, not the length of the text.
        OutlinedTextField(
            value = description,
            onValueChange = {
                if (it.length <= RoomCreation.GROUP_DESCRIPTION_MAX) onDescriptionChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.new_conversation_group_description)) },
            singleLine = false,
            maxLines = 3,
            isError = groupError == RoomCreation.GroupError.DESCRIPTION_TOO_LONG,
            supportingText = {
                Text("${description.trim().length}/${RoomCreation.GROUP_DESCRIPTION_MAX}")
            },
        )

        // The count turns red only for TOO_FEW_MEMBERS, the one error that belongs to no text
        // field.
        Text(
            text = stringResource(R.string.new_conversation_selected_count, selected.size),
            color = if (groupError == RoomCreation.GroupError.TOO_FEW_MEMBERS) ErrorRed else TextMuted,
            fontSize = 13.sp,
        )

        // The chips scroll sideways, so any number of selections fits on one row. Tapping anywhere
        // on a chip removes that person through onRemove.
        if (selected.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 4.dp),
            ) {
                for (user in selected) {
                    InputChip(
                        selected = true,
                        onClick = { onRemove(user) },
                        label = {
                            Text(
                                text = user.displayName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        modifier = Modifier.padding(end = 6.dp),
                        trailingIcon = {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = stringResource(
                                    R.string.new_conversation_remove_person,
                                    user.displayName,
                                ),
                                modifier = Modifier.size(16.dp),
                            )
                        },
                    )
                }
            }
        }

        // This when is used as an expression and has no else branch. Any new GroupError value
        // therefore fails compilation here until it gets a message. The minimum-members text is
        // given the literal 2.
        val errorText = when (groupError) {
            null -> null
            RoomCreation.GroupError.NAME_REQUIRED ->
                stringResource(R.string.new_conversation_name_required)
            RoomCreation.GroupError.NAME_TOO_LONG ->
                stringResource(R.string.new_conversation_name_too_long, RoomCreation.GROUP_NAME_MAX)
            RoomCreation.GroupError.DESCRIPTION_TOO_LONG ->
                stringResource(R.string.new_conversation_description_too_long, RoomCreation.GROUP_DESCRIPTION_MAX)
            RoomCreation.GroupError.TOO_FEW_MEMBERS ->
                stringResource(R.string.new_conversation_min_members, 2)
        }
        if (errorText != null) {
            Text(
                text = errorText,
                color = ErrorRed,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }

    // The divider is emitted after the form's Column, so in the screen's Column it sits between
    // the form and the search field.
    HorizontalDivider(color = DividerColor)
}

/**
 * Shared row layout: a circular avatar with initials, the name and an optional email, then
 * whatever trailing content the caller supplies.
 */
@Composable
internal fun UserRow(
    user: DirectoryUser,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // The colour comes from hash parity. String.hashCode depends only on the text, so a user gets
    // the same colour every time. A negative odd hash gives -1 from %, which is also not 0, so it
    // goes to orange like a positive odd hash.
    val avatarPalette = if (user.userId.hashCode() % 2 == 0) {
        AvatarPurpleBg to AvatarPurpleText
    } else {
        AvatarOrangeBg to AvatarOrangeText
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(avatarPalette.first, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // initialsOf may return null, and a question mark is shown instead.
            Text(
                text = initialsOf(user.displayName) ?: "?",
                color = avatarPalette.second,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the text column the leftover width. Trailing content is pushed to the
        // end of the row, and long names are cut off with an ellipsis instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = user.displayName,
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val email = user.email
            // The email line is skipped when it is missing or equal to the display name, so such
            // rows show a single line.
            if (email != null && email != user.displayName) {
                Text(
                    text = email,
                    color = TextMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        trailing()
    }
}

/**
 * Fills the available area and centres one message. The colour defaults to TextMuted, and the
 * screen passes ErrorRed for the search-failure hint.
 */
@Composable
private fun CenteredHint(text: String, color: Color = TextMuted) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = color, textAlign = TextAlign.Center)
    }
}

/**
 * Fetches one page of results for [query] at [offset]. A network error
 * keeps whatever is already shown and only flags the failure.
 * Returns true when the page was loaded.
 */
internal suspend fun searchPage(
    api: UserDirectoryApi,
    server: String,
    token: String,
    myUserId: String?,
    onSessionExpired: () -> Unit,
    results: MutableState<List<DirectoryUser>>,
    hasMore: MutableState<Boolean>,
    nextOffset: MutableIntState,
    searchError: MutableState<Boolean>,
    searchedQuery: MutableState<String?>,
    query: String,
    offset: Int,
): Boolean {
    // Offset 0 means a fresh query, so its users replace the list, and later offsets go through
    // appendSearchPage onto what is shown. For example, page one sets nextOffset to 20, and a call
    // at offset 20 then adds the next users behind the first ones. Unauthorized changes no state
    // and only calls onSessionExpired.
    return when (val result = api.search(server, token, query, offset, myUserId)) {
        is ApiResult.Ok -> {
            results.value = if (offset == 0) result.data.users else appendSearchPage(results.value, result.data.users)
            hasMore.value = result.data.more
            nextOffset.intValue = result.data.nextOffset
            searchError.value = false
            // searchedQuery is written only here. After a failure it still names the last query
            // that succeeded, and that is the query loadMore pages.
            searchedQuery.value = query
            true
        }
        is ApiResult.Unauthorized -> {
            onSessionExpired()
            false
        }
        is ApiResult.NetworkError -> {
            // Results, hasMore and nextOffset keep their values, so a failed later page leaves the
            // list in place and the error shows under it.
            searchError.value = true
            false
        }
    }
}

/** Loads the next page of the last searched query in [scope], one page at a time. */
internal fun loadMore(
    scope: CoroutineScope,
    searchedQuery: MutableState<String?>,
    isSearching: MutableState<Boolean>,
    loadMoreJob: MutableState<Job?>,
    nextOffset: MutableIntState,
    api: UserDirectoryApi,
    server: String,
    token: String,
    myUserId: String?,
    onSessionExpired: () -> Unit,
    results: MutableState<List<DirectoryUser>>,
    hasMore: MutableState<Boolean>,
    searchError: MutableState<Boolean>,
) {
    // There are three guards. Nothing is paged before a first page has succeeded, none while a
    // query's first page is loading, and no second page starts while one is still in flight.
    val activeQuery = searchedQuery.value ?: return
    if (isSearching.value) return
    if (loadMoreJob.value?.isActive == true) return
    // The job is stored so the query effect can cancel it when the query changes.
    loadMoreJob.value = scope.launch {
        searchMembersJob(
            activeQuery, isSearching, nextOffset, api, server, token, myUserId, onSessionExpired,
            results, hasMore, searchError, searchedQuery,
        )
    }
}

/** Loads the page at [nextOffset] for [text], flagging the search as running meanwhile. */
internal suspend fun searchMembersJob(
    text: String,
    searching: MutableState<Boolean>,
    nextOffset: MutableIntState,
    api: UserDirectoryApi,
    server: String,
    token: String,
    myUserId: String?,
    onSessionExpired: () -> Unit,
    results: MutableState<List<DirectoryUser>>,
    more: MutableState<Boolean>,
    searchFailed: MutableState<Boolean>,
    searchedQuery: MutableState<String?>,
) = UserSearchRequest(
    text, searching, nextOffset, api, server, token, myUserId, onSessionExpired, results, more, searchFailed, searchedQuery,
).run()

/**
 * Maps a creation outcome onto the screen. Opened hands the room to onRoomReady, Failed shows the
 * text for its reason, SessionExpired calls onSessionExpired, and Busy does nothing. The snackbar
 * runs in its own coroutine because showSnackbar suspends until it is dismissed, so the caller's
 * finally block can clear the creating flag without waiting.
 */
internal fun handleOutcome(
    scope: CoroutineScope,
    onRoomReady: (Room) -> Unit,
    onSessionExpired: () -> Unit,
    snackbarHostState: SnackbarHostState,
    errorTexts: Map<ConversationCreator.Reason, String>,
    outcome: ConversationCreator.Outcome,
) {
    when (outcome) {
        is ConversationCreator.Outcome.Opened -> onRoomReady(outcome.room)
        is ConversationCreator.Outcome.Failed ->
            scope.launch { snackbarHostState.showSnackbar(errorTexts.getValue(outcome.reason)) }
        ConversationCreator.Outcome.SessionExpired -> onSessionExpired()
        ConversationCreator.Outcome.Busy -> {}
    }
}

/** The tap on a direct-mode row: opens (or creates) the direct room with [user]. */
internal fun directChatClick(
    user: DirectoryUser,
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    creator: ConversationCreator,
    onRoomReady: (Room) -> Unit,
    onSessionExpired: () -> Unit,
    snackbarHostState: SnackbarHostState,
    errorTexts: Map<ConversationCreator.Reason, String>,
): () -> Unit = {
    if (!creating.value) {
        // The flag is set before launching, so a second tap that arrives before the coroutine
        // starts already sees it and is ignored.
        creating.value = true
        scope.launch {
            try {
                handleOutcome(scope, onRoomReady, onSessionExpired, snackbarHostState, errorTexts, creator.openDirect(user))
            } finally {
                // Clearing the flag in finally means that cancellation or an exception from
                // openDirect still releases the guard.
                creating.value = false
            }
        }
    }
}

/** Adds or removes [user] from [selected]. */
internal fun toggleSelection(selected: SnapshotStateList<DirectoryUser>, user: DirectoryUser): (Boolean) -> Unit =
    ToggleUserSelection(selected, user)

/** The display-only checkbox of a selectable row; the row itself toggles. */
@Composable
internal fun SelectionCheckbox(checked: Boolean) {
    // A null onCheckedChange makes the Checkbox not clickable on its own, so selection changes
    // only through the row's click handling.
    Checkbox(checked = checked, onCheckedChange = null)
}

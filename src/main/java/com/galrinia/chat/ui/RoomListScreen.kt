/*
 * Shows the signed-in user's conversation list, keeps it current and offers search across room
 * titles and stored message history. RoomListScreen owns the state: the room list, per-room
 * last-message previews, search fields and a lifecycle flag. Effects fed by that state poll the
 * server, preload previews once the realtime client is authenticated and run debounced message
 * searches. Every room reload goes through loadRooms under one shared Mutex, whether it comes from
 * the poll loop, pull-to-refresh or the realtime listener. RoomRow draws one entry, resolving its
 * title, last sender and group picture asynchronously.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.media.RoomPictureLoader
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.FallbackLabels
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Output pattern shared with other screens in this package; hour and minute come first, then
 * day/month/year.
 */
internal val displayFormatter = DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")

/**
 * Turns an ISO-8601 instant such as one ending in "Z" into local wall-clock text using the device
 * zone. Null or blank input gives an empty string. Text that Instant.parse rejects is shown
 * unchanged rather than hidden.
 */
private fun formatUpdatedAt(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return try {
        val instant = Instant.parse(raw)
        instant.atZone(ZoneId.systemDefault()).format(displayFormatter)
    } catch (_: Exception) {
        raw
    }
}

/**
 * Maps the server's room type to a localized label: "group" and "one_to_one" have their own
 * strings, and every other value, including an empty one, falls back to the direct-conversation
 * title.
 */
@Composable
internal fun roomTypeLabel(type: String): String = when (type) {
    "group" -> stringResource(R.string.room_list_type_group)
    "one_to_one" -> stringResource(R.string.room_list_type_one_to_one)
    else -> stringResource(R.string.conversation_title_direct)
}

/** Conversation list with live previews from stored messages and realtime updates. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomListScreen(
    store: TokenStore,
    xmppClient: XmppRealtimeClient,
    openingRoom: Boolean = false,
    onOpenSettings: () -> Unit,
    onNewConversation: () -> Unit,
    onSessionExpired: () -> Unit,
    onOpenRoom: (Room) -> Unit,
    presenceEnabled: Boolean = false,
) {
    // Kept as a MutableState object, not just a delegate, so loadRooms and the helper functions
    // can write the list directly. Null means no successful load yet or a failed first load, which
    // the UI shows as an error.
    val roomsState = remember { mutableStateOf<List<Room>?>(null) }
    var rooms by roomsState
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the lifecycle's current state, so a screen composed while already resumed starts
    // polling at once instead of waiting for an ON_RESUME that has already happened.
    var isResumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Keeps isResumed in step with resume/pause; the observer is removed when the owner changes or
    // the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isResumed = true
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                isResumed = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Serialises every call to loadRooms, so polling, pull-to-refresh and the listener never write
    // roomsState concurrently.
    val loadMutex = remember { Mutex() }
    // Starts at zero and survives recomposition; it is handed to showMessageSnackbar together with
    // the load mutex.
    val lastUnknownRoomRefresh = remember { mutableLongStateOf(0L) }
    val api = remember { ChatsApi(AuthApi.defaultClient()) }
    val context = LocalContext.current
    // Rebuilt when the domain or token changes, so names are never resolved with stale
    // credentials; a missing token is passed as an empty string.
    val resolver = remember(store.serverDomain, store.authToken) {
        DisplayNameResolver(
            api,
            DisplayNameCache(context),
            store.serverDomain,
            store.authToken.orEmpty(),
            FallbackLabels.from(context),
        )
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val screenScope = rememberCoroutineScope()

    val menuExpanded = remember { mutableStateOf(false) }
    val searchActiveState = remember { mutableStateOf(false) }
    var searchActive by searchActiveState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    val searchTitles = remember { mutableStateMapOf<String, String>() }
    val messageHitsState = remember { mutableStateOf<List<Pair<Room, XmppRealtimeClient.IncomingMessage>>>(emptyList()) }
    var messageHits by messageHitsState
    val searchingMessagesState = remember { mutableStateOf(false) }
    var searchingMessages by searchingMessagesState
    val searchUnavailableState = remember { mutableStateOf(false) }
    var searchUnavailable by searchUnavailableState
    /** Last-message preview per room id. */
    val latestMessages = remember(store.userId) { mutableStateMapOf<String, XmppRealtimeClient.IncomingMessage>() }
    // Bumping this restarts the preview preload even when the set of room ids has not changed, for
    // example after a manual refresh.
    var previewRevision by remember { mutableIntStateOf(0) }
    val presenceStates = xmppClient.presence.collectAsState()

    // Keyed on the list of ids rather than the rooms, so field-only changes such as a new
    // updatedAt do not restart the preload.
    LaunchedEffect(rooms?.map { it.id }, previewRevision) {
        val current = rooms
        if (current.isNullOrEmpty()) return@LaunchedEffect
        // Waits up to about five seconds for authentication. return@repeat only skips one
        // iteration, so once authenticated the remaining iterations pass without delay.
        repeat(5) {
            if (xmppClient.isAuthenticated) return@repeat
            delay(1000)
        }
        if (!xmppClient.isAuthenticated) return@LaunchedEffect
        // A new semaphore with three permits is made for each run and handed to
        // preloadLatestMessages.
        val semaphore = Semaphore(3)
        // coroutineScope makes the effect wait for any children the preload starts, and cancels
        // them if the keys change.
        coroutineScope {
            preloadLatestMessages(roomsState, semaphore, xmppClient, latestMessages)
        }
    }

    // Resolves titles only while search is open and only for ids not yet cached. Entries are added
    // but never removed here.
    LaunchedEffect(rooms, searchActive) {
        if (!searchActive) return@LaunchedEffect
        rooms.orEmpty().forEach { room ->
            if (!searchTitles.containsKey(room.id)) {
                searchTitles[room.id] = resolver.resolveRoomTitle(room, store.userId)
            }
        }
    }

    // Restarts on every keystroke, rooms change or search toggle, clearing old hits first so stale
    // results never show for a new query.
    LaunchedEffect(searchQuery, rooms, searchActive) {
        val query = searchQuery.trim()
        messageHits = emptyList()
        searchUnavailable = false
        // Queries shorter than two characters after trimming run no message search. For example,
        // "a " trims to "a" and is skipped.
        if (!searchActive || query.length < 2) {
            searchingMessages = false
            return@LaunchedEffect
        }
        // Acts as a debounce: typing again within 400 ms restarts the effect and cancels this
        // delay, so only a pause in typing reaches the network.
        delay(400)
        searchingMessages = true
        try {
            val hits = coroutineScope {
                searchAllRooms(roomsState, Semaphore(3), xmppClient, query)
            }
            // Set when any room's archive result is not Ok; the hits from rooms that did answer
            // are still shown.
            searchUnavailable = hits.any { it.second !is XmppRealtimeClient.MamResult.Ok }
            // Keeps messages whose body or attachment name contains the query ignoring case, pairs
            // each with its room, merges all rooms newest first and keeps at most 100.
            messageHits = hits
                .flatMap { (room, result) ->
                    (result as? XmppRealtimeClient.MamResult.Ok)?.messages.orEmpty()
                        .filter { message ->
                            message.body.contains(query, ignoreCase = true) ||
                                (message.attachment?.name?.contains(query, ignoreCase = true) == true)
                        }
                        .map { message -> room to message }
                }
                .sortedByDescending { (_, message) -> message.timestamp }
                .take(100)
        } finally {
            // In finally, so the spinner also clears when a newer keystroke cancels this search.
            searchingMessages = false
        }
    }

    // Polling runs only while resumed: a pause changes the key and cancels the loop, and resuming
    // starts a fresh load.
    LaunchedEffect(isResumed) {
        if (!isResumed) return@LaunchedEffect
        // A false result means the session expired; loading then stays true and the spinner
        // remains while onSessionExpired takes over.
        if (!loadRooms(loadMutex, api, store, screenScope, onSessionExpired, roomsState, snackbarHostState, context)) {
            return@LaunchedEffect
        }
        // A network error also returns true, so loading ends with rooms still null and the error
        // text shows.
        loading = false
        // Forces a preview preload after the first successful load, even if the ids match earlier
        // state.
        previewRevision += 1
        while (isActive) {
            // Reloads every 15 seconds. Only an Unauthorized response stops the loop; network
            // errors keep it going.
            delay(15_000L)
            if (!loadRooms(loadMutex, api, store, screenScope, onSessionExpired, roomsState, snackbarHostState, context)) {
                break
            }
        }
    }

    LaunchedEffect(Unit) {
        // Installed once per composition. Only messages marked as new content are forwarded, each
        // in its own coroutine so the realtime client's callback returns at once.
        xmppClient.messageListener = listener@{ message ->
            if (!message.isNewContent) return@listener
            screenScope.launch {
                showMessageSnackbar(
                    latestMessages = latestMessages,
                    msg = message,
                    context = context,
                    snackbarHostState = snackbarHostState,
                    roomsState = roomsState,
                    lastUnknownRoomRefresh = lastUnknownRoomRefresh,
                    roomLoadMutex = loadMutex,
                    api = api,
                    store = store,
                    outerScope = screenScope,
                    onSessionExpired = onSessionExpired,
                    resolver = resolver,
                )
            }
        }
    }
    // Clears the listener when the screen leaves composition, so messages are no longer routed to
    // this screen's state.
    DisposableEffect(Unit) {
        onDispose { xmppClient.messageListener = null }
    }

    Scaffold(
        topBar = {
            RoomListScreenTopBar(searchActiveState, searchQueryState, menuExpanded, onOpenSettings)
        },
        snackbarHost = { RoomListSnackbarContent(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNewConversation,
                containerColor = BrandOrange,
                contentColor = Color.White,
            ) {
                // The label doubles as the new-conversation snackbar text in loadRooms.
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.room_list_new_conversation))
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(ScreenBg),
        ) {
        // The search field appears only while search mode is active; its trailing button gets both
        // states.
        if (searchActive) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                placeholder = { Text(stringResource(R.string.room_list_search_hint)) },
                trailingIcon = { RoomListSearchButton(searchQueryState, searchActiveState) },
                singleLine = true,
            )
        }
        // weight(1f) lets the list fill the height left below the optional search field.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Banner drawn over the list while a room is being opened; zIndex keeps it above the
            // list inside the Box.
            if (openingRoom) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 18.dp, vertical = 10.dp)
                        .zIndex(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Small 18 dp spinner with a 2 dp stroke sized for the banner row.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = BrandPurple,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.notification_opening_room),
                        color = TextMuted,
                        fontSize = 14.sp,
                    )
                }
            }
            when {
                // Shown until the first load ends, and left on screen if that load hit
                // Unauthorized.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandPurple)
                }
                // Reached after a network error on the first load, when rooms is still null.
                rooms == null -> Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.room_list_load_error), color = ErrorRed, textAlign = TextAlign.Center)
                }
                else -> {
                    // A separate scope for pull-to-refresh jobs, tied to this branch of the
                    // composition.
                    val refreshScope = rememberCoroutineScope()
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = {
                            refreshing = true
                            refreshScope.launch {
                                // Goes through the same mutex as polling, so a pull during a poll
                                // waits for it rather than racing it.
                                if (loadRooms(
                                        loadMutex,
                                        api,
                                        store,
                                        screenScope,
                                        onSessionExpired,
                                        roomsState,
                                        snackbarHostState,
                                        context,
                                    )
                                ) {
                                    // Previews reload only after a successful refresh; the
                                    // indicator is cleared either way.
                                    previewRevision += 1
                                }
                                refreshing = false
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Receives the State holders rather than values, so it can read search and
                        // result state itself.
                        RoomListContent(
                            store = store,
                            resolver = resolver,
                            presenceEnabled = presenceEnabled,
                            presenceStates = presenceStates,
                            latestMessages = latestMessages,
                            onOpenRoom = onOpenRoom,
                            rooms = roomsState,
                            searchTitles = searchTitles,
                            searchQuery = searchQueryState,
                            messageHits = messageHitsState,
                            searchingMessages = searchingMessagesState,
                            searchUnavailable = searchUnavailableState,
                        )
                    }
                }
            }
        }
        }
    }
}

/**
 * Fetches rooms under the mutex and stores them in rooms. Returns false only when the server
 * rejects the token, after calling onSessionExpired; Ok and network errors return true.
 */
internal suspend fun loadRooms(
    loadMutex: Mutex,
    api: ChatsApi,
    store: TokenStore,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    rooms: MutableState<List<Room>?>,
    snackbarHostState: SnackbarHostState,
    context: Context,
): Boolean = loadMutex.withLock {
    // A missing auth token is sent as an empty string.
    when (val result = api.getRooms(store.serverDomain, store.authToken.orEmpty())) {
        is ApiResult.Ok -> {
            // Null before the first successful load, which suppresses the new-conversation
            // snackbar on that load.
            val previousIds = rooms.value?.map { it.id }?.toSet()
            rooms.value = result.data
            // For example, previous ids {a, b} and new ids {a, b, c} show the snackbar, while {a}
            // alone does not, because removals are ignored.
            if (previousIds != null && result.data.any { it.id !in previousIds }) {
                // Launched in the outer scope so the mutex is not held while the snackbar stays
                // visible.
                scope.launch {
                    snackbarHostState.showSnackbar(context.getString(R.string.room_list_new_conversation))
                }
            }
            // Signals the caller to continue polling and to refresh previews.
            true
        }
        is ApiResult.Unauthorized -> {
            // The callback runs while the mutex is still held.
            onSessionExpired()
            false
        }
        is ApiResult.NetworkError -> true
    }
}

/**
 * Draws one conversation: avatar with presence, resolved title, last-message preview with an
 * optional sender prefix, and the room's update time.
 */
@Composable
internal fun RoomRow(
    room: Room,
    store: TokenStore,
    resolver: DisplayNameResolver,
    presence: PresenceState?,
    message: XmppRealtimeClient.IncomingMessage?,
    onClick: () -> Unit,
) {
    val meUserId = store.userId
    val context = LocalContext.current
    val typeLabel = roomTypeLabel(room.type)
    // Shows the type label until the resolver returns the real title; reset when the row is reused
    // for another room.
    var displayName by remember(room.id) { mutableStateOf(typeLabel) }
    LaunchedEffect(room.id, meUserId) {
        displayName = resolver.resolveRoomTitle(room, meUserId)
    }
    val isGroup = room.type == "group"
    // Reset whenever the preview's sender changes, so a previous sender's name never prefixes a
    // newer message.
    var lastMessageSender by remember(room.id, message?.senderJid) {
        mutableStateOf<String?>(null)
    }
    LaunchedEffect(message?.senderJid) {
        // Takes the part of the sender JID before "@". A null message, a missing JID or a blank
        // local part leaves the sender null.
        val senderLocal = message?.senderJid?.substringBefore("@")?.takeIf { it.isNotBlank() }
        lastMessageSender = senderLocal?.let { local ->
            if (local == meUserId) {
                context.getString(R.string.room_list_you)
            } else {
                resolver.resolveUserName(local)
            }
        }
    }
    // Only groups get a picture, seeded from RoomPictureLoader's cache so a cached image shows on
    // the first frame.
    var picture by remember(room.id, store.serverDomain, meUserId) {
        mutableStateOf(
            if (isGroup) RoomPictureLoader.cached(store.serverDomain, meUserId, room.id) else null,
        )
    }
    // Loads on the IO dispatcher only when the cache had nothing; direct rooms never load one.
    LaunchedEffect(room.id, store.serverDomain, meUserId) {
        if (isGroup && picture == null) {
            val token = store.authToken.orEmpty()
            picture = withContext(Dispatchers.IO) {
                loadRoomPicture(store, token, meUserId, room)
            }
        }
    }

    // The whole row, including the divider, is one click target.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // Fixed 78 dp height keeps rows uniform whether or not a preview line is present.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(78.dp)
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar takes its label from the resolved title and updates once the title
            // arrives.
            ChatAvatar(
                label = displayName,
                size = 52.dp,
                bitmap = picture,
                presenceState = presence,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts the space left after the avatar and timestamp, so long
            // previews end with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
                // The preview shows the attachment label for file messages. Groups prefix it with
                // the sender once resolved, and rooms with no message show the type label.
                Text(
                    text = message?.previewText(
                        attachmentLabel = { attachment ->
                            context.getString(R.string.attachment_preview, attachment.name)
                        },
                    )
                        ?.let { preview ->
                            if (isGroup && lastMessageSender != null) "$lastMessageSender: $preview" else preview
                        }
                        ?: typeLabel,
                    color = TextMuted,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Shows the room's update time rather than the preview message's timestamp.
            Text(
                text = formatUpdatedAt(room.updatedAt),
                color = TextMuted,
                fontSize = 12.sp,
            )
        }
        // The 82 dp inset is 18 dp row padding plus the 52 dp avatar plus the 12 dp spacer, so the
        // divider starts under the text column.
        HorizontalDivider(modifier = Modifier.padding(start = 82.dp), color = DividerColor)
    }
}

package com.galrinia.chat.net

/**
 * Resolves human-readable names for users and rooms, using the local cache first
 * and falling back to localized labels.
 */
class DisplayNameResolver(
    private val api: ChatsApi,
    private val cache: DisplayNameCache,
    private val serverDomain: String,
    private val authToken: String,
    private val labels: FallbackLabels,
) {
    suspend fun resolveUserName(userId: String): String =
        resolveUserNameOrNull(userId) ?: labels.user(userId)

    suspend fun resolveUserNameOrNull(userId: String): String? =
        resolveUser(userId)?.name

    /**
     * Returns the cached entry, or fetches the user from the server and caches it;
     * null when the lookup fails.
     */
    suspend fun resolveUser(userId: String): DisplayNameCache.Entry? {
        // Only an unexpired cache entry skips the network. An expired one falls through to a
        // refetch.
        cache.get(userId)?.let { return it }

        // Any non-Ok result returns null and caches nothing, so the next call tries the server
        // again.
        return when (val result = api.getUser(serverDomain, authToken, userId)) {
            is ApiResult.Ok -> {
                cache.put(userId, result.data.name, result.data.email)
                DisplayNameCache.Entry(result.data.name, result.data.email)
            }
            else -> null
        }
    }

    /** Localized placeholder label for a user whose name is unknown. */
    fun fallbackUserLabel(userId: String): String = labels.user(userId)

    suspend fun resolveRoomTitle(room: Room, myUserId: String?): String {
        if (room.type != "group") {
            // With no other non-blank member, the room name and then the type label are used.
            val otherId = room.members.firstOrNull { it.isNotBlank() && it != myUserId }
            if (otherId != null) {
                return resolveUserName(otherId)
            }
        }
        room.name?.takeIf { it.isNotBlank() }?.let { return it }
        return labels.roomType(room.type)
    }

    fun avatarSeed(room: Room, myUserId: String?): String {
        if (room.type != "group") {
            val otherId = room.members.firstOrNull { it.isNotBlank() && it != myUserId }
            // With a null myUserId any non-blank member qualifies, including the current user.
            return otherId ?: room.id
        }
        return room.id
    }
}

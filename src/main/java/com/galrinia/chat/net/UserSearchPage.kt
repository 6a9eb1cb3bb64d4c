package com.galrinia.chat.net

/** One page of user search results. */
data class UserSearchPage(
    val users: List<DirectoryUser>,
    val more: Boolean,
    val nextOffset: Int,
)

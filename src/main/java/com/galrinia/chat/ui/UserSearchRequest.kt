/*
 * Bundles one query with shared search state so a single suspend call can fetch a page through
 * searchPage. The results, more, failure and searchedQuery states are handed to searchPage to
 * update. This class only controls the searching flag.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.UserDirectoryApi

// Loads the next page of directory results while flagging the search as running.
internal class UserSearchRequest(
    val text: String,
    val searching: MutableState<Boolean>,
    val nextOffset: MutableIntState,
    val directory: UserDirectoryApi,
    val server: String,
    val token: String,
    val myUserId: String?,
    val onSessionExpired: () -> Unit,
    val results: MutableState<List<DirectoryUser>>,
    val more: MutableState<Boolean>,
    val searchFailed: MutableState<Boolean>,
    val searchedQuery: MutableState<String?>,
) {
    suspend fun run() {
        searching.value = true
        try {
            // nextOffset is passed twice: as the state object, and as its current value read once
            // when the call starts. That value is the page start for this request.
            searchPage(
                directory,
                server,
                token,
                myUserId,
                onSessionExpired,
                results,
                more,
                nextOffset,
                searchFailed,
                searchedQuery,
                text,
                nextOffset.intValue
            )
        } finally {
            // Resetting the flag in finally clears it even if searchPage throws or the coroutine
            // is cancelled.
            searching.value = false
        }
    }
}

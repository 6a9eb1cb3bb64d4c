/*
 * Draws the footer row of a paged user search. While the shared searching flag is true, it shows a
 * small spinner. Otherwise it shows a text button that passes the caller's hoisted search state
 * and the API credentials to loadMore. The row keeps no state of its own. Every value it reads, or
 * that loadMore may change, lives in the caller's MutableState holders, so the list and this
 * footer stay in step through recomposition.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.UserDirectoryApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text

/**
 * Sonraki sayfayı yükleme satırı. Arama sürerken buton yerine
 * ilerleme göstergesi gösterilir.
 */
@Composable
internal fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    api: UserDirectoryApi,
    server: String,
    token: String,
    myUserId: String?,
    onSessionExpired: () -> Unit,
    searching: MutableState<Boolean>,
    searchedQuery: MutableState<String?>,
    loadMoreJob: MutableState<Job?>,
    nextOffset: MutableIntState,
    results: MutableState<List<DirectoryUser>>,
    more: MutableState<Boolean>,
    searchFailed: MutableState<Boolean>,
) {
    // Full width and centering keep the spinner and the button in the same spot, so the row does
    // not jump when they swap.
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        // Reading searching.value here makes the row recompose when the flag flips. While it is
        // true, no button is shown, so this row cannot start a second load.
        if (searching.value) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = BrandPurple)
        } else {
            // The click passes the holders themselves, not their current values, so loadMore works
            // on the live shared state.
            TextButton(onClick = {
                loadMore(
                    scope, searchedQuery, searching, loadMoreJob, nextOffset, api,
                    server, token, myUserId, onSessionExpired, results, more,
                    searchFailed,
                )
            }) {
                loadMoreLabel()
            }
        }
    }
}

@Composable
internal fun loadMoreLabel() {
    // The label comes from a string resource, so it follows the device locale.
    Text(stringResource(R.string.new_conversation_load_more))
}

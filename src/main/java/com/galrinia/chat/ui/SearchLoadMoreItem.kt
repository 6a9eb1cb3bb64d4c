/*
 * Shows a full-width button that fetches the next page of results for the last searched query. On
 * click it launches searchMembersJob in the given coroutine scope and passes the shared states,
 * such as the offset, results, the more flag and the failure flag. It keeps the returned Job in
 * loadMoreJob, so later clicks can tell a load is still running. The button is disabled while
 * searching is true.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.UserDirectoryApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource

// Lazy list item with the button that loads more results for the last searched query.
internal class SearchLoadMoreItem(
    private val scope: CoroutineScope,
    private val directory: UserDirectoryApi,
    private val server: String,
    private val token: String,
    private val myUserId: String?,
    private val onSessionExpired: () -> Unit,
    private val searching: MutableState<Boolean>,
    private val searchedQuery: MutableState<String?>,
    private val loadMoreJob: MutableState<Job?>,
    private val nextOffset: MutableIntState,
    private val results: MutableState<List<DirectoryUser>>,
    private val more: MutableState<Boolean>,
    private val searchFailed: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Two guards stop overlapping loads: the button is disabled while searching is true, and
        // onClick also returns early if the stored job is still active. Because the job is stored
        // in the same click handler, a second tap already sees it.
        TextButton(
            onClick = {
                val q = searchedQuery.value
                // Only one load-more job at a time
                if (q == null || loadMoreJob.value?.isActive == true) return@TextButton

                val job = scope.launch {
                    // q is captured at click time, so this page uses the query that was last
                    // searched even if searchedQuery changes while the job runs.
                    searchMembersJob(
                        q,
                        searching,
                        nextOffset,
                        directory,
                        server,
                        token,
                        myUserId,
                        onSessionExpired,
                        results,
                        more,
                        searchFailed,
                        searchedQuery
                    )
                }
                loadMoreJob.value = job
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !searching.value
        ) {
            // The label comes from a string resource, so it follows the app's localization.
            Text(text = stringResource(R.string.new_conversation_load_more))
        }
    }
}

/*
 * Marks one pending upload as sent and immediately starts reconciling it, packaged as a
 * no-argument callback. The state change is committed first, so reconcileUpload starts from a
 * conversation in which this upload is already Sent.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.media.PickedFile
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Mark the upload as sent with its server attachment id, then reconcile it right away.
internal class ReconcileUploadAction(
    private val upload: PendingUpload,
    private val convo: MutableState<ConversationState>,
    private val reconcileJobs: MutableMap<String, Job>,
    private val uploadSources: MutableMap<String, PickedFile>,
    private val scope: CoroutineScope,
    private val uploadHistoryRefresh: HistoryRefreshSlot,
    private val xmppClient: XmppRealtimeClient,
    private val roomJid: String,
    private val context: Context,
    private val store: TokenStore,
) : () -> Unit {
    override fun invoke() {
        // Sent carries the serverAttachmentId already stored on the upload entry. Only the entry
        // with this id is changed.
        commit(reconcileJobs, convo, uploadSources, convo.value.withUploads { list ->
            list.update(upload.id) { it.copy(state = UploadState.Sent(it.serverAttachmentId)) }
        })
        // Only the id is passed, so reconcileUpload works on the entry that was just committed.
        reconcileUpload(reconcileJobs, scope, convo, uploadHistoryRefresh, xmppClient, roomJid, context, store, uploadSources, upload.id, listOf(0L))
    }
}

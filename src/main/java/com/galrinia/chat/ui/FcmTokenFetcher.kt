/*
 * Wraps the Firebase Messaging token request as a suspend function of type (CoroutineScope) ->
 * String.
 */
package com.galrinia.chat.ui

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope

/** Blocks on the FCM registration token task and returns the token. */
internal class FcmTokenFetcher : suspend (CoroutineScope) -> String {
  /**
   * Tasks.await blocks the current thread and throws on task failure; scope is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
      Tasks.await(FirebaseMessaging.getInstance().getToken())
}

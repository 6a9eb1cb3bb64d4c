/*
 * Reports whether a lifecycle state is STARTED or RESUMED.
 */
package com.galrinia.chat.ui

import androidx.lifecycle.Lifecycle

suspend fun isAtLeastStarted(state: Lifecycle.State): Boolean {
    return state.isAtLeast(Lifecycle.State.STARTED)
}

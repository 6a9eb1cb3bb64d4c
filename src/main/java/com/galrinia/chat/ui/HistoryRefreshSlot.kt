package com.galrinia.chat.ui

import kotlinx.coroutines.Deferred

/** Holds the in-flight history refresh job, if any. */
internal class HistoryRefreshSlot {
    /**
     * Null when no refresh has been started.
     */
    var job: Deferred<Unit>? = null
}

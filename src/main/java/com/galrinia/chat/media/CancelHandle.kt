/*
 * Lets one thread cancel an OkHttp call that another thread may attach later. Attaching after
 * cancel cancels the call at once.
 */
package com.galrinia.chat.media

import okhttp3.Call

/** Cross-thread cancel handle: attach may race cancel. */
class CancelHandle {
    @Volatile private var call: Call? = null
    @Volatile var cancelled = false
        private set

    fun attach(c: Call) {
        call = c
        if (cancelled) c.cancel()
    }

    fun cancel() {
        cancelled = true
        call?.cancel()
    }
}

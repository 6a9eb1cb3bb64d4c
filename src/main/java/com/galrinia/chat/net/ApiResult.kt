package com.galrinia.chat.net

/** Outcome envelope for API calls. */
sealed class ApiResult<out T> {
    /**
     * The only case with data; the others are ApiResult<Nothing>, so they fit any T.
     */
    data class Ok<T>(val data: T) : ApiResult<T>()

    /** The request was not authorized. */
    data object Unauthorized : ApiResult<Nothing>()

    /** Anything that isn't a clean HTTP answer. */
    data class NetworkError(val message: String) : ApiResult<Nothing>()
}

/*
 * Outcome of a delete: success, or failure carrying a MediaError.
 */
package com.galrinia.chat.media

sealed class DeleteResult {

    data object Ok : DeleteResult()

    data class Failed(val error: MediaError) : DeleteResult()
}

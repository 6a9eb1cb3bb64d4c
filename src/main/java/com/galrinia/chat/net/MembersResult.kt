/*
 * Outcome of a member-list call: the members, unauthorized, forbidden, or an error code string.
 */
package com.galrinia.chat.net

sealed class MembersResult {
    data class Ok(val members: List<Member>) : MembersResult()
    data object Unauthorized : MembersResult()
    data object Forbidden : MembersResult()
    data class Error(val code: String) : MembersResult()
}

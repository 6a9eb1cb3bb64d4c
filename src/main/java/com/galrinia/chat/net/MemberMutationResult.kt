/*
 * Closed set of outcomes a when can match exhaustively: Ok, five named failures, or Error carrying
 * a code string.
 */
package com.galrinia.chat.net

sealed class MemberMutationResult {
    data object Ok : MemberMutationResult()
    data object Forbidden : MemberMutationResult()
    data object NotFound : MemberMutationResult()
    data object Conflict : MemberMutationResult()
    data object BadRequest : MemberMutationResult()
    data class Error(val code: String) : MemberMutationResult()
    data object Unauthorized : MemberMutationResult()
}

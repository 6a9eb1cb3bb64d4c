/*
 * Holds a user's id, name and optional email.
 */
package com.galrinia.chat.net

data class UserInfo(
    val userId: String,
    val name: String,
    val email: String?,
)

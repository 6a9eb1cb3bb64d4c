package com.galrinia.chat.net

/** A chat user from the directory: id, display name and an optional email. */
data class DirectoryUser(
    val userId: String,
    val displayName: String,
    val email: String?,
)

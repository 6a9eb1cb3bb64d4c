/*
 * A user id plus owner, external and temporary flags, default false.
 */
package com.galrinia.chat.net

data class Member(val userId: String, val owner: Boolean = false, val external: Boolean = false, val temporary: Boolean = false)

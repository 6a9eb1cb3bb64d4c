package com.galrinia.chat.net

/**
 * Built from members alone, memberDetails is derived as plain members; passing both lets the two
 * lists differ.
 */
data class Room(
    val id: String,
    val type: String,
    val updatedAt: String?,
    val name: String? = null,
    /** Participant user ids. */
    val members: List<String> = emptyList(),
    val description: String? = null,
    /**
     * Per-member roster with role flags. Defaults to plain members built from [members].
     */
    val memberDetails: List<Member> = members.map { Member(it) },
)

package com.galrinia.chat.push

/** Initials and seed for a generated avatar. */
data class AvatarSpec(val initials: String?, val seed: String)

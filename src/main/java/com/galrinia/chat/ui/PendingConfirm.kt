package com.galrinia.chat.ui

import com.galrinia.chat.net.Member

/**
 * Equality compares kind, member and label together.
 */
data class PendingConfirm(
    val kind: ConfirmKind,
    val member: Member,
    val label: String,
)

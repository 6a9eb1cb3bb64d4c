package com.galrinia.chat.ui

import com.galrinia.chat.net.Member

/**
 * File-private. Equality compares kind, member and label together.
 */
private data class PendingConfirm(
    val kind: ConfirmKind,
    val member: Member,
    val label: String,
)

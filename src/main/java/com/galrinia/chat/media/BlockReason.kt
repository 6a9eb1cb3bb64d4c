/*
 * Reasons an attachment may be blocked; AttachmentMeta derives one through FilePolicy.
 */
package com.galrinia.chat.media

enum class BlockReason { DANGEROUS_TYPE, SENSITIVE_KEY, CONTENT_MISMATCH, TOO_LARGE, EMPTY }

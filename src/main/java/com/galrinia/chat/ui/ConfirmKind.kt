/*
 * Enum with exactly two constants, REMOVE and DEMOTE, and no other values.
 */
package com.galrinia.chat.ui

enum class ConfirmKind { REMOVE, DEMOTE }

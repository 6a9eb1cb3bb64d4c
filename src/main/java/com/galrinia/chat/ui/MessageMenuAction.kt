/*
 * Enumerates the five actions a message menu can offer.
 */
package com.galrinia.chat.ui

enum class MessageMenuAction { REPLY, EDIT, DELETE, REACT, FORWARD }

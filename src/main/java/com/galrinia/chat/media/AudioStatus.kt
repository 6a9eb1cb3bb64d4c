/*
 * Lifecycle statuses of one audio attachment, as set by AudioPlaybackController.
 */
package com.galrinia.chat.media

enum class AudioStatus { IDLE, LOADING, PLAYING, PAUSED, ERROR }

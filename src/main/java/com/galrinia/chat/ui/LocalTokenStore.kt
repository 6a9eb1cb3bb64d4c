package com.galrinia.chat.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.galrinia.chat.auth.TokenStore

/** The signed-in session's store; MainActivity provides it to every screen. */
val LocalTokenStore = staticCompositionLocalOf<TokenStore> { error("LocalTokenStore is not provided") }

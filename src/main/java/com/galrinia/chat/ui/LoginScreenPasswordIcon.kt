/*
 * Draws the password field's visibility toggle icon, picking the drawable and its accessibility
 * label from one shared visibility state so the two always flip together.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.galrinia.chat.R

/**
 * Reads passwordVisible.value during composition, so a change to it recomposes the icon; a visible
 * password shows the hide icon and label.
 */
@Composable
fun LoginScreenPasswordIcon(passwordVisible: MutableState<Boolean>)=Icon(imageVector=ImageVector.vectorResource(id=(if (passwordVisible.value) R.drawable.ic_visibility_off else R.drawable.ic_visibility)), contentDescription=stringResource(id=(if (passwordVisible.value) R.string.login_password_hide else R.string.login_password_show)), tint=TextSecondary)

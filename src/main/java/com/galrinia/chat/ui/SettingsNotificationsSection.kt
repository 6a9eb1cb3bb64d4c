/*
 * Shows a settings row that opens a dialog for choosing the message notification sound, with a
 * play/stop preview button on each sound that has audio. The chosen sound is read from and written
 * to the token store's notifySoundKey. It is also mirrored in remembered state so the radio
 * buttons update at once. One remembered SoundPreviewPlayer serves every row: every path that
 * closes the dialog or picks a sound stops it and clears previewing, and a DisposableEffect stops
 * it when the section leaves composition. A last button closes the dialog and opens the system
 * settings page for the selected sound's notification channel.
 */
package com.galrinia.chat.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galrinia.chat.R
import com.galrinia.chat.push.NotificationSound
import com.galrinia.chat.push.SoundPreviewPlayer

@Composable
private fun ColumnScope.NotificationsSection() {
    val context = LocalContext.current
    val store = LocalTokenStore.current
    val previewPlayer = remember { SoundPreviewPlayer(context.applicationContext) }
    var previewing by remember { mutableStateOf<NotificationSound?>(null) }
    // Falls back to NotificationSound.DEFAULT when the stored key matches no entry, including when
    // the key is null.
    var selectedSound by remember {
        mutableStateOf(
            NotificationSound.entries.firstOrNull { it.key == store.notifySoundKey } ?: NotificationSound.DEFAULT
        )
    }
    var showMessageChoices by remember { mutableStateOf(false) }

    // Starts a preview of the given sound, or stops it if that sound is already playing.
    fun togglePreview(sound: NotificationSound) {
        if (previewing == sound) {
            previewPlayer.stop()
            previewing = null
        } else {
            // For a different sound, previewing moves to it and play is called without an explicit
            // stop here, so the row that was playing loses its stop icon at once.
            previewing = sound
            previewPlayer.play(sound)
        }
    }

    // Keyed on the remembered player, so it is set up once for that player; onDispose stops any
    // preview still sounding when the section leaves composition.
    DisposableEffect(previewPlayer) {
        onDispose { previewPlayer.stop() }
    }

    SettingRow(
        icon = Icons.Outlined.NotificationsActive,
        title = stringResource(R.string.settings_sound_title),
        subtitle = stringResource(R.string.settings_sound_subtitle),
        onClick = { showMessageChoices = true },
    )

    if (showMessageChoices) {
        AlertDialog(
            onDismissRequest = {
                showMessageChoices = false
                previewing = null
                previewPlayer.stop()
            },
            confirmButton = {
                TextButton(onClick = {
                    showMessageChoices = false
                    previewing = null
                    previewPlayer.stop()
                }) { Text(stringResource(R.string.dismiss)) }
            },
            title = { Text(stringResource(R.string.settings_sound_choose_title)) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 410.dp).verticalScroll(rememberScrollState()),
                ) {
                    for (sound in NotificationSound.entries) {
                        // A sound with a toneNumber gets the numbered tone string; a null
                        // toneNumber gets the silent label instead.
                        val label = sound.toneNumber?.let {
                            stringResource(R.string.settings_sound_tone, it)
                        } ?: stringResource(R.string.settings_sound_silent)
                        val isDefault = sound == NotificationSound.DEFAULT
                        // showPreview is false for sounds with no raw resource, so those rows get
                        // no play button because there is nothing to play.
                        SoundRow(
                            label = label,
                            isDefault = isDefault,
                            selected = sound == selectedSound,
                            showPreview = sound.rawRes != null,
                            previewing = previewing == sound,
                            onClick = remember(sound, store, previewPlayer) {
                                {
                                    // The pick is stored immediately and the dialog closes in the
                                    // same tap; there is no separate confirm step.
                                    selectedSound = sound
                                    store.notifySoundKey = sound.key
                                    previewPlayer.stop()
                                    previewing = null
                                    showMessageChoices = false
                                }
                            },
                            onPreview = remember(previewPlayer, sound) { { togglePreview(sound) } },
                        )
                    }
                    // selectedSound is a delegated state read when the button is tapped, not when
                    // the lambda was remembered, so the channel opened is always the current pick.
                    TextButton(onClick = remember(previewPlayer, context) {
                        {
                            showMessageChoices = false
                            previewPlayer.stop()
                            previewing = null
                            // If starting the settings activity throws, for example when nothing
                            // handles the intent, the exception is caught and ignored; the dialog
                            // is already closed by then.
                            try {
                                context.startActivity(
                                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                        .putExtra(Settings.EXTRA_CHANNEL_ID, selectedSound.channelId),
                                )
                            } catch (_: Exception) {
                            }
                        }
                    }) { Text(stringResource(R.string.settings_device_sound_settings)) }
                }
            },
        )
    }
}

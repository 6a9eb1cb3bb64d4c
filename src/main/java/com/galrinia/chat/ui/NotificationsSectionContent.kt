/*
 * Shows a height-capped, scrollable list with one row per CallRingtone entry, followed by a button
 * that opens the device sound settings. The MutableState fields are shared with the caller:
 * selectedCallSound holds the choice, callPreview and callPlayer hold the previewing ringtone and
 * its MediaPlayer, and showCallChoices is set false by a selection or by the button. All three
 * actions call stopCallPreview, and a selection also saves the ringtone key in the TokenStore.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.CallRingtone

private class NotificationsSectionContent(
    private val context: Context,
    private val store: TokenStore,
    private val selectedCallSound: MutableState<CallRingtone>,
    private val callPreview: MutableState<CallRingtone?>,
    private val callPlayer: MutableState<MediaPlayer?>,
    private val showCallChoices: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Caps the list at 410dp, and rows beyond that height scroll.
        Column(
            modifier = Modifier
                .heightIn(max = 410.dp)
                .verticalScroll(rememberScrollState()),
        ) {
        CallRingtone.entries.forEach { ringtone ->
            val label = when (ringtone) {
                // SYSTEM and SILENT get fixed labels, and any other entry is formatted with its
                // ordinal, so an entry at ordinal 3 passes 3 into the tone string.
                CallRingtone.SYSTEM -> stringResource(R.string.settings_call_system)
                CallRingtone.SILENT -> stringResource(R.string.settings_sound_silent)
                else -> stringResource(R.string.settings_sound_tone, ringtone.ordinal)
            }
            // SILENT gets no preview control, and a row shows as previewing only when callPreview
            // holds its ringtone.
            SoundRow(
                label = label,
                isDefault = ringtone == CallRingtone.SYSTEM,
                selected = ringtone == selectedCallSound.value,
                showPreview = ringtone != CallRingtone.SILENT,
                previewing = callPreview.value == ringtone,
                onClick = remember(ringtone, store) {
                    {
                        selectedCallSound.value = ringtone
                        store.callRingtoneKey = ringtone.key
                        // Stops any running preview before the choices are hidden.
                        stopCallPreview(callPlayer, callPreview)
                        showCallChoices.value = false
                    }
                },
                onPreview = remember(ringtone, context) {
                    {
                        // Tapping preview on the ringtone already previewing acts as a toggle and
                        // only stops it.
                        if (callPreview.value == ringtone) {
                            stopCallPreview(callPlayer, callPreview)
                        } else {
                            stopCallPreview(callPlayer, callPreview)
                            // createPlayer may return null, and in that case neither state is set
                            // here and nothing starts.
                            CallRingtone.createPlayer(context, ringtone)?.also { player ->
                                player.isLooping = true
                                // The player and ringtone are stored before start, so
                                // stopCallPreview can later reach this looping player.
                                callPlayer.value = player
                                callPreview.value = ringtone
                                player.start()
                            }
                        }
                    }
                },
            )
        }
        TextButton(
            onClick = remember(context) {
                {
                    showCallChoices.value = false
                    stopCallPreview(callPlayer, callPreview)
                    // Any exception from launching the settings activity is ignored, and by then
                    // the choices are already hidden and the preview stopped.
                    try {
                        context.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
                    } catch (_: Exception) {
                    }
                }
            },
            content = { Text(stringResource(R.string.settings_device_sound_settings)) },
        )
        }
    }
}

/*
 * Builds the settings screen: a purple app bar, an account card, language, notification and
 * support sections, a logout button and a version footer. Account text comes from the caller's
 * names, with fallbacks to the TokenStore. The language choice is read from and written to
 * AppCompatDelegate's per-app locale list instead of being kept in Compose state. The notification
 * section mirrors the TokenStore sound, ringtone and lock-screen preferences in remembered state,
 * writes every change straight back, and offers two picker dialogs with previews. Message previews
 * use a SoundPreviewPlayer, while ringtone previews use a MediaPlayer the section creates and
 * releases itself.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.LocaleManagerCompat
import androidx.core.os.LocaleListCompat
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.CallRingtone
import com.galrinia.chat.push.NotificationSound
import com.galrinia.chat.push.SoundPreviewPlayer
import java.util.Locale
import com.galrinia.chat.BuildConfig

// Settings: shows who is signed in, a language picker, notification sounds,
// support and logout. The "system" language option clears the per-app
// override so the app follows the phone's locale again.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    store: TokenStore,
    displayName: String?,
    secondaryLine: String?,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    // A blank login name counts as missing, so it never appears as the name or feeds the secondary
    // line.
    val context = LocalContext.current
    val username = store.loginName?.takeIf { it.isNotBlank() }
    // The name falls back from displayName to the login name to an empty string, skipping blank
    // values at each step.
    val shownName = displayName?.takeIf { it.isNotBlank() }
        ?: username
        ?: ""
    // Secondary line: the caller's line if not blank, else the login name only when it contains
    // '@', else the server domain. For example, login "user1" with no secondaryLine shows the
    // server domain, while "user1@host" shows itself.
    val secondary = secondaryLine?.takeIf { it.isNotBlank() }
        ?: username?.takeIf { it.contains('@') }
        ?: store.serverDomain

    // The Scaffold's padding is applied before verticalScroll, so the scrolling column starts
    // below the app bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SettingsAppBarTitle() },
                navigationIcon = { SettingsScreenBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SettingsBrandPurple,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsScreenBg)
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // Account summary card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Takes the first character of the shown name and uppercases it with Locale.ROOT,
                // so the result does not change with the device language. An empty name gives "?".
                // For example, "user1" gives "U".
                val initial =
                    shownName.take(1).ifEmpty { "?" }.uppercase(Locale.ROOT)
                // The box is clipped to a circle before the background is drawn, so the 58 dp fill
                // comes out round.
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(SettingsAvatarBg),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initial,
                        color = SettingsAvatarText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(
                        shownName,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        color = SettingsTextPrimary
                    )
                    Text(
                        secondary,
                        fontSize = 13.sp,
                        color = SettingsTextMuted
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // --- Language ---
            SectionHeader(stringResource(R.string.settings_language_header))
            // The context is passed in so the language section can read the phone's system
            // locales.
            LanguageSection(context)

            Spacer(Modifier.height(20.dp))

            // --- Notification sound ---
            SectionHeader(stringResource(R.string.settings_notifications_header))
            // The store is handed down so the section can read and persist sound, ringtone and
            // lock-screen preferences.
            NotificationsSection(store)

            Spacer(Modifier.height(20.dp))

            // --- Support ---
            SectionHeader(stringResource(R.string.settings_support_header))
            SupportSection(onOpenDiagnostics)

            Spacer(Modifier.height(28.dp))

            // --- Logout ---
            HorizontalDivider(color = SettingsDivider)
            // onLogout runs directly on tap; this screen shows no confirmation step.
            TextButton(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                LogoutButtonLabel()
            }

            // The footer formats the build's VERSION_NAME into the settings_footer string.
            Text(
                stringResource(R.string.settings_footer, BuildConfig.VERSION_NAME),
                fontSize = 12.sp,
                color = SettingsTextMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            )
        }
    }
}

/**
 * Small bold muted caption placed above each white section block.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = SettingsTextMuted,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * The selection is recomputed from AppCompatDelegate on every composition rather than remembered,
 * so there is no local copy to keep in step with the stored override.
 */
@Composable
private fun LanguageSection(context: Context) {
    // Read the app's own language override (what AppCompatDelegate stored),
    // not the system locale — that's what actually affects rendering.
    val appLocales = AppCompatDelegate.getApplicationLocales()
    // An empty list means no per-app override. Otherwise only the first locale counts, and a null
    // first entry also gives a null tag.
    val currentTag: String? = if (appLocales.isEmpty) null else appLocales[0]?.toLanguageTag()
    // Matches by prefix, so region and script variants map to the base option: "en-GB" gives EN
    // and "zh-Hant-TW" gives ZH. A tag for any other language, such as "fr", leaves the System row
    // checked even though an override is set.
    val selected = when {
        currentTag == null -> LanguageOption.SYSTEM
        currentTag.startsWith("vi") -> LanguageOption.VI
        currentTag.startsWith("en") -> LanguageOption.EN
        currentTag.startsWith("zh") -> LanguageOption.ZH
        else -> LanguageOption.SYSTEM
    }
    // The phone's own preferred language right now, shown on the "System"
    // row so the user knows what it resolves to.
    val systemTag = LocaleManagerCompat.getSystemLocales(context)[0]?.language
    // Only vi and zh get their own name. Any other system language, or none at all, is shown with
    // the English name.
    val systemName = when (systemTag) {
        "vi" -> stringResource(R.string.settings_language_vi)
        "zh" -> stringResource(R.string.settings_language_zh)
        else -> stringResource(R.string.settings_language_en)
    }

    // A null tag becomes an empty locale list, which clears the override. Any other tag becomes
    // the list parsed by forLanguageTags. Nothing local is updated here; the check mark follows
    // from reading AppCompatDelegate again on the next composition.
    fun apply(option: LanguageOption) {
        val tag = option.tag
        val localeList = if (tag == null) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(tag)
        }
        AppCompatDelegate.setApplicationLocales(localeList)
    }

    // Four fixed rows separated by inset dividers. Only the System row has a subtitle, which names
    // the language it currently resolves to.
    Column(modifier = Modifier.background(Color.White)) {
        LanguageRow(
            label = stringResource(R.string.settings_language_system),
            subtitle = stringResource(R.string.settings_language_system_applying, systemName),
            selected = selected == LanguageOption.SYSTEM,
            onClick = { apply(LanguageOption.SYSTEM) }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = SettingsDivider
        )
        LanguageRow(
            label = stringResource(R.string.settings_language_vi),
            subtitle = null,
            selected = selected == LanguageOption.VI,
            onClick = { apply(LanguageOption.VI) }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = SettingsDivider
        )
        LanguageRow(
            label = stringResource(R.string.settings_language_en),
            subtitle = null,
            selected = selected == LanguageOption.EN,
            onClick = { apply(LanguageOption.EN) }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = SettingsDivider
        )
        LanguageRow(
            label = stringResource(R.string.settings_language_zh),
            subtitle = null,
            selected = selected == LanguageOption.ZH,
            onClick = { apply(LanguageOption.ZH) }
        )
    }
}

@Composable
private fun LanguageRow(
    label: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The whole row is clickable, and the weighted column takes the free width so the check mark
    // sits at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 15.sp, color = SettingsTextPrimary)
            if (subtitle != null) {
                Text(subtitle, fontSize = 12.sp, color = SettingsTextMuted)
            }
        }
        if (selected) {
            Text(
                "✓",
                fontSize = 18.sp,
                color = SettingsBrandPurple,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The first row opens the message-sound dialog, the second opens the call-ringtone dialog, and the
 * third is the lock-screen content switch. Each dialog's open flag is a remembered boolean.
 * Previews of the two kinds are tracked separately, so stopping one never touches the other.
 */
@Composable
private fun NotificationsSection(store: TokenStore) {
    val context = LocalContext.current
    // Local state mirrors TokenStore so the UI updates immediately on change;
    // every write goes straight to TokenStore.
    var notifySound by remember { mutableStateOf(NotificationSound.fromKey(store.notifySoundKey)) }
    // Incoming-call ringtone, independent from the message sound above.
    var callRingtone by remember { mutableStateOf(CallRingtone.fromKey(store.callRingtoneKey)) }
    // callPreviewPlayer owns the MediaPlayer of the current ringtone preview and callPreviewing
    // names its tone; both are null when nothing plays.
    var callPreviewing by remember { mutableStateOf<CallRingtone?>(null) }
    var callPreviewPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var showChoices by remember { mutableStateOf(false) }
    var showCallChoices by remember { mutableStateOf(false) }
    // Starts from the stored flag; the switch callback below updates this copy and the store
    // together.
    var contentOnLock by remember { mutableStateOf(store.notifyContentOnLock) }
    val previewer = remember { SoundPreviewPlayer(context.applicationContext) }
    var previewing by remember { mutableStateOf<NotificationSound?>(null) }
    // Releases the player and clears both fields. With nothing playing it only resets values that
    // are already null, so callers invoke it unconditionally before starting a new preview, on
    // completion and on close.
    fun stopCallPreview() {
        callPreviewPlayer?.release()
        callPreviewPlayer = null
        callPreviewing = null
    }
    // Keyed on Unit, so it is set up once for the section's lifetime; onDispose stops the message
    // preview and releases the ringtone player.
    DisposableEffect(Unit) {
        onDispose {
            previewer.stop()
            // Don't leak a playing preview (or the MediaPlayer) when the
            // screen leaves composition.
            stopCallPreview()
        }
    }

    fun togglePreview(sound: NotificationSound) {
        // Tapping the one that's already playing stops it; otherwise it
        // replaces whatever was playing.
        if (previewing == sound) {
            previewer.stop()
            previewing = null
        } else {
            // The callback clears previewing when playback ends on its own. previewing then takes
            // whatever the player reports as playing rather than assuming the request started.
            previewer.play(sound) { previewing = null }
            previewing = previewer.playing
        }
    }

    // Message-sound dialog: every tap persists at once and the dialog stays open. Done and dismiss
    // only close it and stop the preview.
    if (showChoices) {
        AlertDialog(
            onDismissRequest = {
                showChoices = false
                previewer.stop()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showChoices = false
                        previewer.stop()
                    }
                ) { DoneLabel() }
            },
            title = { ChooseSoundTitle() },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Silent sits at the top of the list, then the bundled tones.
                    SoundRow(
                        label = SoundChoices.SILENT_LABEL,
                        isDefault = false,
                        selected = notifySound == NotificationSound.SILENT,
                        showPreview = false,
                        previewing = false,
                        onClick = {
                            previewer.stop()
                            previewing = null
                            notifySound = NotificationSound.SILENT
                            store.notifySoundKey = NotificationSound.SILENT.key
                        },
                        onPreview = {}
                    )
                    // Separates the Silent row from the playable tones.
                    HorizontalDivider(color = SettingsDivider)
                    // Tapping a row selects it and then calls togglePreview. So tapping the row
                    // whose sound is already playing keeps it selected but stops the preview, and
                    // tapping another row switches both selection and preview.
                    for (sound in SoundChoices.BUILT_IN) {
                        SoundRow(
                            label = SoundChoices.labelFor(context, sound),
                            isDefault = sound == NotificationSound.DEFAULT,
                            selected = notifySound == sound,
                            showPreview = true,
                            previewing = previewing == sound,
                            onClick = {
                                // A pick applies immediately and previews while
                                // the list stays open.
                                notifySound = sound
                                store.notifySoundKey = sound.key
                                togglePreview(sound)
                            },
                            onPreview = { togglePreview(sound) }
                        )
                    }
                }
            }
        )
    }

    // Ringtone dialog: System and Silent have no preview button, while each tone row both selects
    // and previews; closing it releases any playing ringtone.
    if (showCallChoices) {
        AlertDialog(
            onDismissRequest = {
                showCallChoices = false
                stopCallPreview()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCallChoices = false
                        stopCallPreview()
                    }
                ) { ChoicesDoneLabel() }
            },
            title = { ChooseRingtoneTitle() },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // System is the only call entry marked as default. Choosing it persists the
                    // key but does not itself stop a ringtone preview.
                    SoundRow(
                        label = stringResource(R.string.settings_call_system),
                        isDefault = true,
                        selected = callRingtone == CallRingtone.SYSTEM,
                        showPreview = false,
                        previewing = false,
                        onClick = {
                            callRingtone = CallRingtone.SYSTEM
                            store.callRingtoneKey = CallRingtone.SYSTEM.key
                        },
                        onPreview = {}
                    )
                    // Separates the System row from the Silent row.
                    HorizontalDivider(color = SettingsDivider)
                    // Choosing Silent persists the key and stops any ringtone preview that is
                    // playing.
                    SoundRow(
                        label = CallRingtoneChoices.labelFor(context, CallRingtone.SILENT),
                        isDefault = false,
                        selected = callRingtone == CallRingtone.SILENT,
                        showPreview = false,
                        previewing = false,
                        onClick = {
                            callRingtone = CallRingtone.SILENT
                            store.callRingtoneKey = CallRingtone.SILENT.key
                            stopCallPreview()
                        },
                        onPreview = {}
                    )
                    HorizontalDivider(color = SettingsDivider)
                    // One row per entry of CallRingtone.toneValues, each labelled and resolved to
                    // audio through CallRingtoneChoices.
                    for (tone in CallRingtone.toneValues) {
                        // onClick and onPreview both persist the tone, release any earlier player,
                        // and create and start a new MediaPlayer for the tone's raw resource.
                        // MediaPlayer.create returns null when it cannot prepare the resource, and
                        // the ?. calls then skip the listener and start. The completion listener
                        // calls stopCallPreview, so the player is released once the tone finishes.
                        SoundRow(
                            label = CallRingtoneChoices.labelFor(context, tone),
                            isDefault = false,
                            selected = callRingtone == tone,
                            showPreview = true,
                            previewing = callPreviewing == tone,
                            onClick = {
                                // A pick applies immediately; the list stays
                                // open after a pick.
                                callRingtone = tone
                                store.callRingtoneKey = tone.key
                                stopCallPreview()
                                // Start the new preview and remember which tone
                                // is playing.
                                val player = MediaPlayer.create(context, CallRingtoneChoices.rawResFor(tone))
                                player?.setOnCompletionListener { stopCallPreview() }
                                player?.start()
                                callPreviewPlayer = player
                                callPreviewing = tone
                            },
                            onPreview = {
                                stopCallPreview()
                                callRingtone = tone
                                store.callRingtoneKey = tone.key
                                val player = MediaPlayer.create(context, CallRingtoneChoices.rawResFor(tone))
                                player?.setOnCompletionListener { stopCallPreview() }
                                player?.start()
                                callPreviewPlayer = player
                                callPreviewing = tone
                            }
                        )
                    }
                }
            }
        )
    }

    // A sound without a tone number is shown as silent.
    val soundLabel = notifySound.toneNumber?.let { stringResource(R.string.settings_sound_tone, it) }
        ?: stringResource(R.string.settings_sound_silent)
    // Copied into a val so the when below reads the state value once.
    val currentRingtone = callRingtone
    // Any tone other than System or Silent is numbered by its ordinal, its position in the
    // CallRingtone enum, so reordering the entries changes the number shown.
    val callRingtoneLabel = when (currentRingtone) {
        CallRingtone.SYSTEM -> stringResource(R.string.settings_call_system)
        CallRingtone.SILENT -> stringResource(R.string.settings_sound_silent)
        else -> stringResource(R.string.settings_sound_tone, currentRingtone.ordinal)
    }

    // White block with the two picker rows and the lock-screen switch, split by dividers inset 16
    // dp from the start.
    Column(modifier = Modifier.background(Color.White)) {
        // Each sound row opens a popup (AlertDialog) listing every choice.
        SoundPreferenceRow(
            title = stringResource(R.string.settings_notify_sound),
            value = soundLabel,
            onClick = { showChoices = true }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = SettingsDivider
        )
        // Incoming-call ringtone — same row + popup picker as the message
        // sound above, but a separate preference.
        SoundPreferenceRow(
            title = stringResource(R.string.settings_call_ringtone),
            value = callRingtoneLabel,
            onClick = { showCallChoices = true }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = SettingsDivider
        )
        // The switch redraws from the local copy immediately and persists the same value to
        // TokenStore in one callback.
        SwitchRow(
            label = stringResource(R.string.settings_notify_content_lock),
            checked = contentOnLock,
            onCheckedChange = {
                contentOnLock = it
                store.notifyContentOnLock = it
            }
        )
    }
}

@Composable
private fun SupportSection(onOpenDiagnostics: () -> Unit) {
    // Tap-through row that opens diagnostics.
    Column(modifier = Modifier.background(Color.White)) {
        // The whole row forwards clicks to onOpenDiagnostics; the trailing "›" glyph only hints at
        // navigation.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenDiagnostics)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.settings_diagnostics_title),
                    fontSize = 15.sp,
                    color = SettingsTextPrimary
                )
                Text(
                    stringResource(R.string.settings_diagnostics_subtitle),
                    fontSize = 12.sp,
                    color = SettingsTextMuted
                )
            }
            Text("›", fontSize = 18.sp, color = SettingsTextMuted, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A settings row that opens a sound picker popup: the preference title on
 * the left, the current value and a chevron signalling "tap for more" on
 * the right.
 */
@Composable
private fun SoundPreferenceRow(
    title: String,
    value: String,
    onClick: () -> Unit
) {
    // The title's weight takes the free width, pushing the current value and chevron to the row's
    // end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 15.sp, color = SettingsTextPrimary, modifier = Modifier.weight(1f))
        // Shows the already formatted label of the current choice, such as a tone number or
        // silent.
        Text(value, fontSize = 13.sp, color = SettingsTextMuted)
        Spacer(Modifier.width(6.dp))
        Text("›", fontSize = 20.sp, color = SettingsTextMuted)
    }
}

/**
 * Shared radio row used by both picker dialogs here and by SettingsNotificationsSection. The row
 * and the radio button both call onClick. A default caption appears under the label when isDefault
 * is true. When showPreview is true, an icon button calls onPreview and shows Stop while
 * previewing and Play otherwise, with a matching content description.
 */
@Composable
internal fun SoundRow(
    label: String,
    isDefault: Boolean,
    selected: Boolean,
    showPreview: Boolean,
    previewing: Boolean,
    onClick: () -> Unit,
    onPreview: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = SettingsBrandPurple)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 15.sp, color = SettingsTextPrimary)
            if (isDefault) {
                Text(
                    stringResource(R.string.settings_sound_default),
                    fontSize = 12.sp,
                    color = SettingsTextMuted
                )
            }
        }
        if (showPreview) {
            IconButton(onClick = onPreview) {
                Icon(
                    if (previewing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    contentDescription = stringResource(
                        if (previewing) R.string.settings_sound_stop else R.string.settings_sound_preview
                    ),
                    tint = SettingsBrandPurple
                )
            }
        }
    }
}

/**
 * The row itself is not clickable; only the Switch reports changes through onCheckedChange.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 15.sp, color = SettingsTextPrimary, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = SettingsBrandPurple)
        )
    }
}

/**
 * Colors are ARGB longs, and the leading FF makes each one fully opaque.
 */
private val SettingsBrandPurple = Color(0xFF803E98)
private val SettingsScreenBg = Color(0xFFF4F1F7)
private val SettingsTextPrimary = Color(0xFF1C1820)
private val SettingsTextMuted = Color(0xFF6B6472)
private val SettingsDivider = Color(0xFFF0ECF3)
private val SettingsAvatarBg = Color(0xFFE9D9F0)
private val SettingsAvatarText = Color(0xFF5F2C71)
/**
 * This one is internal instead of private, so other files in the module can read it.
 */
internal val SettingsErrorRed = Color(0xFFB3261E)

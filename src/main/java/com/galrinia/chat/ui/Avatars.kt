/*
 * Draws a circular avatar whose background color comes from AvatarPalette, keyed on the label, so
 * the same label always gets the same color. When a bitmap is given it covers the circle;
 * otherwise the label's initials appear in the palette's text color. PresenceDot draws an optional
 * presence dot over the bottom-end corner, with its fill and its localized spoken description both
 * chosen from the state.
 */
package com.galrinia.chat.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.push.initialsOf
import com.galrinia.chat.xmpp.PresenceState

/**
 * Fill for ONLINE only; OFFLINE and UNKNOWN both use PresenceGray.
 */
private val PresenceOnline = Color(0xFF2E9E4F)
private val PresenceGray = Color(0xFF9E9AA3)

/**
 * The domain avatar: a deterministic colored circle (initials over a stable
 * palette) that becomes the user's own photo when a [bitmap] is provided, with
 * a presence dot overlaid at the bottom-end when [presenceState] is non-null.
 */
@Composable
fun ChatAvatar(
    label: String,
    size: Dp,
    modifier: Modifier = Modifier,
    bitmap: Bitmap? = null,
    presenceState: PresenceState? = null,
) {
    // The dot is a sibling of the clipped circle rather than its child, so the circular clip does
    // not cut it at the corner.
    Box(modifier = modifier.size(size)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(AvatarPalette.colorFor(label))),
            contentAlignment = Alignment.Center,
        ) {
            // With a bitmap, the photo replaces the initials, and Crop fills the circle without
            // stretching.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                val initials = initialsOf(label) ?: "?"
                // Counts code points, not UTF-16 chars, so a single surrogate-pair initial still
                // counts as one glyph and gets the larger text.
                val glyphCount = initials.codePointCount(0, initials.length)
                // The Dp value is reused as sp: a 40 dp avatar gets 40/2.2 ≈ 18.2 sp for one glyph
                // and 40/2.8 ≈ 14.3 sp for two.
                Text(
                    text = initials,
                    color = Color(AvatarPalette.TEXT_COLOR),
                    fontSize = (size.value / if (glyphCount > 1) 2.8f else 2.2f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
        val state = presenceState
        if (state != null) {
            // At 48 dp the dot is 13.44 dp; at 32 dp, the computed 8.96 dp is raised to 10 dp.
            PresenceDot(
                state = state,
                modifier = Modifier.align(Alignment.BottomEnd),
                // Scales with the avatar size, but never below 10 dp.
                size = (size.value * 0.28f).coerceAtLeast(10f).dp,
            )
        }
    }
}

/**
 * Presence indicator: a green dot for ONLINE, a gray dot for
 * OFFLINE/UNKNOWN, each with a white ring.
 */
@Composable
fun PresenceDot(
    state: PresenceState,
    modifier: Modifier = Modifier,
    size: Dp = 12.dp,
) {
    // This when covers all three states, so a new PresenceState value will not compile until it is
    // added here, whereas the color below sends anything not ONLINE to gray.
    val description = when (state) {
        PresenceState.ONLINE -> stringResource(R.string.presence_online)
        PresenceState.OFFLINE -> stringResource(R.string.presence_offline)
        PresenceState.UNKNOWN -> stringResource(R.string.presence_unknown)
    }
    // The 2 dp white ring is drawn inside the dot's own size, so a 10 dp dot keeps only a 6 dp
    // colored center.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (state == PresenceState.ONLINE) PresenceOnline else PresenceGray)
            .border(2.dp, Color.White, CircleShape)
            .semantics {
                // Gives the dot, which has no text, a localized label for accessibility services.
                contentDescription = description
            },
    )
}

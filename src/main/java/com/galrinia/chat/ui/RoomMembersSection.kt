/*
 * Draws the members heading row of the room info list: a divider, then a bold count heading, a
 * spinner and an optional add button in one row. The spinner covers both the member load and any
 * running action. The add button only sets showAdd, so the caller must observe that state to open
 * the add flow.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R
import com.galrinia.chat.net.Member
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.Icons

@Composable
fun LazyItemScope.RoomMembersSection(
    canManage: Boolean,
    members: List<Member>,
    membersLoading: Boolean,
    busy: Boolean,
    showAdd: MutableState<Boolean>
) {
    HorizontalDivider(color = DividerColor)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The count is members.size, so it reads 0 until the first load fills the list. The weight
        // pushes the spinner and button to the end, and the heading semantic lets screen readers
        // jump to this row.
        Text(
            stringResource(R.string.room_info_members, members.size),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f).semantics { heading() }
        )
        // Either flag shows the same small spinner next to the count, so the two causes look
        // identical.
        if (membersLoading || busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = BrandPurple, strokeWidth = 2.dp)
        }
        if (canManage) {
            // Disabled while busy so a new add cannot start during a running operation.
            IconButton(onClick = { showAdd.value = true }, enabled = !busy) { AddMemberIcon() }
        }
    }
}

/**
 * Tinted BrandPurple and given its own label, because the surrounding IconButton has no content
 * description.
 */
@Composable
internal fun AddMemberIcon() {
    Icon(Icons.Filled.PersonAdd, contentDescription = stringResource(R.string.room_info_add_members), tint = BrandPurple)
}

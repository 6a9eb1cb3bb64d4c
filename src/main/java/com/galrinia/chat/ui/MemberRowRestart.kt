/*
 * Holds every argument of one member row, plus the changed and defaults bit fields, and exposes
 * them as a function of Composer and Int. Compose can call this back later. Each call forwards the
 * same stored values to restartMemberRow.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.Composer
import com.galrinia.chat.net.Member
import com.galrinia.chat.xmpp.PresenceState

// Re-runs the member row with its captured arguments when its scope recomposes.
class MemberRowRestart(
    private val name: String,
    private val subtitle: String,
    private val isAdmin: Boolean,
    private val member: Member,
    private val presence: PresenceState,
    private val isMuted: Boolean,
    private val canInvite: Boolean,
    private val canRemove: Boolean,
    private val isOnline: Boolean,
    private val onEdit: () -> Unit,
    private val onRemove: () -> Unit,
    private val onLeave: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and force value come from the caller at each call. They are not stored with the
     * other arguments.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The order must match restartMemberRow exactly. Several neighbouring arguments share a
        // type (Booleans, no-argument lambdas, Ints), so a swap would still compile.
        restartMemberRow(
            name,
            subtitle,
            isAdmin,
            member,
            presence,
            isMuted,
            canInvite,
            canRemove,
            isOnline,
            onEdit,
            onRemove,
            onLeave,
            changed,
            defaults,
            composer,
            force,
        )
    }
}

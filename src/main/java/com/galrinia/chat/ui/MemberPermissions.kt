package com.galrinia.chat.ui

import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.Member

// Who may do what in the member sheet, computed in the app from the member list.
object MemberPermissions {
    fun isOwner(myUserId: String?, members: List<Member>): Boolean {
        if (myUserId == null) return false
        // False when my id is absent from the list or my entry is not an owner.
        return members.any { it.userId == myUserId && it.owner }
    }

    // Only group rooms can be managed, and only by an owner.
    fun canManage(roomType: String, myUserId: String?, members: List<Member>): Boolean =
        roomType == "group" && isOwner(myUserId, members)

    // A manager cannot remove themselves.
    fun canRemove(roomType: String, myUserId: String?, members: List<Member>, target: Member): Boolean =
        canManage(roomType, myUserId, members) && target.userId != myUserId

    /**
     * The caller is an owner whenever canManage holds, so self can never be promoted.
     */
    fun canPromote(roomType: String, myUserId: String?, members: List<Member>, target: Member): Boolean =
        canManage(roomType, myUserId, members) && !target.owner

    // The last owner cannot be demoted.
    fun canDemote(roomType: String, myUserId: String?, members: List<Member>, target: Member): Boolean =
        canManage(roomType, myUserId, members) && target.owner && members.count { it.owner } > 1

    // Owners above members; order within each group is whatever the caller already had.
    fun displayOrder(members: List<Member>): List<Member> = members.sortedBy { if (it.owner) 0 else 1 }

    // Directory results minus self and anyone already inside.
    fun addable(results: List<DirectoryUser>, members: List<Member>, myUserId: String?): List<DirectoryUser> {
        // Member ids go in a set so each lookup is a hash check rather than a list scan.
        val inside = members.map { it.userId }.toHashSet()
        return results.filter { it.userId != myUserId && it.userId !in inside }
    }
}

/*
 * Drives the new-conversation screen as Alice: directory search, opening direct rooms and creating
 * groups. The last callback records the room the screen opens. Each step therefore clears opened
 * and waits for it to be set again. The tests cover paging through search results, reuse of an
 * existing direct room, and the rule that a group needs a name.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.R
import com.galrinia.chat.StandInEnv
import com.galrinia.chat.StandInEnv.click
import com.galrinia.chat.StandInEnv.idleUntil
import com.galrinia.chat.StandInEnv.texts
import com.galrinia.chat.StandInEnv.type
import com.galrinia.chat.net.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class NewConversationScreenTest {
    /**
     * Set by the open callback; null means nothing has opened since the last reset.
     */
    private var opened: Room? = null

    @Before
    fun setUp() = StandInEnv.setUp()

    private fun show() = StandInEnv.show {
        NewConversationScreen(StandInEnv.store(StandInEnv.signIn("alice@vendor.example")), {}, {}, { opened = it })
    }

    @Test
    fun searchPagesThroughTheDirectoryAndADirectRoomIsReused() {
        val activity = show()
        type("vendor")
        // Two accounts a page: the footer loads the rest.
        idleUntil("every other user", { texts() }) {
            texts().containsAll(listOf("Bob Keller", "Carol Nguyen", "Dave Okafor", "Erin Walsh"))
        }
        click("Bob Keller")
        idleUntil("the existing direct room") { opened != null }
        // Bob already shares DIRECT_ROOM with Alice, so that room is returned rather than a new
        // one.
        assertEquals(StandInEnv.DIRECT_ROOM, opened!!.id)

        opened = null
        click("Erin Walsh")
        idleUntil("a direct room with Erin") { opened != null }
        // The first click may create the room; the second must return the same one.
        val first = opened!!
        opened = null
        click("Erin Walsh")
        idleUntil("the same room again") { opened != null }
        assertEquals(first.id, opened!!.id)
        assertEquals("one_to_one", first.type)
    }

    @Test
    fun aGroupNeedsANameAndThenOpens() {
        val activity = show()
        click(activity.getString(R.string.new_conversation_group))
        idleUntil("the group form") { activity.getString(R.string.new_conversation_create_group) in texts() }
        // index picks the text field: 2 is the member search on the group form, and 0 is the group
        // name.
        type("vendor", index = 2)
        idleUntil("search results") { texts().containsAll(listOf("Carol Nguyen", "Dave Okafor")) }
        click("Carol Nguyen")
        click("Dave Okafor")
        click(activity.getString(R.string.new_conversation_create_group))
        idleUntil("the missing-name message") { activity.getString(R.string.new_conversation_name_required) in texts() }
        // Without a name the group is not created and nothing opens.
        assertNull(opened)

        val name = "Launch ${System.nanoTime()}"
        type(name, index = 0)
        click(activity.getString(R.string.new_conversation_create_group))
        idleUntil("the new group", { texts() }) { opened != null }
        assertEquals(name, opened!!.name)
        assertEquals("group", opened!!.type)
        // Two members were picked yet three are expected, so the creator counts as a member.
        assertEquals(3, opened!!.members.size)
    }
}

// Stand-in backend: the chats REST API under /services/chats.
package standin

object Chats {
    fun register() {
    }
}

// Stand-in backend: WebSocket upgrade for /services/messaging/ws-xmpp.
package standin

import java.io.InputStream
import java.io.OutputStream

object WebSocket {
    fun accept(request: Request, input: InputStream, output: OutputStream) {
        output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
        output.flush()
    }
}

// Stand-in backend: the WebSocket side of /services/messaging/ws-xmpp (RFC 6455 framing, subprotocol
// "xmpp"), handing each text message to an XMPP session.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64

class WebSocket(private val input: DataInputStream, private val output: OutputStream) {

    /** The next text message, or null once the peer closes. Pings are answered on the way. */
    fun read(): String? {
        val message = ByteArrayOutputStream()
        while (true) {
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            val opcode = b0 and 0x0F
            var length = (b1 and 0x7F).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong()
            else if (length == 127L) length = input.readLong()
            // Unmasked frames from the client are accepted here, while RFC 6455 has a server fail
            // the connection on them.
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (opcode) {
                0x8 -> {
                    send(0x8, ByteArray(0))
                    return null
                }
                0x9 -> send(0xA, payload)
                0xA -> Unit
                else -> {
                    message.write(payload)
                    if (b0 and 0x80 != 0) return message.toString(Charsets.UTF_8)
                }
            }
        }
    }

    fun send(text: String) = send(0x1, text.toByteArray(Charsets.UTF_8))

    @Synchronized
    private fun send(opcode: Int, payload: ByteArray) {
        output.write(0x80 or opcode)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65536 -> {
                output.write(126)
                output.write(payload.size shr 8)
                output.write(payload.size and 0xFF)
            }
            else -> {
                output.write(127)
                for (shift in 56 downTo 0 step 8) output.write((payload.size.toLong() shr shift).toInt() and 0xFF)
            }
        }
        output.write(payload)
        output.flush()
    }

    companion object {
        fun accept(request: Request, input: InputStream, output: OutputStream) {
            val key = request.header("sec-websocket-key")
            if (request.path != "/services/messaging/ws-xmpp" || key == null) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                output.flush()
                return
            }
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
            )
            // The reply always names the xmpp subprotocol, even when the client offered none,
            // while RFC 6455 lets a server echo only a subprotocol the client listed.
            output.write(
                ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\nSec-WebSocket-Protocol: xmpp\r\n\r\n").toByteArray(),
            )
            output.flush()
            XmppSession(WebSocket(DataInputStream(input), output)).run()
        }
    }
}

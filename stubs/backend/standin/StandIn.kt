// Stand-in for the chat backend (SOAP account API, chats REST API, push gateway, discovery
// registry, XMPP over WebSocket), for runs on this machine only. State lives in memory; users and
// seeded rooms come from stubs/backend/data.json. Not the real server.
package standin

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket

/** `mvn -q test-compile exec:java@standin` runs this until stopped. */
fun main() {
    StandIn.start()
    println("stand-in listening on 127.0.0.1:${StandIn.port}")
    Thread.currentThread().join()
}

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = body.toString(Charsets.UTF_8)
    fun header(name: String): String? = headers[name.lowercase()]
    fun cookie(name: String): String? = header("cookie")?.split(';')
        ?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
}

class Response(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    constructor(status: Int, text: String, type: String = "application/json") :
        this(status, text.toByteArray(Charsets.UTF_8), type)
}

typealias Handler = (Request, MatchResult) -> Response

object StandIn {
    val port: Int = System.getProperty("standin.port", "443").toInt()
    val state: State by lazy { State.load(File(System.getProperty("standin.data", "stubs/backend/data.json"))) }
    private val routes = mutableListOf<Triple<String, Regex, Handler>>()
    @Volatile private var server: SSLServerSocket? = null

    fun route(method: String, pattern: String, handler: Handler) {
        routes += Triple(method, Regex(pattern), handler)
    }

    /** Starts the server once in this JVM, unless another process already serves the port. */
    @Synchronized
    fun ensureRunning() {
        if (server != null) return
        val busy = try {
            Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500) }
            true
        } catch (_: Exception) {
            false
        }
        if (!busy) start()
    }

    @Synchronized
    fun start() {
        if (server != null) return
        Soap.register()
        Chats.register()
        Gateway.register()
        state.toString()
        val keys = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("standin.keystore.password", "changeit").toCharArray()
        File(System.getProperty("standin.keystore", "target/standin/server.p12")).inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val socket = tls.serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket
        server = socket
        Thread({
            while (true) {
                val client = socket.accept()
                Thread({ serve(client) }, "standin-conn").apply { isDaemon = true }.start()
            }
        }, "standin-accept").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) = socket.use {
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            while (true) {
                val request = readRequest(input) ?: return
                if (request.header("upgrade").equals("websocket", ignoreCase = true)) {
                    WebSocket.accept(request, input, output)
                    return
                }
                val response = dispatch(request)
                write(output, response)
                // Only Connection: close ends this loop, so an HTTP/1.0 request without keep-alive
                // leaves the connection open here, while HTTP/1.0 closes it after one response.
                if (request.header("connection").equals("close", ignoreCase = true)) return
            }
        } catch (_: Exception) {
            // The peer went away.
        }
    }

    fun dispatch(request: Request): Response {
        for ((method, regex, handler) in routes) {
            if (method != request.method) continue
            val match = regex.matchEntire(request.path) ?: continue
            return try {
                handler(request, match)
            } catch (e: Exception) {
                e.printStackTrace()
                Response(500, """{"error":"${e.javaClass.simpleName}"}""")
            }
        }
        return Response(404, """{"error":"not found"}""")
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) return line.toString(Charsets.ISO_8859_1).trimEnd('\r')
            line.write(b)
        }
    }

    private fun readRequest(input: InputStream): Request? {
        val start = readLine(input)?.takeIf { it.isNotBlank() } ?: return null
        val (method, target) = start.split(' ').let { it[0] to it[1] }
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            // A repeated header name keeps only its last value here, while HTTP/1.1 reads repeats
            // of a field as one comma-joined list.
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        val body = when {
            headers["transfer-encoding"].equals("chunked", ignoreCase = true) -> {
                val out = ByteArrayOutputStream()
                while (true) {
                    val size = readLine(input)!!.substringBefore(';').trim().toInt(16)
                    if (size == 0) {
                        while (readLine(input)?.isNotEmpty() == true) Unit
                        break
                    }
                    out.write(input.readNBytes(size))
                    readLine(input)
                }
                out.toByteArray()
            }
            else -> input.readNBytes(headers["content-length"]?.toInt() ?: 0)
        }
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return Request(method, URLDecoder.decode(path, "UTF-8"), query, headers, body)
    }

    private fun write(output: OutputStream, response: Response) {
        // The reason phrase is OK below 400 and Error from 400 up, whatever the code; HTTP/1.1
        // clients are meant to ignore it.
        val head = StringBuilder("HTTP/1.1 ${response.status} ${if (response.status < 400) "OK" else "Error"}\r\n")
        head.append("Content-Type: ${response.type}\r\nContent-Length: ${response.body.size}\r\n")
        response.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        head.append("\r\n")
        output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        output.write(response.body)
        output.flush()
    }
}

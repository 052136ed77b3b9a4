/*
 * Runs one LAN pairing session on the TV. start() opens a TCP server socket on a free port, picks
 * a four-digit code and launches two IO coroutines: one reads HTTP-style POSTs, the other answers
 * UDP discovery datagrams on a fixed port. Both check input against the same code and add to one
 * shared wrong-code counter. Each start() first calls stop(), so the previous sockets, jobs and
 * code are replaced.
 */
package com.cylevex.app.util

import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs on the TV/Box. Accepts credentials sent by the phone over a minimal HTTP request,
 * and answers UDP discovery requests so the phone can find the TV on the local network.
 * Five wrong codes, posted or asked for, end the session: a new start() makes a new code.
 */
class TvLanPairingServer(
    private val scope: CoroutineScope,
    private val onCredentialsReceived: (token: String, pass: String, expires: String) -> Unit,
) {
    /**
     * These are set by start() and cleared by stop(). udpSocket is only assigned later, from
     * inside udpJob.
     */
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var udpSocket: DatagramSocket? = null
    private var udpJob: Job? = null

    /**
     * Returns the pairing URI and the bare code. The port in both comes from the server socket the
     * OS assigned.
     */
    fun start(): Pair<String, String> {
        stop()
        val ss = ServerSocket(0)
        serverSocket = ss
        val port = ss.localPort
        val ip = QrPairingManager.getLocalIpAddress()
        // The range 1000..9999 always gives exactly four digits.
        val code = (1000..9999).random().toString()
        val uri = "clicksub://tv-login?host=$ip&port=$port&code=$code"
        val wrongCodes = AtomicInteger()
        // The counter is local to this start() call, so a new session begins at zero. Calling
        // stop() from here cancels both jobs, including the one that calls it.
        val onWrongCode = { if (wrongCodes.incrementAndGet() >= MAX_WRONG_CODES) stop() }

        acceptJob = scope.launch(Dispatchers.IO) {
            while (isActive && !ss.isClosed) {
                // accept() throws once stop() closes the socket, so the loop ends here.
                val client = runCatching { ss.accept() }.getOrNull() ?: break
                runCatching {
                    client.use { sock ->
                        val reader = BufferedReader(InputStreamReader(sock.getInputStream()))
                        var contentLength = 0
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (line.isEmpty()) break
                            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                                // A missing or non-numeric value leaves the length at 0, and then
                                // no body is read.
                                contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                            }
                        }
                        // The length is clamped to 0..16384 chars. For example, 50000 reads only
                        // 16384 and -3 reads nothing.
                        val buf = CharArray(contentLength.coerceIn(0, 16_384))
                        var read = 0
                        // A single read may return fewer chars than asked for, so reading loops
                        // until the buffer is full or the stream ends.
                        while (read < buf.size) {
                            val n = reader.read(buf, read, buf.size - read)
                            if (n <= 0) break
                            read += n
                        }
                        val body = String(buf, 0, read)
                        // A malformed or non-object body throws here. The outer runCatching
                        // swallows it, so no response is sent and no wrong code is counted.
                        val json = JsonParser.parseString(body).asJsonObject
                        val reqCode = json.get("code")?.asString ?: ""
                        val expires = json.get("expires")?.asString ?: ""
                        val token = json.get("token")?.asString ?: ""
                        val pass = json.get("pass")?.asString ?: ""
                        val writer = OutputStreamWriter(sock.getOutputStream())
                        // The code must match and at least one of token or pass must be non-blank.
                        // A matching code with both blank still gets a 403 and counts as wrong.
                        if (reqCode == code && (token.isNotBlank() || pass.isNotBlank())) {
                            writer.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 11\r\n\r\n{\"ok\":true}")
                            writer.flush()
                            onCredentialsReceived(token, pass, expires)
                        } else {
                            writer.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 12\r\n\r\n{\"ok\":false}")
                            writer.flush()
                            onWrongCode()
                        }
                    }
                }
            }
        }

        // UDP discovery: reply with this TV's address when the request carries the current code
        udpJob = scope.launch(Dispatchers.IO) {
            runCatching {
                // If binding this port fails, runCatching ends the job quietly, and only the TCP
                // path remains.
                val udp = DatagramSocket(45889).apply { broadcast = true }
                udpSocket = udp
                if (!isActive) udp.close() // stop() ran before the socket was stored
                val buf = ByteArray(256)
                while (isActive && !udp.isClosed) {
                    val pkt = DatagramPacket(buf, buf.size)
                    udp.receive(pkt)
                    val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8).trim()
                    // Any other datagram counts, for example the right prefix with code 1234 while
                    // the session code is 5678.
                    if (msg != "CLICKSUB_TV_PAIR:$code") { onWrongCode(); continue }
                    val reply = "CLICKSUB_TV_HERE:$ip:$port:$code"
                    val out = reply.toByteArray(Charsets.UTF_8)
                    udp.send(DatagramPacket(out, out.size, pkt.address, pkt.port))
                }
            }
        }

        return uri to code
    }

    /**
     * Closing the sockets is what unblocks accept() and receive(), because those blocking calls do
     * not react to job cancellation.
     */
    fun stop() {
        acceptJob?.cancel()
        acceptJob = null
        udpJob?.cancel()
        udpJob = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        runCatching { udpSocket?.close() }
        udpSocket = null
    }

    private companion object {
        const val MAX_WRONG_CODES = 5
    }
}

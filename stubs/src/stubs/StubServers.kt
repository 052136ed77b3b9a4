// Starts the local stand-ins for the servers that can't be had here: the catalog replacement
// (CatalogStub) on a plain-HTTP port of 127.0.0.1 and on https 127.0.0.1:443, and the account and
// billing stand-in (ShopStandIn) on https 127.0.0.1:443. The fixed hostnames reach 443 through
// stubs/hosts (-Djdk.net.hosts.file) and the certificate made by build/android.sh; requests are
// dispatched on the Host header. Also serves the generated files both stand-ins point at: a short
// WAV tone, PNG posters, SRT captions and the update package.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin

object StubServers {
    private var http: HttpServer? = null
    private var https: HttpsServer? = null

    /** http://127.0.0.1:<port>/ once started: the catalog base URL, also the base of the media files. */
    @Volatile var baseUrl: String = ""
        private set

    /** Starts both servers once; returns the catalog base URL for the app's catalog server setting. */
    @Synchronized fun start(): String {
        if (http != null) return baseUrl
        val dir = File(System.getProperty("stubs.dir", "stubs"))
        CatalogStub.load(File(dir, "catalog.json"))
        ShopStandIn.load(File(dir, "shop.json"))
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        plain.createContext("/") { ex -> serve(ex) }
        plain.executor = pool
        plain.start()
        baseUrl = "http://127.0.0.1:${plain.address.port}/"
        val secure = bind443()
        secure.httpsConfigurator = HttpsConfigurator(sslContext())
        secure.createContext("/") { ex -> serve(ex) }
        secure.executor = pool
        secure.start()
        http = plain
        https = secure
        return baseUrl
    }

    @Synchronized fun stop() {
        http?.stop(0); https?.stop(0)
        http = null; https = null
    }

    // 443 may still be held for a moment by a server stopped just before; wait for it a little.
    private fun bind443(): HttpsServer {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw IllegalStateException("127.0.0.1:443 is in use", e)
                Thread.sleep(500)
            }
        }
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("stubs.keystore", "target/stub-certs/server.jks")
        val ks = KeyStore.getInstance("JKS")
        FileInputStream(path).use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun serve(ex: HttpExchange) {
        try {
            val req = Req(ex)
            when {
                req.path.startsWith("/media/") || req.path.startsWith("/live/") -> req.sendRanged(StubFiles.wav, "audio/wav")
                req.path.startsWith("/img/") -> req.send(200, StubFiles.png(req.path), "image/png")
                req.path.startsWith("/captions/") -> req.send(200, StubFiles.srt(req.path), "application/x-subrip")
                req.path.startsWith("/files/") -> req.send(200, StubFiles.apk, "application/vnd.android.package-archive")
                req.host == "service.example" -> ShopStandIn.handle(req)
                req.host == "stream-relay.example" -> relay(req)
                req.host == "iptv-org.github.io" -> CatalogStub.handleChannelLists(req)
                else -> CatalogStub.handle(req)
            }
        } catch (t: Throwable) {
            runCatching { Req(ex).json(500, mapOf("code" to 500, "message" to (t.message ?: "stub error"), "data" to emptyMap<String, Any>())) }
        } finally {
            ex.close()
        }
    }

    // The live-channel relay: sends the player on to the original stream URL.
    private fun relay(req: Req) {
        val target = req.param("u")
        if (target.isBlank()) return req.json(400, mapOf("ok" to false, "message" to "missing u"))
        req.ex.responseHeaders.add("Location", target)
        req.send(302, ByteArray(0), "text/plain")
    }
}

/** One request: host without port, path with repeated slashes folded, query and JSON (or form) body. */
class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host: String = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    // "//x/y" arrives as a URI with authority "x": put it back into the path before folding.
    val path: String = ex.requestURI.let { u -> if (u.scheme == null && u.rawAuthority != null) "/${u.rawAuthority}${u.rawPath.orEmpty()}" else u.rawPath.orEmpty() }
        .replace(Regex("/+"), "/")
    val query: Map<String, String> = parseForm(ex.requestURI.rawQuery.orEmpty())
    val bodyText: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val body: JsonObject = runCatching { JsonParser.parseString(bodyText).asJsonObject }.getOrNull()
        ?: JsonObject().apply { parseForm(bodyText).forEach { (k, v) -> addProperty(k, v) } }

    fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()

    /** A body field (any primitive, as text) before a query parameter of the same name. */
    fun param(key: String): String {
        val el = body.get(key)
        if (el != null && el.isJsonPrimitive) return el.asString
        return query[key].orEmpty()
    }

    fun json(code: Int, value: Any, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        send(code, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")
    }

    fun send(code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (method == "HEAD") {
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Honours a single "Range: bytes=a-b" so the player can seek. */
    fun sendRanged(bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = Regex("bytes=(\\d*)-(\\d*)").find(header("Range"))
        if (m == null) return send(200, bytes, type)
        val start = m.groupValues[1].toIntOrNull() ?: 0
        val end = (m.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (start >= bytes.size || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return send(416, ByteArray(0), type)
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        send(206, bytes.copyOfRange(start, end + 1), type)
    }

    companion object {
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
        fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotBlank() }.associate {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
}

/** The files the stand-ins serve, made in code. */
object StubFiles {
    /** 30 s of a 440 Hz tone: 8 kHz, mono, 16-bit PCM WAV. */
    val wav: ByteArray by lazy {
        val rate = 8000
        val samples = rate * 30
        val buf = ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buf.putShort((sin(2 * PI * 440 * i / rate) * 6000).toInt().toShort())
        buf.array()
    }

    /** A small solid-colour PNG; the colour follows the file name, "-wide" gives a 16:9 picture. */
    fun png(path: String): ByteArray {
        val wide = path.contains("-wide")
        val w = if (wide) 320 else 120
        val h = 180
        val rgb = path.hashCode()
        val raw = ByteArrayOutputStream()
        repeat(h) { y ->
            raw.write(0)
            repeat(w) {
                val shade = 60 + 140 * y / h
                raw.write((rgb shr 16 and 0xff) * shade / 255); raw.write((rgb shr 8 and 0xff) * shade / 255); raw.write((rgb and 0xff) * shade / 255)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            val td = type.toByteArray() + data
            out.write(td)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArrayOutputStream()
        val tmp = ByteArray(8192)
        while (!deflater.finished()) z.write(tmp, 0, deflater.deflate(tmp))
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Captions for /captions/<subjectId>/<lang>.srt: three cues naming the title and language. */
    fun srt(path: String): ByteArray {
        val parts = path.removePrefix("/captions/").removeSuffix(".srt").split('/')
        val title = CatalogStub.subject(parts.getOrElse(0) { "" })?.title ?: "Stub"
        val lang = parts.getOrElse(1) { "en" }
        return (1..3).joinToString("\n") { i ->
            "$i\n00:00:${"%02d".format(i * 5)},000 --> 00:00:${"%02d".format(i * 5 + 3)},000\n$title [$lang] line $i\n"
        }.toByteArray()
    }

    /** The update package named by the shop config: a small zip, not an installable app. */
    val apk: ByteArray by lazy {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt"))
            zip.write("Update package served by the local stand-in.\n".toByteArray())
            zip.closeEntry()
        }
        bytes.toByteArray()
    }
}

// A plain local stand-in for the account and billing service that can't be had here
// (https://service.example/api.php?route=...). Sign-in, profile, devices, watch-list and progress
// work on in-memory records; plans, platforms and videos come from stubs/shop.json. It answers
// unpaid: every user is on the "free" plan, checkout only returns a payment page that takes no
// payment, and every access code is refused. No route makes anyone paid; only code among the tests
// may set a ShopUser's plan and expiry directly.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** One account. plan and expires (yyyy-MM-dd) are set by no route. */
class ShopUser(val id: String, var name: String, val email: String, var phone: String, var password: String) {
    @Volatile var plan: String = "free"
    @Volatile var expires: String = ""
    val list: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val progress = ConcurrentHashMap<String, Long>()
    val payments: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(mutableListOf())
}

class ShopSession(val token: String, val id: String, val user: ShopUser, val sid: String, val device: String, val client: String, @Volatile var lastUsed: String)

object ShopStandIn {
    val users = ConcurrentHashMap<String, ShopUser>()
    val sessions = ConcurrentHashMap<String, ShopSession>()
    /** The screen names presence calls reported, in order (read by the tests). */
    val presenceScreens: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val ids = AtomicInteger(100)
    private var data = JsonObject()
    private const val PAGE_SIZE = 4

    fun load(file: File) {
        data = JsonParser.parseString(file.readText()).asJsonObject
    }

    fun user(email: String): ShopUser? = users[email.trim().lowercase()]

    /** Forgets every account and session. */
    fun reset() {
        users.clear(); sessions.clear()
    }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun daysLeft(u: ShopUser): Long? = runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(u.expires)) }.getOrNull()

    private fun isPaid(u: ShopUser) = !u.plan.equals("free", true) && u.plan.isNotBlank() && (u.expires.isBlank() || (daysLeft(u) ?: -1) >= 0)

    private fun userJson(u: ShopUser) = mapOf(
        "id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone, "avatar" to "",
        "plan" to u.plan, "expires" to u.expires, "days_left" to (daysLeft(u)?.coerceAtLeast(0)?.toString() ?: if (isPaid(u)) "" else "0"), "status" to "active",
    )

    private fun access(u: ShopUser) = mapOf("plan" to u.plan, "expires" to u.expires, "days_left" to userJson(u)["days_left"])

    private fun ok(vararg pairs: Pair<String, Any?>) = mapOf("ok" to true) + pairs

    private fun fail(req: Req, code: Int, message: String) = req.json(code, mapOf("ok" to false, "message" to message))

    // ─── Dispatch ────────────────────────────────────────────────────────────

    fun handle(req: Req) {
        if (req.path.startsWith("/pay/")) {
            val html = "<html><body><h1>Payment page of the local stand-in</h1><p>No payment is taken here and no plan changes.</p></body></html>"
            return req.send(200, html.toByteArray(), "text/html; charset=utf-8")
        }
        if (req.path != "/api.php") return fail(req, 404, "Not found")
        val route = req.query["route"].orEmpty()
        val session = sessions[req.header("Authorization").removePrefix("Bearer ").trim()]?.also { it.lastUsed = now() }
        val post = req.method == "POST"
        when (route) {
            "config" -> req.json(200, config(session))
            "livetv" -> req.json(200, ok("channels" to emptyList<Any>()))
            "auth/register" -> register(req)
            "auth/login" -> login(req)
            "plans" -> req.json(200, ok("gateways" to data.getAsJsonArray("gateways"), "plans" to data.getAsJsonArray("plans")))
            "code/redeem" -> fail(req, 400, "Invalid or expired access code")
            "popups" -> req.json(200, ok("items" to listOf(mapOf(
                "id" to "welcome", "version" to "1", "title" to "Welcome",
                "message" to "Sign in to keep your list and progress on every device.", "url" to "", "button" to "OK",
            ))))
            "presence" -> {
                presenceScreens.add(req.param("screen"))
                req.json(200, ok())
            }
            "platforms" -> req.json(200, ok("items" to platforms().map { p ->
                mapOf("uid" to p.s("uid"), "name" to p.s("name"), "count" to p.arr("videos").size, "poster" to "img/pf-${p.s("uid")}.png", "description" to p.s("description"))
            }))
            "platform" -> feed(req)
            "video" -> video(req, session)
            else -> {
                if (session == null) return fail(req, 401, "Sign in required")
                val u = session.user
                when (route) {
                    "auth/logout" -> {
                        sessions.values.removeIf { it.user === u && (req.param("all") == "1" || it === session) }
                        req.json(200, ok("message" to "Signed out"))
                    }
                    "me" -> if (post) updateMe(req, u) else req.json(200, ok("user" to userJson(u), "access" to access(u)))
                    "devices" -> {
                        if (post && req.param("action") == "revoke") sessions.values.removeIf { it.user === u && it.id == req.param("id") }
                        if (post && req.param("action") == "others") sessions.values.removeIf { it.user === u && it !== session }
                        req.json(200, devices(session))
                    }
                    "checkout" -> checkout(req, u)
                    "payments" -> req.json(200, ok("items" to u.payments.toList()))
                    "list" -> {
                        val uid = req.param("uid")
                        val inList = if (uid in u.list) { u.list.remove(uid); false } else { u.list.add(uid); true }
                        req.json(200, ok("in_list" to inList))
                    }
                    "progress" -> {
                        u.progress[req.param("uid")] = req.param("position").toLongOrNull() ?: 0L
                        req.json(200, ok())
                    }
                    "downloads/track" -> req.json(200, ok("message" to "Download recorded"))
                    "play" -> if (!isPaid(u)) fail(req, 402, "Active subscription required") else play(req)
                    "mb/play" -> if (!isPaid(u)) fail(req, 402, "Active subscription required") else mbPlay(req)
                    else -> fail(req, 404, "Unknown route: $route")
                }
            }
        }
    }

    // ─── Account ─────────────────────────────────────────────────────────────

    private fun config(session: ShopSession?): Map<String, Any?> {
        val user = session?.user
        return ok(
            "site" to mapOf("name" to "ClickSub", "currency" to "BDT", "support" to "", "maintenance" to false, "notice" to ""),
            "android" to mapOf(
                "maintenance" to false, "min_version_code" to "1", "version_code" to "3", "version_name" to "2.1.0",
                "apk_url" to "https://service.example/files/clicksub-2.1.0.apk", "notes" to "Version 2.1.0 from the local stand-in.", "force_update" to false,
            ),
            "mobile_policy" to mapOf("maintenance" to false, "privacy_url" to "https://service.example/privacy", "terms_url" to "https://service.example/terms"),
            "controls" to mapOf("live_tv_enabled" to true, "platforms_enabled" to true, "movies_enabled" to true, "series_enabled" to true, "bangla_dub_enabled" to true, "mb_requires_sub" to false),
            "user" to user?.let { userJson(it) },
            "access" to user?.let { access(it) },
        )
    }

    private fun newSession(req: Req, u: ShopUser): ShopSession {
        val sid = req.param("sid").ifBlank { UUID.randomUUID().toString() }
        sessions.values.removeIf { it.user === u && it.sid == sid }
        val s = ShopSession(UUID.randomUUID().toString(), "d${ids.incrementAndGet()}", u, sid, req.param("device").ifBlank { "Device" }, req.param("client").ifBlank { "tv" }, now())
        sessions[s.token] = s
        return s
    }

    private fun authReply(req: Req, u: ShopUser, message: String) {
        val s = newSession(req, u)
        req.json(200, ok("token" to s.token, "user" to userJson(u), "access" to access(u), "message" to message))
    }

    private fun register(req: Req) {
        val email = req.param("email").trim().lowercase()
        if (email.isBlank() || req.param("password").isBlank()) return fail(req, 400, "Email and password are required")
        val u = ShopUser("u${ids.incrementAndGet()}", req.param("name").ifBlank { "Member" }, email, req.param("phone"), req.param("password"))
        if (users.putIfAbsent(email, u) != null) return fail(req, 409, "Email already registered")
        authReply(req, u, "Account created")
    }

    private fun login(req: Req) {
        val u = user(req.param("email"))
        if (u == null || u.password != req.param("password")) return fail(req, 401, "Invalid email or password")
        authReply(req, u, "Signed in")
    }

    private fun updateMe(req: Req, u: ShopUser) {
        if (req.param("new_password").isNotEmpty()) {
            if (req.param("password") != u.password) return fail(req, 400, "Current password is incorrect")
            u.password = req.param("new_password")
        }
        u.name = req.param("name").ifBlank { u.name }
        u.phone = req.param("phone")
        req.json(200, ok("message" to "Profile updated", "user" to userJson(u)))
    }

    private fun devices(current: ShopSession): Map<String, Any?> {
        val u = current.user
        val plan = data.arr("plans").firstOrNull { it.s("id").equals(u.plan, true) || it.s("name").equals(u.plan, true) }
        return ok("limit" to (plan?.s("max_devices") ?: "2"), "devices" to sessions.values.filter { it.user === u }.sortedBy { it.id }.map {
            mapOf("id" to it.id, "device" to it.device, "client" to it.client, "ip" to "127.0.0.1", "last_used" to it.lastUsed, "current" to (it === current))
        })
    }

    private fun checkout(req: Req, u: ShopUser) {
        val plan = data.arr("plans").firstOrNull { it.s("id") == req.param("plan_id") } ?: return fail(req, 400, "Unknown plan")
        val order = "o${ids.incrementAndGet()}"
        u.payments.add(0, mapOf("plan" to plan.s("name"), "amount" to plan.s("price"), "status" to "pending", "created" to now()))
        req.json(200, ok("redirect" to "https://service.example/pay/$order?gateway=${req.param("gateway")}"))
    }

    // ─── Platforms and videos ────────────────────────────────────────────────

    private fun platforms() = data.arr("platforms")

    private fun video(uid: String): Pair<JsonObject, JsonObject>? =
        platforms().firstNotNullOfOrNull { p -> p.arr("videos").firstOrNull { it.s("uid") == uid }?.let { it to p } }

    private fun categoryName(uid: String) = data.arr("categories").firstOrNull { it.s("uid") == uid }?.s("name").orEmpty()

    private fun row(v: JsonObject, p: JsonObject) = mapOf(
        "uid" to v.s("uid"), "title" to v.s("title"), "poster" to "img/cs-${v.s("uid")}.png", "banner" to "img/cs-${v.s("uid")}-wide.png",
        "rating" to v.s("rating"), "date" to v.s("date"), "type" to v.s("type"), "channel" to p.s("name"), "lang" to v.s("lang"),
        "version" to v.s("version"), "description" to v.s("description"),
    )

    /** One platform's videos, newest first; four rows a page with total and more. */
    private fun feed(req: Req) {
        val platform = platforms().firstOrNull { it.s("uid") == req.param("uid") } ?: return fail(req, 404, "Platform not found")
        val sorted = platform.arr("videos").sortedByDescending { it.s("date") }
        val page = req.param("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        req.json(200, ok(
            "platform" to mapOf("name" to platform.s("name"), "poster" to "img/pf-${platform.s("uid")}.png", "description" to platform.s("description")),
            "items" to sorted.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { row(it, platform) },
            "total" to sorted.size, "more" to (page * PAGE_SIZE < sorted.size), "page" to page,
        ))
    }

    private fun video(req: Req, session: ShopSession?) {
        val (v, p) = video(req.param("uid")) ?: return fail(req, 404, "Video not found")
        val u = session?.user
        val canWatch = v.s("free").toBoolean() || (u != null && isPaid(u))
        req.json(200, ok(
            "video" to mapOf(
                "title" to v.s("title"), "description" to v.s("description"), "thumb" to "img/cs-${v.s("uid")}.png", "banner" to "img/cs-${v.s("uid")}-wide.png",
                "rating" to v.s("rating"), "date" to v.s("date"), "duration" to v.s("duration"), "channel" to p.s("name"), "category" to categoryName(v.s("cat")),
                "type" to v.s("type"), "lang" to v.s("lang"), "cast" to v.s("cast"), "version" to v.s("version"),
            ),
            "related" to p.arr("videos").filter { it.s("uid") != v.s("uid") }.take(6).map { row(it, p) },
            "parts" to v.strs("parts").map { mapOf("label" to it) },
            "can_watch" to canWatch,
            "block" to if (canWatch) "" else if (u == null) "Sign in and subscribe to watch" else "Active subscription required",
            "in_list" to (u != null && v.s("uid") in u.list),
            "resume" to (u?.progress?.get(v.s("uid")) ?: 0L),
        ))
    }

    /** One source per part (a movie has one), each the stub's tone. */
    private fun play(req: Req) {
        val (v, _) = video(req.param("uid")) ?: return fail(req, 404, "Video not found")
        val uid = v.s("uid")
        val parts = v.strs("parts").ifEmpty { listOf("Full") }
        req.json(200, ok(
            "title" to v.s("title"),
            "sources" to parts.mapIndexed { i, label -> mapOf("url" to "${StubServers.baseUrl}media/cs-$uid/p${i + 1}.wav", "quality" to "720p", "label" to label, "type" to "wav") },
            "subtitles" to listOf(mapOf("url" to "${StubServers.baseUrl}captions/cs-$uid/en.srt", "label" to "English", "lang" to "en")),
        ))
    }

    /** Streams of a catalog title through the service, as the app's fallback asks for them. */
    private fun mbPlay(req: Req) {
        val s = CatalogStub.subject(req.param("id")) ?: return fail(req, 404, "Title not found")
        val streams = CatalogStub.streams(s, req.param("se").toIntOrNull() ?: 0, req.param("ep").toIntOrNull() ?: 0)
        req.json(200, ok(
            "title" to s.title,
            "streams" to streams.map { mapOf("url" to it["url"], "kind" to "", "quality" to "${it["resolutions"]}p", "size" to it["size"]) },
            "captions" to CatalogStub.captions(s).map { mapOf("url" to it["url"], "language" to it["lanName"], "code" to it["lan"]) },
        ))
    }
}

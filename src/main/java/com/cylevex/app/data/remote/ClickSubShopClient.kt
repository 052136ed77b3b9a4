/*
 * Wraps each route of one JSON backend in a suspend method that returns app model objects. Every
 * public method builds a route name plus a query or body and hands it to the private call().
 * call() sends the request on the IO dispatcher with the shared auth headers and throws when the
 * reply is not ok. The method then maps the returned JsonObject with the str, bool, obj and rows
 * helpers, which turn missing or mistyped fields into blanks, false or empty lists instead of
 * failing. The mutable authToken, guestPass and deviceId fields are read by every call, so they
 * must be set before the calls that depend on them. Media ids go to the app with the cs: prefix
 * and are stripped back to raw uids before they are sent to the server.
 */
package com.cylevex.app.data.remote

import com.cylevex.app.data.model.ClickSubAdminConfig
import com.cylevex.app.data.model.ClickSubCategoryOption
import com.cylevex.app.data.model.ClickSubDevice
import com.cylevex.app.data.model.ClickSubPayment
import com.cylevex.app.data.model.ClickSubPlan
import com.cylevex.app.data.model.ClickSubPlatform
import com.cylevex.app.data.model.ClickSubPopup
import com.cylevex.app.data.model.ClickSubUser
import com.cylevex.app.data.model.ClickSubVideoExtra
import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.model.SubtitleTrack
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the ClickSub backend API.
 */
class ClickSubShopClient {
    /**
     * Single Gson instance used both to encode POST bodies and to parse every reply into a
     * JsonObject.
     */
    internal val gson = Gson()
    /**
     * One client is reused for all calls so its connection pool is shared; a request that exceeds
     * these timeouts throws out of call() instead of returning an error object.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    /**
     * Content type attached to every JSON-encoded POST body built in call().
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    @Volatile var authToken: String = ""
    /**
     * Sent as X-Guest-Pass when non-blank; login and register copy its current value into their
     * result rather than reading one from the reply.
     */
    @Volatile var guestPass: String = ""
    /**
     * Session id sent as sid in query strings and bodies; the default value is used until the
     * caller assigns another.
     */
    @Volatile var deviceId: String = "android-device"

    companion object {
        /**
         * Every route is selected by a route query parameter on this one endpoint rather than by
         * path.
         */
        const val API_BASE = "https://service.example/api.php"
        /**
         * Prefix that marks subject ids belonging to this backend, as opposed to ids from other
         * sources.
         */
        const val CS_PREFIX = "cs:"
        fun isClickSubId(subjectId: String) = subjectId.startsWith(CS_PREFIX)
        fun toRawUid(subjectId: String) = subjectId.removePrefix(CS_PREFIX)
        /**
         * Idempotent: an id that already carries the prefix is returned unchanged, so "abc" and
         * "cs:abc" both become "cs:abc".
         */
        fun toSubjectId(uid: String) = if (uid.startsWith(CS_PREFIX)) uid else "$CS_PREFIX$uid"
    }

    /**
     * Performs one request and returns the parsed top-level object. It is a GET unless postBody is
     * given, in which case the map is JSON-encoded and sent as a POST. Success needs a 2xx status
     * and either no ok field or ok equal to true. Otherwise it throws IllegalStateException
     * carrying message, else error_message, else a generic text. Network failures from execute()
     * propagate unchanged.
     */
    private suspend fun call(
        route: String,
        query: Map<String, String> = emptyMap(),
        postBody: Map<String, String>? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        // The URL builder percent-encodes query values, so callers pass raw text.
        val urlBuilder = API_BASE.toHttpUrl().newBuilder().addQueryParameter("route", route)
        query.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        // The client, device model and sid extras are appended only when the caller supplied query
        // parameters (a client the caller gave is kept); routes called with an empty query,
        // including every POST-only call, carry just route.
        if (query.isNotEmpty()) {
            urlBuilder.setQueryParameter("client", query["client"] ?: "tv")
                .addQueryParameter("device", android.os.Build.MODEL)
                .addQueryParameter("sid", deviceId)
        }
        val requestBuilder = Request.Builder()
            .url(urlBuilder.build())
            .header("User-Agent", "ClickSub-Mobile-App/1.0 (Android)")
            .header("Accept", "application/json")
            .header("X-Client-App", "android")
            .header("X-App-Version", "app-latest")
            .apply {
                // Both headers are checked per request, so changing the fields takes effect on the
                // next call without rebuilding anything.
                if (authToken.isNotBlank()) header("Authorization", "Bearer $authToken")
                if (guestPass.isNotBlank()) header("X-Guest-Pass", guestPass)
            }
        if (postBody != null) {
            requestBuilder.post(gson.toJson(postBody).toRequestBody(jsonMediaType))
        }
        // A blocking execute is acceptable here because the whole block runs on Dispatchers.IO.
        val response = httpClient.newCall(requestBuilder.build()).execute()
        // A missing body becomes an empty string, which Gson parses to null, so it falls into the
        // fallback object below.
        val text = response.body?.string().orEmpty()
        // Text that is not a JSON object, such as an HTML error page, fails to parse and is
        // replaced by a synthetic object with ok=false and that text (or a generic unreachable
        // message when blank) as message, so it becomes the thrown error text.
        val root = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
            ?: JsonObject().apply { addProperty("ok", false); addProperty("message", text.ifBlank { "ClickSub API unreachable" }) }
        // Example: HTTP 200 with {"ok":false,"message":"x"} throws "x"; HTTP 500 with {"data":1}
        // throws the generic error text; HTTP 200 with {"data":1} succeeds.
        val ok = response.isSuccessful && (!root.has("ok") || root.get("ok")?.asBoolean == true)
        if (!ok) error(root.str("message").ifBlank { root.str("error_message").ifBlank { "ClickSub API error" } })
        root
    }

    // ─── Config ───────────────────────────────────────────────────────────────

    suspend fun getConfig(): Pair<ClickSubAdminConfig, ClickSubUser?> {
        // Several sections are read from one reply; a missing section becomes an empty object
        // through obj(), so every lookup below falls back to blanks instead of failing.
        val root = call("config")
        val site = root.obj("site")
        val android = root.obj("android")
        // The tv sub-object overrides android for the version and update fields, and the whole
        // android object stands in when tv is missing or empty.
        val tv = android.obj("tv").takeIf { it.entrySet().isNotEmpty() } ?: android
        val policy = root.obj("mobile_policy")
        val controls = root.obj("controls")
        val userRaw = root.obj("user")
        // Maintenance is on if any of the three sections flags it, using bool()'s rules for true,
        // nonzero numbers, "true" and "1".
        val maintenance = site.bool("maintenance") || android.bool("maintenance") || policy.bool("maintenance")
        // Message priority is android, then site, then mobile_policy, then a fixed text.
        val maintenanceMessage = android.str("maintenance_message")
            .ifBlank { site.str("maintenance_message") }
            .ifBlank { policy.str("maintenance_message") }
            .ifBlank { "App is temporarily under maintenance. Please check back soon." }
        // Non-numeric values fall through: a min_version_code of "abc" tries min_version, and if
        // that also fails the minimum is 0.
        val minVersionCode = android.str("min_version_code").toIntOrNull()
            ?: android.str("min_version").toIntOrNull() ?: 0
        val latestVersionCode = tv.str("version_code").toIntOrNull()
            ?: android.str("version_code").toIntOrNull() ?: 0
        val latestVersionName = tv.str("version_name").ifBlank { android.str("version_name") }
        // The first non-blank of five keys wins, with the tv keys checked before the android ones.
        val updateUrl = tv.str("apk_url").ifBlank { tv.str("download_url") }
            .ifBlank { android.str("apk_url") }.ifBlank { android.str("download_url") }.ifBlank { android.str("update_url") }
        val updateMessage = tv.str("notes").ifBlank { android.str("notes") }
            .ifBlank { android.str("message") }.ifBlank { "A new version of ClickSub is available." }

        // Feature toggles use boolOrDefault, so a missing key keeps a feature on (or
        // mb_requires_sub off), while an explicit false or 0 turns it off; an empty
        // priority-country list is replaced by a fixed default list.
        val config = ClickSubAdminConfig(
            siteName = site.str("name").ifBlank { "ClickSub" },
            currency = site.str("currency").ifBlank { "BDT" },
            supportUrl = site.str("support"),
            privacyUrl = policy.str("privacy_url"),
            termsUrl = policy.str("terms_url"),
            notice = android.str("notice").ifBlank { site.str("notice") }.ifBlank { root.str("notice") },
            maintenance = maintenance,
            maintenanceMessage = maintenanceMessage,
            forceUpdate = tv.bool("force_update") || android.bool("force_update") || minVersionCode > 2,
            updateUrl = updateUrl,
            updateMessage = updateMessage,
            minVersionCode = minVersionCode,
            latestVersionCode = latestVersionCode,
            latestVersionName = latestVersionName,
            liveTvEnabled = controls.boolOrDefault("live_tv_enabled", true),
            platformsEnabled = controls.boolOrDefault("platforms_enabled", true),
            moviesEnabled = controls.boolOrDefault("movies_enabled", true),
            seriesEnabled = controls.boolOrDefault("series_enabled", true),
            banglaDubEnabled = controls.boolOrDefault("bangla_dub_enabled", true),
            mbRequiresSub = controls.boolOrDefault("mb_requires_sub", false),
            tvDisabledCategories = controls.strList("tv_disabled_categories"),
            tvDisabledCountries = controls.strList("tv_disabled_countries"),
            tvPriorityCountries = controls.strList("tv_priority_countries")
                .ifEmpty { listOf("Bangladesh", "India", "Pakistan", "United Kingdom", "United States") },
            tvHiddenIds = controls.strList("tv_hidden_ids"),
        )

        // A user is built only when the reply carries an id or an email; otherwise the caller is
        // treated as signed out and gets null.
        val user = if (userRaw.str("id").isBlank() && userRaw.str("email").isBlank()) null
        else parseUser(userRaw, root.obj("access"))

        return config to user
    }

    // ─── Mother Hub Live TV ───────────────────────────────────────────────────

    /** Fetches ClickSub's own curated Live TV channel list. */
    suspend fun getMotherHubLiveTv(): List<LiveChannel> {
        // Channel rows come from the channels array; non-object entries are already dropped by
        // rows().
        val root = call("livetv")
        return root.rows("channels").mapNotNull { row ->
            val id = row.str("id")
            val name = row.str("name")
            val streamUrl = row.str("streamUrl")
            // Rows missing an id, a name or a stream URL are dropped rather than shown broken.
            if (id.isBlank() || name.isBlank() || streamUrl.isBlank()) return@mapNotNull null
            // Header entries whose value is null, blank or not a primitive are skipped through
            // asStringSafe, so only usable string headers reach the player.
            LiveChannel(
                id = id,
                name = name,
                logoUrl = row.str("logoUrl"),
                streamUrl = streamUrl,
                category = row.str("category").ifBlank { "General" },
                country = row.str("country").ifBlank { "Bangladesh" },
                headers = row.obj("headers").entrySet().mapNotNull { (key, value) ->
                    asStringSafe(value)?.let { key to it }
                }.toMap(),
            )
        }
    }

    /**
     * Builds the device label sent at sign-in. Example: manufacturer "Google" and model "Google"
     * collapse through distinct to "androidtv:Google"; both blank gives "androidtv:Android
     * Device".
     */
    private fun deviceLoginName(): String {
        val brand = listOf(android.os.Build.MANUFACTURER, android.os.Build.MODEL)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android Device" }
        return "androidtv:$brand"
    }

    // ─── Auth ─────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): ClickSubAuthResult {
        // The email is trimmed but the password is sent as typed. The returned token is not
        // written to authToken here, so later calls stay unauthenticated until that field is set.
        val root = call("auth/login", postBody = mapOf(
            "email" to email.trim(), "password" to password,
            "client" to "tv", "device" to deviceLoginName(), "sid" to deviceId,
        ))
        // guestPass in the result is the field's current value, not a value taken from the reply.
        return ClickSubAuthResult(
            token = root.str("token"), guestPass = guestPass, user = parseUser(root.obj("user"), root.obj("access")),
            message = root.str("message").ifBlank { "Signed in successfully" },
        )
    }

    /**
     * Same contract as login: trimmed name, phone and email, untrimmed password, and no change to
     * authToken.
     */
    suspend fun register(name: String, phone: String, email: String, password: String): ClickSubAuthResult {
        val root = call("auth/register", postBody = mapOf(
            "name" to name.trim(), "phone" to phone.trim(), "email" to email.trim(),
            "password" to password, "client" to "tv", "device" to deviceLoginName(), "sid" to deviceId,
        ))
        return ClickSubAuthResult(
            token = root.str("token"), guestPass = guestPass, user = parseUser(root.obj("user"), root.obj("access")),
            message = root.str("message").ifBlank { "Account created successfully" },
        )
    }

    /**
     * runCatching swallows every error, including network failures, so logout never throws; the
     * all flag is sent as "1" or "0".
     */
    suspend fun logout(allDevices: Boolean) {
        runCatching { call("auth/logout", postBody = mapOf("all" to if (allDevices) "1" else "0")) }
    }

    /**
     * Applies the same id-or-email rule as getConfig, so a reply without either yields null
     * instead of an empty user.
     */
    suspend fun getMe(): ClickSubUser? {
        val root = call("me")
        val userRaw = root.obj("user")
        if (userRaw.str("id").isBlank() && userRaw.str("email").isBlank()) return null
        return parseUser(userRaw, root.obj("access"))
    }

    /**
     * The password fields are included only when both are non-empty; passing only one omits both,
     * and only name and phone are sent.
     */
    suspend fun updateProfile(name: String, phone: String, currentPassword: String = "", newPassword: String = ""): String {
        val body = mutableMapOf("name" to name.trim(), "phone" to phone.trim())
        if (currentPassword.isNotEmpty() && newPassword.isNotEmpty()) {
            body["password"] = currentPassword
            body["new_password"] = newPassword
        }
        val root = call("me", postBody = body)
        return root.str("message").ifBlank { "Profile updated" }
    }

    /** Redeems an access code. Returns (newPass, message, expires) */
    suspend fun redeemCode(code: String): Triple<String, String, String> {
        // The returned pass is not stored into guestPass here; expires prefers info.expires over a
        // top-level expires.
        val root = call("code/redeem", postBody = mapOf(
            "code" to code.trim(), "client" to "app", "device" to deviceId, "sid" to deviceId,
        ))
        val pass = root.str("pass")
        val info = root.obj("info")
        val message = root.str("message").ifBlank { "Access code redeemed" }
        val expires = info.str("expires").ifBlank { root.str("expires") }
        return Triple(pass, message, expires)
    }

    // ─── Plans / Devices / Payments / Popups ──────────────────────────────────

    suspend fun getPlans(): List<ClickSubPlan> {
        // Gateway keys are shared by every plan; when the reply lists none, "eps" is used, which
        // matches checkout's default gateway.
        val root = call("plans")
        val gateways = root.rows("gateways")
            .mapNotNull { it.str("key").takeIf { k -> k.isNotBlank() } }
            .ifEmpty { listOf("eps") }
        // maxDevices defaults to 1 when missing or non-numeric, and platformsText joins the
        // platform names with ", ", or reads "All platforms" when there are none.
        return root.rows("plans").map { plan ->
            ClickSubPlan(
                id = plan.str("id"),
                name = plan.str("name"),
                price = plan.str("price"),
                days = plan.str("days"),
                maxDevices = plan.str("max_devices").toIntOrNull() ?: 1,
                features = (plan["features"] as? JsonArray)?.mapNotNull { asStringSafe(it) } ?: emptyList(),
                platformsText = plan.rows("platforms").mapNotNull { it.str("name").takeIf { n -> n.isNotBlank() } }.joinToString(", ").ifBlank { "All platforms" },
                gateways = gateways,
            )
        }
    }

    /**
     * Returns the account's device limit paired with the device list, both taken from the same
     * reply by parseDevices.
     */
    suspend fun getDevices(): Pair<Int, List<ClickSubDevice>> {
        val root = call("devices")
        return parseDevices(root)
    }

    /**
     * The parameter shadows the deviceId field, so the id sent is the device being revoked, not
     * this session's id; the reply carries the updated list.
     */
    suspend fun revokeDevice(deviceId: String): Pair<Int, List<ClickSubDevice>> {
        val root = call("devices", postBody = mapOf("action" to "revoke", "id" to deviceId))
        return parseDevices(root)
    }

    /**
     * Asks the server to revoke every device except the current one and returns the updated limit
     * and list.
     */
    suspend fun revokeOtherDevices(): Pair<Int, List<ClickSubDevice>> {
        val root = call("devices", postBody = mapOf("action" to "others"))
        return parseDevices(root)
    }

    /** Returns payment redirect URL. */
    suspend fun checkout(planId: String, gateway: String = "eps"): String {
        // Returns an empty string when the reply has no redirect field instead of throwing.
        val root = call("checkout", postBody = mapOf("plan_id" to planId, "gateway" to gateway))
        return root.str("redirect")
    }

    suspend fun getPayments(): List<ClickSubPayment> {
        val root = call("payments")
        // Rows without a plan name are labelled "Plan"; the other fields pass through as text,
        // blank when missing.
        return root.rows("items").map { row ->
            ClickSubPayment(
                plan = row.str("plan").ifBlank { "Plan" },
                amount = row.str("amount"),
                status = row.str("status"),
                created = row.str("created"),
            )
        }
    }

    suspend fun getPopups(): List<ClickSubPopup> {
        // call() keeps this client=app in place of the client=tv it sets for non-empty queries.
        val root = call("popups", mapOf("client" to "app"))
        return root.rows("items").mapNotNull { row ->
            val id = row.str("id")
            val title = row.str("title")
            val message = row.str("message")
            // A row is kept if it has an id or a message; a missing id falls back to the title, so
            // the title must be distinct for the popup to be told apart.
            if (id.isBlank() && message.isBlank()) return@mapNotNull null
            ClickSubPopup(
                id = id.ifBlank { title },
                version = row.str("version").ifBlank { "1" },
                title = title.ifBlank { "Notice" },
                message = message,
                url = row.str("url"),
                buttonText = row.str("button").ifBlank { "Open" },
            )
        }
    }

    suspend fun sendPresence(screen: String) {
        // Reports the current screen for this session id; unlike logout, failures propagate to the
        // caller.
        call("presence", postBody = mapOf(
            "sid" to deviceId, "screen" to screen,
            "client" to "tv", "device" to "android-tv", "app_version" to "2.0.0",
        ))
    }

    // ─── Video / Platform ─────────────────────────────────────────────────────

    suspend fun getPlatforms(): List<ClickSubPlatform> {
        val root = call("platforms")
        return root.rows("items").mapNotNull { row ->
            val uid = row.str("uid").ifBlank { row.str("slug") }
            val name = row.str("name").ifBlank { row.str("title") }
            // cnt is null when count is missing or non-numeric, and such rows are kept; only
            // counts such as "0" or "-1" cause a skip.
            val cnt = row.str("count").toIntOrNull()
            // Skip platforms explicitly marked as having 0 items
            if (uid.isBlank() || name.isBlank() || (cnt != null && cnt <= 0)) return@mapNotNull null
            ClickSubPlatform(
                uid = uid, name = name,
                posterUrl = resolveImageUrl(row.str("poster").ifBlank { row.str("image") }.ifBlank { row.str("logo") }),
                count = row.str("count"), description = row.str("description"),
            )
        }
    }

    suspend fun getCategories(): Pair<List<ClickSubCategoryOption>, List<String>> {
        val root = call("categories")
        // Category rows need both a uid and a name, while type names come from a separate types
        // array and are returned alongside.
        val cats = root.rows("items").mapNotNull { row ->
            val uid = row.str("uid")
            val name = row.str("name")
            if (uid.isBlank() || name.isBlank()) return@mapNotNull null
            ClickSubCategoryOption(uid = uid, name = name)
        }
        val types = root.rows("types").mapNotNull { row -> row.str("type").takeIf { it.isNotBlank() } }
        return cats to types
    }

    suspend fun getPlatformContent(
        platformUid: String,
        query: String = "",
        sort: String = "new",
        freeFilter: String = "",
        categoryUid: String = "",
        typeFilter: String = "",
        page: Int = 1,
    ): ClickSubPlatformFeedResult {
        // A page below 1 is sent as 1; optional filters are added only when non-blank, so the
        // server sees absent keys rather than empty ones.
        val params = mutableMapOf("sort" to sort, "page" to page.coerceAtLeast(1).toString())
        if (query.isNotBlank()) params["q"] = query.trim()
        if (freeFilter.isNotBlank()) params["free"] = freeFilter
        if (categoryUid.isNotBlank()) params["cat"] = categoryUid
        if (typeFilter.isNotBlank()) params["type"] = typeFilter

        // A blank platformUid switches to the browse route with no uid parameter, so the same
        // method serves both one-platform and all-platform feeds.
        val route = if (platformUid.isNotBlank()) {
            params["uid"] = platformUid
            "platform"
        } else {
            "browse"
        }

        val root = call(route, params)
        val platObj = root.obj("platform")
        val items = root.rows("items").map { parseMediaItem(it) }

        // total falls back to the number of parsed items when missing or non-numeric; hasMore accepts
        // a boolean, a nonzero number, "1" or "true".
        return ClickSubPlatformFeedResult(
            platformName = platObj.str("name").ifBlank { "Platform Content" },
            platformPoster = resolveImageUrl(platObj.str("poster").ifBlank { platObj.str("image") }),
            platformDescription = platObj.str("description"),
            items = items,
            total = root.str("total").toIntOrNull() ?: items.size,
            hasMore = root.bool("more") || root.str("more") == "true",
            nextPage = page.coerceAtLeast(1),
        )
    }

    /**
     * Starts four feeds concurrently. Only the newest feed is required: its failure propagates
     * and, under coroutineScope, cancels the others. The other three turn failures into null and
     * fall back to derived lists.
     */
    suspend fun getPlatformHomeBundle(platformUid: String): ClickSubPlatformHomeBundle = coroutineScope {
        val newestDef  = async { getPlatformContent(platformUid, sort = "new") }
        val popularDef = async { runCatching { getPlatformContent(platformUid, sort = "viewed") }.getOrNull() }
        val moviesDef  = async { runCatching { getPlatformContent(platformUid, typeFilter = "movies") }.getOrNull() }
        val seriesDef  = async { runCatching { getPlatformContent(platformUid, typeFilter = "series") }.getOrNull() }
        val newest  = newestDef.await()
        // If the popular feed failed or came back empty, the newest items are reused as popular.
        val popular = popularDef.await()?.items.orEmpty().ifEmpty { newest.items }
        val apiMovies = moviesDef.await()?.items.orEmpty()
        val apiSeries = seriesDef.await()?.items.orEmpty()
        // Merges newest and popular, keeping the first occurrence of each subjectId.
        val combined = (newest.items + popular).distinctBy { it.subjectId }
        // If a typed feed is empty, its list is filtered from the merged items by their parsed
        // type. Either way each item is relabelled with the target type, because rows from a typed
        // feed may not parse as that type.
        val movies = apiMovies.ifEmpty { combined.filter { it.mediaType == MediaType.MOVIE } }.map { it.copy(mediaType = MediaType.MOVIE) }
        val series = apiSeries.ifEmpty { combined.filter { it.mediaType == MediaType.TV_SERIES } }.map { it.copy(mediaType = MediaType.TV_SERIES) }
        // Hero example: when popular fell back to newest items A to J, popular.take(3) is A, B, C
        // and newest.take(4) is A, B, C, D; after de-duplication only four heroes remain, below
        // the cap of 6.
        ClickSubPlatformHomeBundle(
            platformName = newest.platformName,
            platformPoster = newest.platformPoster,
            heroItems = (popular.take(3) + newest.items.take(4)).distinctBy { it.subjectId }.take(6),
            popularItems = popular,
            movies = movies,
            series = series,
            latestItems = newest.items,
            hubTitlesCount = newest.total,
        )
    }

    suspend fun getVideoDetail(uid: String): ClickSubVideoBundle {
        // Accepts either a prefixed or a raw uid; only the raw form is sent to the server.
        val rawUid = toRawUid(uid)
        val root = call("video", mapOf("uid" to rawUid))
        val v = root.obj("video")
        val related = root.rows("related").map { parseMediaItem(it) }
        // Each part is paired with its index; a part without a label becomes "Part 1", "Part 2"
        // and so on.
        val parts = root.rows("parts").mapIndexed { i, p -> i to p.str("label").ifBlank { "Part ${i + 1}" } }

        // Genres are built from up to four descriptive fields, with blanks and exact duplicates
        // removed.
        val genreList = listOf(v.str("channel"), v.str("category"), v.str("type"), v.str("lang"))
            .filter { it.isNotBlank() }.distinct()
        // The thumbnail tries four keys in order before being made absolute.
        val thumbResolved = resolveImageUrl(
            v.str("thumb").ifBlank { v.str("thumbnail") }.ifBlank { v.str("poster") }.ifBlank { v.str("image") },
        )
        // The banner falls back to the already resolved thumbnail, which passes through
        // resolveImageUrl unchanged because it is absolute.
        val bannerResolved = resolveImageUrl(
            v.str("banner").ifBlank { v.str("backdrop") }.ifBlank { thumbResolved },
        )

        // Episodes are created only when there is more than one part; for example, three parts
        // give episodes 1 to 3 in season 1, while a single part gives none.
        val episodes = if (parts.size > 1) {
            parts.map { (idx, label) ->
                EpisodeInfo(seasonNumber = 1, episodeNumber = idx + 1, title = label, thumbnailUrl = bannerResolved.ifBlank { thumbResolved })
            }
        } else emptyList()
        // episodeCount is set to the episode count of the single synthetic season.
        val seasons = if (episodes.isNotEmpty()) listOf(SeasonInfo(seasonNumber = 1, episodeCount = episodes.size, episodes = episodes)) else emptyList()
        // A title is a series when it has multiple parts or its type text contains "series" in any
        // case; otherwise it is a movie.
        val type = if (episodes.isNotEmpty() || v.str("type").contains("series", ignoreCase = true)) MediaType.TV_SERIES else MediaType.MOVIE

        // The subject id is rebuilt from the raw uid so it always carries the prefix; cast is
        // split on commas, trimmed and stripped of blanks.
        val detail = MediaDetail(
            subjectId = toSubjectId(rawUid),
            title = v.str("title").ifBlank { v.str("name") },
            description = v.str("description"),
            posterUrl = thumbResolved,
            backdropUrl = bannerResolved,
            rating = formatRating(v.str("rating")),
            year = v.str("date").ifBlank { v.str("year") },
            runtime = v.str("duration"),
            genres = genreList,
            cast = v.str("cast").split(",").map { it.trim() }.filter { it.isNotBlank() },
            seasons = seasons,
            related = related,
            mediaType = type,
        )
        // canWatch and inList accept a boolean, a nonzero number or "true" text; resumeSec is
        // 0 when missing or non-numeric.
        val extra = ClickSubVideoExtra(
            canWatch = root.bool("can_watch") || root.str("can_watch") == "true",
            blockReason = root.str("block"),
            inList = root.bool("in_list") || root.str("in_list") == "true",
            cast = v.str("cast"),
            channel = v.str("channel"),
            version = v.str("version"),
            lang = v.str("lang"),
            parts = parts,
            resumeSec = root.str("resume").toLongOrNull() ?: 0L,
        )
        return ClickSubVideoBundle(detail, extra)
    }

    suspend fun getVideoPlay(uid: String): StreamResponse {
        val rawUid = toRawUid(uid)
        val root = call("play", mapOf("uid" to rawUid))
        // The title comes from the top level, falling back to the nested video object.
        val title = root.str("title").ifBlank { root.obj("video").str("title") }
        // Sources without a URL are dropped, but the index counts every row, so fallback labels
        // can skip numbers, for example "Source 1" then "Source 3".
        val streams = root.rows("sources").mapIndexedNotNull { index, s ->
            val url = s.str("url")
            if (url.isBlank()) return@mapIndexedNotNull null
            // Quality falls back to the label and then to "Auto".
            val quality = s.str("quality").ifBlank { s.str("label") }.ifBlank { "Auto" }
            val label = s.str("label").ifBlank { "Source ${index + 1}" }
            // The format is chosen by substring in this order, so a URL containing both .m3u8 and
            // .mp4 is treated as hls; anything unmatched is "auto".
            val fmt = when {
                url.contains(".m3u8", true) || s.str("type").contains("hls", true) -> "hls"
                url.contains(".mpd", true) -> "dash"
                url.contains(".mp4", true) || url.contains(".mkv", true) || url.contains(".webm", true) -> "mp4"
                else -> "auto"
            }
            // Every source gets the same fixed User-Agent header.
            StreamSource(quality = quality, url = url, format = fmt, sourceLabel = label,
                headers = mapOf("User-Agent" to "ClickSub-Android/2.0.0"))
        }
        // Subtitle rows without a URL are dropped; the display name prefers label over lang.
        val subs = root.rows("subtitles").mapNotNull { s ->
            val url = s.str("url"); if (url.isBlank()) return@mapNotNull null
            val lang = s.str("label").ifBlank { s.str("lang") }.ifBlank { "Subtitle" }
            // The language code defaults to "en", and the format is vtt only when the URL contains
            // .vtt, otherwise srt.
            SubtitleTrack(language = lang, code = s.str("lang").ifBlank { "en" }, url = url,
                format = if (url.contains(".vtt", true)) "vtt" else "srt")
        }
        return StreamResponse(subjectId = toSubjectId(rawUid), title = title, streams = streams, captions = subs)
    }

    // ─── MovieBox direct streams ──────────────────────────────────────────────

    /**
     * Fetches direct HLS/MP4 stream URLs from MovieBox via the ClickSub backend.
     * The [subjectId] is the raw MovieBox ID (without cs: prefix).
     */
    suspend fun getMovieBoxPlay(
        subjectId: String,
        season: Int = 0,
        episode: Int = 0,
    ): StreamResponse {
        // Negative season or episode values are sent as 0. The subjectId is sent and echoed back
        // unchanged, so no prefix is added or removed here.
        val root = call("mb/play", mapOf(
            "id" to subjectId,
            "se" to season.coerceAtLeast(0).toString(),
            "ep" to episode.coerceAtLeast(0).toString(),
        ))
        val streams = root.rows("streams").mapNotNull { row ->
            val url = row.str("url").ifBlank { row.str("proxy_url") }
            if (url.isBlank()) return@mapNotNull null
            val kind = row.str("kind")
            val cookie = row.str("cookie")
            // Every stream gets a fixed browser User-Agent and Referer regardless of its kind.
            val headers = mutableMapOf<String, String>(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 15; Pixel 9) AppleWebKit/537.36",
                "Referer" to "https://123moviesfree.club/"
            )
            // A cookie is attached only when the URL carries no sign= parameter; a bare value is
            // wrapped, so "abc" becomes "signCookie=abc" while "k=v" is kept as is.
            if (cookie.isNotBlank() && !url.contains("sign=", ignoreCase = true)) {
                headers["Cookie"] = if (cookie.contains("=")) cookie else "signCookie=$cookie"
            }
            // Unlike getVideoPlay, an unmatched format falls to "mp4" rather than "auto"; the
            // label is "Server " plus kind, or "Server Relay" when kind is blank; the raw cookie
            // is also kept as cookie.
            StreamSource(
                quality = row.str("quality").ifBlank { "Auto" },
                url = url,
                format = when {
                    // An explicit kind wins before URL matching, so a row with kind DASH and an
                    // .m3u8 URL is still treated as hls because the hls test runs first.
                    kind.equals("HLS", true) || url.contains(".m3u8", true) -> "hls"
                    kind.equals("DASH", true) || url.contains(".mpd", true) -> "dash"
                    else -> "mp4"
                },
                size = row.str("size"),
                sourceLabel = kind.takeIf { it.isNotBlank() }?.let { "Server $it" } ?: "Server Relay",
                headers = headers,
                cookie = cookie.takeIf { it.isNotBlank() },
            )
        }
        // Caption rows use the same url-then-proxy_url fallback, default to English and "en", and
        // choose vtt or srt by URL.
        val subtitles = root.rows("captions").mapNotNull { row ->
            val url = row.str("url").ifBlank { row.str("proxy_url") }
            if (url.isBlank()) return@mapNotNull null
            SubtitleTrack(
                language = row.str("language").ifBlank { "English" },
                code = row.str("code").ifBlank { "en" },
                url = url,
                format = if (url.contains(".vtt", true)) "vtt" else "srt",
            )
        }
        // The title is blank when the reply has none; there is no fallback here.
        return StreamResponse(
            subjectId = subjectId,
            title = root.str("title"),
            streams = streams,
            captions = subtitles,
        )
    }

    suspend fun toggleList(uid: String): Boolean {
        // A POST toggles list membership, and the reply's in_list gives the resulting state.
        val root = call("list", postBody = mapOf("uid" to toRawUid(uid)))
        return root.bool("in_list") || root.str("in_list") == "true"
    }

    suspend fun getServerList(): List<MediaItem> {
        // A GET on the same list route returns the saved items instead of toggling.
        val root = call("list")
        return root.rows("items").map { parseMediaItem(it) }
    }

    suspend fun saveProgress(uid: String, positionSec: Long, durationSec: Long) {
        // Negative position or duration values are clamped to 0 before being sent as text.
        call("progress", postBody = mapOf(
            "uid" to toRawUid(uid),
            "position" to positionSec.coerceAtLeast(0L).toString(),
            "duration" to durationSec.coerceAtLeast(0L).toString(),
        ))
    }

    /**
     * Reports a started download; season and episode are sent only when given, and errors are
     * swallowed as in logout.
     */
    suspend fun trackDownload(sourceId: String, quality: String, fileSize: String, season: Int?, episode: Int?) {
        val body = mutableMapOf("uid" to toRawUid(sourceId), "quality" to quality, "size" to fileSize)
        season?.let { body["season"] = it.toString() }
        episode?.let { body["episode"] = it.toString() }
        runCatching { call("downloads/track", postBody = body) }
    }

    // ─── Parsers ──────────────────────────────────────────────────────────────

    private fun parseMediaItem(row: JsonObject): MediaItem {
        // The uid feeds subjectId; a blank uid yields the subjectId "cs:".
        val uid = row.str("uid")
        val rawGenres = listOf(row.str("channel"), row.str("platform"), row.str("type"), row.str("version"), row.str("lang"))
            .filter { it.isNotBlank() }.distinct()
        // The poster tries four keys before being made absolute, and the backdrop below falls back
        // to this resolved poster.
        val poster = resolveImageUrl(row.str("poster").ifBlank { row.str("image") }.ifBlank { row.str("thumb") }.ifBlank { row.str("thumbnail") })
        val backdrop = resolveImageUrl(row.str("banner").ifBlank { row.str("backdrop") }.ifBlank { poster })
        // The media type is series when the type text contains series, show or episode in any
        // case, and movie otherwise, including when type is blank.
        return MediaItem(
            subjectId = toSubjectId(uid),
            title = row.str("title").ifBlank { row.str("name") },
            posterUrl = poster,
            backdropUrl = backdrop,
            rating = formatRating(row.str("rating")),
            year = row.str("date").ifBlank { row.str("year") },
            mediaType = if (row.str("type").contains("series", true) || row.str("type").contains("show", true) || row.str("type").contains("episode", true)) MediaType.TV_SERIES else MediaType.MOVIE,
            genres = rawGenres,
            description = row.str("description"),
        )
    }

    /** Converts relative/bare ClickSub image paths to absolute URLs. Already-absolute URLs pass through. */
    private fun resolveImageUrl(raw: String): String {
        // Protocol-relative values get https: prepended. Anything else is treated as a path on the
        // backend host with leading slashes removed, so "/img/a.png" and "img/a.png" resolve to
        // the same URL.
        val v = raw.trim()
        if (v.isBlank()) return ""
        if (v.startsWith("http://", true) || v.startsWith("https://", true)) return v
        if (v.startsWith("//")) return "https:$v"
        return "https://service.example/${v.trimStart('/')}"
    }

    private fun parseUser(userRaw: JsonObject, access: JsonObject): ClickSubUser {
        // Each plan field prefers the user object and falls back to the access object.
        val plan      = userRaw.str("plan").ifBlank { access.str("plan") }
        val expires   = userRaw.str("expires").ifBlank { access.str("expires") }
        val daysLeft  = userRaw.str("days_left").ifBlank { access.str("days_left") }
        // Non-blank parts are joined with " · "; for example, plan "Gold", blank expires and
        // days_left "5" give "Gold · 5 days left".
        val summary = listOfNotNull(plan.takeIf { it.isNotBlank() }, expires.takeIf { it.isNotBlank() }, daysLeft.takeIf { it.isNotBlank() }?.let { "$it days left" }).joinToString(" · ")
        return ClickSubUser(
            id = userRaw.str("id"), name = userRaw.str("name").ifBlank { "Member" }, email = userRaw.str("email"),
            phone = userRaw.str("phone"), avatar = userRaw.str("avatar"), plan = plan,
            expires = expires, daysLeft = daysLeft, status = userRaw.str("status"), accessSummary = summary,
        )
    }

    private fun parseDevices(root: JsonObject): Pair<Int, List<ClickSubDevice>> {
        // The limit is 0 when missing or non-numeric; the current flag accepts a boolean, a
        // nonzero number or "true" text.
        val limit = root.str("limit").toIntOrNull() ?: 0
        val devices = root.rows("devices").map { row ->
            ClickSubDevice(
                id = row.str("id"), device = row.str("device").ifBlank { "Device" },
                client = row.str("client").ifBlank { "web" }, ip = row.str("ip"),
                lastUsed = row.str("last_used"), current = row.bool("current") || row.str("current") == "true",
            )
        }
        return limit to devices
    }

    private fun formatRating(raw: String): String {
        // Numeric ratings are shown with one decimal, so "7" becomes "7.0" and "7.86" becomes
        // "7.9"; zero or negative values become blank, and non-numeric text such as "PG" passes
        // through.
        val v = raw.trim(); if (v.isBlank()) return ""
        return v.toDoubleOrNull()?.let { if (it <= 0.0) "" else String.format(Locale.US, "%.1f", it) } ?: v
    }

    // ─── JSON helpers ─────────────────────────────────────────────────────────

    internal fun JsonObject.str(key: String): String {
        // A missing or null value gives ""; numbers and booleans come back as their text, and an
        // object, whose asString throws, also gives "".
        val el = get(key) ?: return ""
        return if (el.isJsonNull) "" else runCatching { el.asString }.getOrDefault("")
    }

    /**
     * true is returned for JSON true, a nonzero number, or the text "true" in any case or "1";
     * anything else, including "yes" or a non-primitive, is false.
     */
    internal fun JsonObject.bool(key: String): Boolean {
        val el = get(key) ?: return false
        if (el.isJsonNull) return false
        return runCatching {
            val p = el.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isNumber  -> p.asInt != 0
                p.isString  -> p.asString.equals("true", true) || p.asString == "1"
                else        -> false
            }
        }.getOrDefault(false)
    }

    /** Like bool(), but returns [default] instead of false when the key is absent. */
    private fun JsonObject.boolOrDefault(key: String, default: Boolean): Boolean {
        (get(key) ?: return default).let { return if (it.isJsonNull) default else bool(key) }
    }

    /** Flat list of non-blank strings from a JSON array field; empty list if absent or not an array. */
    private fun JsonObject.strList(key: String): List<String> {
        val el = get(key) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        // Null, blank and non-primitive elements are skipped through asStringSafe.
        return el.asJsonArray.mapNotNull { asStringSafe(it)?.takeIf { s -> s.isNotBlank() } }
    }

    /**
     * Returns a fresh empty object when the key is missing or not an object, so chained lookups
     * never need null checks.
     */
    private fun JsonObject.obj(key: String): JsonObject = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /**
     * Non-object elements in the array are dropped silently instead of failing the whole list.
     */
    private fun JsonObject.rows(key: String): List<JsonObject> {
        val el = get(key) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
    }

    /**
     * Blank strings are treated as absent and give null, just like JSON null and values whose
     * asString throws.
     */
    private fun asStringSafe(el: JsonElement): String? {
        if (el.isJsonNull) return null
        return runCatching { el.asString }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}

// A local replacement for the catalog servers that can't be had here: the mobile catalog API
// (/wefeed-mobile-bff/...), the catalog web API with its token cookie and play mirrors
// (/wefeed-h5api-bff/...) and the public channel lists (/api/*.json). Every answer is computed from
// stubs/catalog.json and the request, in the JSON shapes the app's parsers read; "data" is always
// an object. Stream URLs point at the short WAV tone that StubServers serves.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CatalogStub {
    class Subject(o: JsonObject) {
        val id = o.s("id")
        val title = o.s("title")
        val type = o.s("type").toIntOrNull() ?: 1
        val dubOf = o.s("dubOf")
        val date = o.s("date")
        val genres = o.strs("genres")
        val language = o.s("language")
        val country = o.s("country")
        val rating = o.s("rating")
        val duration = o.s("duration")
        val popularity = o.s("popularity").toIntOrNull() ?: 0
        val captions = o.strs("captions")
        val keywords = o.strs("keywords")
        val cast = o.strs("cast")
        val plot = o.s("plot")
        val ownSeasons: List<Pair<Int, List<String>>> = o.arr("seasons").map { it.s("se").toInt() to it.strs("episodes") }
        val group get() = dubOf.ifBlank { id }
        val isSeries get() = type == 2
        val detailPath get() = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-" + id
        /** A dub of a series shares the original's seasons. */
        val seasons: List<Pair<Int, List<String>>> get() = ownSeasons.ifEmpty { subject(dubOf)?.ownSeasons.orEmpty() }
    }

    private var subjects: List<Subject> = emptyList()
    private var data = JsonObject()
    private val h5Tokens = ConcurrentHashMap.newKeySet<String>()
    private val languageCodes = mapOf("English" to "en", "Bengali" to "bn", "Hindi" to "hi", "Tamil" to "ta")

    fun load(file: File) {
        data = JsonParser.parseString(file.readText()).asJsonObject
        subjects = data.arr("subjects").map { Subject(it) }
    }

    fun subject(id: String): Subject? = subjects.firstOrNull { it.id == id }

    /** Titles shown in lists; dubs appear only when a language or a search asks for them. */
    private val listed get() = subjects.filter { it.dubOf.isBlank() }

    private fun base() = StubServers.baseUrl
    private fun img(name: String) = "${base()}img/$name.png"

    private fun ok(data: Map<String, Any?>) = mapOf("code" to 0, "message" to "ok", "data" to data)

    private fun item(s: Subject): Map<String, Any?> = linkedMapOf(
        "subjectId" to s.id, "subjectType" to s.type, "title" to s.title, "description" to s.plot,
        "releaseDate" to s.date, "duration" to s.duration, "genre" to s.genres.joinToString(","),
        "cover" to mapOf("url" to img(s.id), "width" to 120, "height" to 180),
        "backdrop" to img("${s.id}-wide"), "countryName" to s.country, "imdbRatingValue" to s.rating,
        "detailPath" to s.detailPath,
    )

    private fun page(req: Req, list: List<Subject>, defaultSize: Int = 20): Map<String, Any?> {
        val p = req.param("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = (req.param("perPage").ifBlank { req.param("pageSize") }.toIntOrNull() ?: defaultSize).coerceAtLeast(1)
        val slice = list.drop((p - 1) * size).take(size)
        return mapOf(
            "items" to slice.map(::item),
            "pager" to mapOf("page" to p, "perPage" to size, "totalCount" to list.size, "hasMore" to (p * size < list.size)),
        )
    }

    private fun byPopularity(list: List<Subject>) = list.sortedByDescending { it.popularity }

    // ─── Dispatch ────────────────────────────────────────────────────────────

    fun handle(req: Req) {
        val p = req.path.removeSuffix("/")
        when {
            p.isEmpty() -> req.json(200, ok(mapOf("service" to "catalog stand-in")))
            p.startsWith("/wefeed-mobile-bff/") -> mobile(req, p.removePrefix("/wefeed-mobile-bff"))
            p.startsWith("/wefeed-h5api-bff/") -> web(req, p.removePrefix("/wefeed-h5api-bff"))
            else -> notFound(req)
        }
    }

    private fun notFound(req: Req) = req.json(404, mapOf("code" to 404, "message" to "not found: ${req.path}", "data" to emptyMap<String, Any>()))

    private fun mobile(req: Req, p: String) {
        val id = req.param("subjectId")
        when (p) {
            "/subject-api/search", "/subject-api/search/v2" -> req.json(200, ok(page(req, search(req.param("keyword").ifBlank { req.param("q") }, req.param("subjectType")), 40)))
            "/subject-api/search-rank" -> req.json(200, ok(page(req, byPopularity(listed), 15)))
            "/subject-api/daily-movie-rec" -> req.json(200, ok(page(req, listed.filter { !it.isSeries }.sortedByDescending { it.date })))
            "/subject-api/genre-top" -> req.json(200, ok(genreTop(req)))
            "/tab/ranking-list" -> req.json(200, ok(page(req, ranking(req.param("categoryType")))))
            "/tab-operating" -> req.json(200, ok(tabOperating(req.param("tabId"))))
            "/subject-api/get" -> subject(id)?.let { req.json(200, ok(detail(it))) } ?: notFound(req)
            "/subject-api/season-info" -> subject(id)?.let { s ->
                req.json(200, ok(mapOf("subjectId" to s.id, "seasons" to s.seasons.map { (se, eps) ->
                    mapOf("se" to se, "maxEp" to eps.size, "allEp" to (1..eps.size).joinToString(","))
                })))
            } ?: notFound(req)
            "/subject-api/related" -> subject(id)?.let { s ->
                req.json(200, ok(page(req, byPopularity(listed.filter { o -> o.group != s.group && o.genres.any { it in s.genres } }))))
            } ?: notFound(req)
            "/subject-api/play-info", "/subject-api/play-info/v2" -> subject(id)?.let { s ->
                req.json(200, ok(mapOf("streams" to streams(s, req), "subTitleList" to captions(s))))
            } ?: notFound(req)
            "/subject-api/get-stream-captions", "/subject-api/get-ext-captions" -> subject(id)?.let { s ->
                req.json(200, ok(mapOf("extCaptions" to captions(s))))
            } ?: notFound(req)
            else -> notFound(req)
        }
    }

    private fun web(req: Req, p: String) {
        when (p) {
            "/home" -> {
                val token = UUID.randomUUID().toString().replace("-", "")
                h5Tokens.add(token)
                req.json(200, ok(webHome()), mapOf("Set-Cookie" to "token=$token; Path=/; Max-Age=86400; HttpOnly"))
            }
            "/subject/filter" -> req.json(200, ok(page(req, filter(req))))
            "/subject/search" -> {
                val auth = req.header("Authorization").removePrefix("Bearer ").trim()
                val cookie = Regex("token=([^;\\s]+)").find(req.header("Cookie"))?.groupValues?.get(1).orEmpty()
                if (auth !in h5Tokens && cookie !in h5Tokens) {
                    req.json(401, mapOf("code" to 401, "message" to "invalid token", "data" to emptyMap<String, Any>()))
                } else {
                    req.json(200, ok(page(req, search(req.param("keyword"), req.param("subjectType")), 40)))
                }
            }
            "/subject/play" -> {
                val s = subject(req.param("subjectId"))
                val streams = s?.let { streams(it, req) }.orEmpty()
                req.json(200, ok(mapOf("streams" to streams, "hls" to emptyList<Any>(), "dash" to emptyList<Any>(), "hasResource" to streams.isNotEmpty())))
            }
            else -> notFound(req)
        }
    }

    // ─── Computed lists ──────────────────────────────────────────────────────

    /** Every word of the keyword (brackets dropped) must occur in the title, genres, language, country or keywords. */
    private fun search(keyword: String, subjectType: String): List<Subject> {
        val words = keyword.lowercase().replace(Regex("[\\[\\]]"), " ").split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val type = subjectType.toIntOrNull() ?: 0
        return subjects.filter { s ->
            val text = (listOf(s.title, s.language, s.country) + s.genres + s.keywords).joinToString(" ").lowercase()
            words.all { it in text } && (type == 0 || (type == 2) == s.isSeries)
        }.sortedWith(compareBy<Subject> { if (it.title.equals(keyword.trim(), true)) 0 else 1 }.thenByDescending { it.popularity })
    }

    /** The web filter: tab 2 movies, 5 series; genre, language, country and year, "ALL" meaning any. */
    private fun filter(req: Req): List<Subject> {
        val f = req.body.get("filter")?.takeIf { it.isJsonObject }?.asJsonObject ?: req.body
        fun opt(k: String) = (f.s(k).ifBlank { req.param(k) }).takeIf { it.isNotBlank() && !it.equals("ALL", true) }
        val tab = req.param("tabId").toIntOrNull() ?: 0
        val genre = opt("genre")
        val language = opt("language")
        val country = opt("country")
        val year = opt("year")
        val pool = if (language != null || country != null) subjects else listed
        val out = pool.filter { s ->
            (tab != 2 || !s.isSeries) && (tab != 5 || s.isSeries) &&
                (genre == null || s.genres.any { it.equals(genre, true) }) &&
                (language == null || s.language.equals(language, true)) &&
                (country == null || s.country.equals(country, true) || s.language.equals(country, true)) &&
                (year == null || s.date.startsWith(year))
        }
        return when (opt("sort")?.lowercase()) {
            "recommend" -> out.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            "latest", "newest" -> out.sortedByDescending { it.date }
            else -> byPopularity(out)
        }
    }

    /** categoryType "all" ranks every title; the Bangla category ranks the Bengali ones. */
    private fun ranking(categoryType: String): List<Subject> = when (categoryType) {
        "6144409817256968824" -> byPopularity(subjects.filter { it.language == "Bengali" })
        else -> byPopularity(listed)
    }

    private fun genreTop(req: Req): Map<String, Any?> {
        val pool = when (req.param("type")) {
            "movie" -> listed.filter { !it.isSeries }
            "tv" -> listed.filter { it.isSeries }
            else -> listed
        }
        val pageNo = req.param("page").toIntOrNull() ?: 1
        val groups = if (pageNo > 1) emptyList() else pool.flatMap { it.genres }.distinct().sorted().map { g ->
            mapOf("genre" to g, "subjects" to byPopularity(pool.filter { g in it.genres }).map(::item))
        }
        return mapOf("items" to groups)
    }

    private fun banner(list: List<Subject>) = mapOf(
        "type" to "BANNER", "title" to "Banner",
        "banner" to mapOf("items" to list.map { mapOf("subjectId" to it.id, "title" to it.title, "image" to mapOf("url" to img("${it.id}-wide")), "subject" to item(it)) }),
    )

    private fun tabOperating(tabId: String): Map<String, Any?> {
        val pool = byPopularity(listed.filter { if (tabId == "3") it.isSeries else !it.isSeries })
        val title = if (tabId == "3") "Popular Series" else "Popular Movies"
        return mapOf("items" to listOf(banner(pool.take(3)), mapOf("type" to "SUBJECTS_MOVIE", "title" to title, "subjects" to pool.map(::item))))
    }

    private fun webHome(): Map<String, Any?> {
        val ranked = byPopularity(listed)
        return mapOf("operatingList" to listOf(
            banner(ranked.take(4)),
            mapOf("type" to "SUBJECTS_MOVIE", "title" to "Hot Movies", "subjects" to ranked.filter { !it.isSeries }.map(::item)),
            mapOf("type" to "SUBJECTS_MOVIE", "title" to "Hot Series", "subjects" to ranked.filter { it.isSeries }.map(::item)),
            mapOf("type" to "SUBJECTS_MOVIE", "title" to "Dubbed in Bangla", "subjects" to subjects.filter { it.dubOf.isNotBlank() && it.language == "Bengali" }.map(::item)),
        ))
    }

    private fun detail(s: Subject): Map<String, Any?> {
        val versions = subjects.filter { it.group == s.group }
        return item(s) + mapOf(
            "dubs" to versions.map { mapOf("subjectId" to it.id, "lanName" to it.language, "lang" to languageCodes[it.language].orEmpty(), "original" to it.dubOf.isBlank()) },
            "languages" to versions.map { it.language },
            "staffList" to s.cast.map { mapOf("name" to it, "character" to "", "staffType" to 1) },
            "seasons" to s.seasons.map { (se, eps) ->
                mapOf("se" to se, "maxEp" to eps.size, "episodes" to eps.mapIndexed { i, t -> mapOf("ep" to i + 1, "title" to t, "cover" to img("${s.id}-s${se}e${i + 1}-wide")) })
            },
        )
    }

    /** Two resolutions of the stub's tone; a series needs an existing season and episode, a movie ignores them. */
    private fun streams(s: Subject, req: Req) = streams(s, req.param("se").toIntOrNull() ?: 0, req.param("ep").toIntOrNull() ?: 0)

    fun streams(s: Subject, se: Int, ep: Int): List<Map<String, Any?>> {
        val path = if (s.isSeries) {
            val eps = s.seasons.firstOrNull { it.first == se }?.second ?: return emptyList()
            if (ep !in 1..eps.size) return emptyList()
            "${s.id}/s${se}e$ep"
        } else s.id
        return listOf(720, 480).map { res ->
            mapOf(
                "id" to "${s.id}-$se-$ep-$res", "format" to "WAV", "url" to "${base()}media/$path/$res.wav",
                "resolutions" to "$res", "size" to StubFiles.wav.size.toString(), "duration" to 30, "codecName" to "pcm_s16le",
            )
        }
    }

    fun captions(s: Subject): List<Map<String, Any?>> {
        val names = data.getAsJsonObject("captionLanguages")
        return s.captions.map { lan ->
            mapOf("id" to "${s.id}-$lan", "lan" to lan, "lanName" to names.s(lan).ifBlank { lan }, "url" to "${base()}captions/${s.id}/$lan.srt", "delay" to 0)
        }
    }

    // ─── Channel lists (iptv-org.github.io) ──────────────────────────────────

    fun handleChannelLists(req: Req) {
        val channels = data.arr("channels")
        // Several fields hold one fixed value for every entry, whereas the public iptv-org lists
        // give each entry its own: every stream is marked 720p with a null feed, every logo is a
        // 120 by 180 PNG, and every channel has is_nsfw false and a null website; the stream and
        // logo URLs lead to this server's tone and images, not to the channels' own.
        when (req.path) {
            "/api/streams.json" -> req.json(200, channels.map { c ->
                mapOf("channel" to c.s("id"), "feed" to null, "url" to "${base()}live/${c.s("id")}.wav", "quality" to "720p",
                    "referrer" to c.s("referrer").ifBlank { null }, "user_agent" to c.s("user_agent").ifBlank { null })
            })
            "/api/logos.json" -> req.json(200, channels.filter { !it.has("noLogo") }.map { c ->
                mapOf("channel" to c.s("id"), "feed" to null, "tags" to emptyList<String>(), "width" to 120, "height" to 180,
                    "format" to "PNG", "url" to img("ch-${c.s("id")}"), "in_use" to true)
            })
            "/api/channels.json" -> req.json(200, channels.map { c ->
                mapOf("id" to c.s("id"), "name" to c.s("name"), "alt_names" to emptyList<String>(), "country" to c.s("country"),
                    "categories" to c.strs("categories"), "is_nsfw" to false, "closed" to c.s("closed").ifBlank { null }, "website" to null)
            })
            else -> req.json(404, mapOf("message" to "not found"))
        }
    }
}

internal fun JsonObject.s(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
internal fun JsonObject.strs(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }.orEmpty()
internal fun JsonObject.arr(key: String): List<JsonObject> =
    (get(key) as? JsonArray)?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject }.orEmpty()

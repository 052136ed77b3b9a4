/*
 * Keeps app settings, session state and small user lists in one Preferences DataStore, and exposes
 * each value as a Flow that supplies a default when its key is absent. Lists and sets are stored
 * as JSON strings through one Gson instance. Readers fall back to an empty collection, or null for
 * the user, when the JSON is missing or cannot be parsed. Every write goes through DataStore.edit,
 * so each list update reads, changes and rewrites its JSON within a single transaction. Setting
 * the base URL also updates ApiClient.
 */
package com.cylevex.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.cylevex.app.data.model.ClickSubUser
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.UserProfile
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.data.remote.ApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * The delegate is a top-level extension on Context, so every ClickSubPreferences instance reads
 * and writes the same clicksub_preferences file rather than opening one per object.
 */
private val Context.dataStore by preferencesDataStore(name = "clicksub_preferences")

class ClickSubPreferences(private val context: Context) {
    internal val gson = Gson()

    // When nothing has been saved, this emits ApiClient.DEFAULT_BASE_URL. Values written through
    // setBaseUrl are already normalized.
    val baseUrlFlow: Flow<String> = context.dataStore.data.map { it[KEY_BASE_URL] ?: ApiClient.DEFAULT_BASE_URL }

    // The "main" fallback is the id of the first entry in DEFAULT_PROFILES.
    val activeProfileIdFlow: Flow<String> = context.dataStore.data.map { it[KEY_ACTIVE_PROFILE] ?: "main" }

    val defaultQualityFlow: Flow<String> = context.dataStore.data.map { it[KEY_DEFAULT_QUALITY] ?: "auto" }

    val autoPlayNextFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_PLAY_NEXT] ?: true }

    val wifiOnlyDownloadFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_WIFI_ONLY_DOWNLOAD] ?: false }

    val preferredSubLangFlow: Flow<String> = context.dataStore.data.map { it[KEY_PREFERRED_SUB_LANG] ?: "English" }

    // A missing key returns an empty list without calling Gson, and runCatching turns malformed
    // JSON into an empty list instead of an exception that would end the flow.
    val downloadsFlow: Flow<List<DownloadedItem>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_DOWNLOADS] ?: return@map emptyList()
        runCatching {
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds DownloadedItem objects instead of untyped maps.
            gson.fromJson<List<DownloadedItem>>(raw, object : TypeToken<List<DownloadedItem>>() {}.type)
        }.getOrDefault(emptyList())
    }

    val myListFlow: Flow<List<MediaItem>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_MY_LIST] ?: return@map emptyList()
        runCatching {
            gson.fromJson<List<MediaItem>>(raw, object : TypeToken<List<MediaItem>>() {}.type)
        }.getOrDefault(emptyList())
    }

    val watchHistoryFlow: Flow<List<WatchProgress>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_WATCH_HISTORY] ?: return@map emptyList()
        runCatching {
            gson.fromJson<List<WatchProgress>>(raw, object : TypeToken<List<WatchProgress>>() {}.type)
        }.getOrDefault(emptyList())
    }

    val recentSearchesFlow: Flow<List<String>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_RECENT_SEARCHES] ?: return@map emptyList()
        runCatching {
            gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type)
        }.getOrDefault(emptyList())
    }

    // ClickSub session: auth token, guest pass with its expiry, and the signed-in user.
    val clickSubTokenFlow: Flow<String> = context.dataStore.data.map { it[KEY_CS_TOKEN] ?: "" }
    // An empty string here and in the neighbouring session flows means the key has not been
    // stored.
    val clickSubPassFlow: Flow<String> = context.dataStore.data.map { it[KEY_CS_PASS] ?: "" }
    val clickSubPassExpiresFlow: Flow<String> = context.dataStore.data.map { it[KEY_CS_PASS_EXPIRES] ?: "" }
    // Unlike the list flows, a missing or unreadable user emits null instead of an empty value.
    val clickSubUserFlow: Flow<ClickSubUser?> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_CS_USER] ?: return@map null
        runCatching { gson.fromJson(raw, ClickSubUser::class.java) }.getOrNull()
    }
    val pendingCheckoutFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_CS_PENDING_CHECKOUT] ?: false }

    // Keys of the promo popups the user already dismissed.
    val dismissedPopupsFlow: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_CS_POPUPS_DISMISSED] ?: return@map emptySet()
        runCatching {
            // Gson builds a Set from the stored JSON array, so any repeated keys collapse into
            // one.
            gson.fromJson<Set<String>>(raw, object : TypeToken<Set<String>>() {}.type)
        }.getOrDefault(emptySet())
    }

    // Takes one snapshot with first() and returns the stored id if it is not blank. Otherwise it
    // builds "android-" plus the first 16 hex characters of a random UUID with its dashes removed,
    // giving 24 characters, and saves that, unless a concurrent call stored one first.
    // clearClickSubAuth never removes this key, so the id survives sign-out.
    suspend fun getOrCreateDeviceId(): String {
        val prefs = context.dataStore.data.first()
        val existing = prefs[KEY_CS_DEVICE_ID].orEmpty()
        if (existing.isNotBlank()) return existing

        val generated = "android-" + UUID.randomUUID().toString().replace("-", "").take(16)
        var stored = generated
        context.dataStore.edit { stored = it[KEY_CS_DEVICE_ID].orEmpty().ifBlank { generated }; it[KEY_CS_DEVICE_ID] = stored }
        return stored
    }

    // A null argument leaves that stored value unchanged, so callers can refresh only the token or
    // only the user. An empty string does overwrite the stored value. Removal goes through
    // clearClickSubAuth.
    suspend fun saveClickSubSession(
        token: String? = null,
        pass: String? = null,
        passExpires: String? = null,
        user: ClickSubUser? = null
    ) {
        context.dataStore.edit { prefs ->
            if (token != null) prefs[KEY_CS_TOKEN] = token
            if (pass != null) prefs[KEY_CS_PASS] = pass
            if (passExpires != null) prefs[KEY_CS_PASS_EXPIRES] = passExpires
            if (user != null) prefs[KEY_CS_USER] = gson.toJson(user)
        }
    }

    // All four session keys are dropped in one edit, so observers never see a token without its
    // user. The device id, pending checkout flag and dismissed popups are kept.
    suspend fun clearClickSubAuth() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_CS_TOKEN)
            prefs.remove(KEY_CS_PASS)
            prefs.remove(KEY_CS_PASS_EXPIRES)
            prefs.remove(KEY_CS_USER)
        }
    }

    suspend fun setPendingCheckout(pending: Boolean) {
        context.dataStore.edit { it[KEY_CS_PENDING_CHECKOUT] = pending }
    }

    // The stored set is parsed again inside the edit. A missing or unparsable value starts a new
    // empty set, which replaces the stored one. Adding a key that is already present leaves the
    // set unchanged.
    suspend fun markPopupDismissed(key: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_CS_POPUPS_DISMISSED]
                ?.let { runCatching { gson.fromJson<Set<String>>(it, object : TypeToken<Set<String>>() {}.type) }.getOrNull() }
                ?.toMutableSet()
                ?: mutableSetOf()
            current += key
            prefs[KEY_CS_POPUPS_DISMISSED] = gson.toJson(current)
        }
    }

    // The URL is normalized once, and that same value goes to the live ApiClient and to storage.
    // ApiClient is updated before the write, so the in-memory URL changes even if the edit then
    // throws.
    suspend fun setBaseUrl(url: String) {
        val normalized = ApiClient.normalizeUrl(url)
        ApiClient.setBaseUrl(normalized)
        context.dataStore.edit { it[KEY_BASE_URL] = normalized }
    }

    suspend fun setActiveProfile(profileId: String) {
        context.dataStore.edit { it[KEY_ACTIVE_PROFILE] = profileId }
    }

    suspend fun setDefaultQuality(quality: String) {
        context.dataStore.edit { it[KEY_DEFAULT_QUALITY] = quality }
    }

    suspend fun setAutoPlayNext(enabled: Boolean) {
        context.dataStore.edit { it[KEY_AUTO_PLAY_NEXT] = enabled }
    }

    suspend fun setWifiOnlyDownload(enabled: Boolean) {
        context.dataStore.edit { it[KEY_WIFI_ONLY_DOWNLOAD] = enabled }
    }

    suspend fun setPreferredSubLang(lang: String) {
        context.dataStore.edit { it[KEY_PREFERRED_SUB_LANG] = lang }
    }

    suspend fun clearWatchHistory() {
        // Once the key is removed, watchHistoryFlow emits an empty list.
        context.dataStore.edit { it.remove(KEY_WATCH_HISTORY) }
    }

    // An entry that matches either downloadId or subjectId is replaced, so each subject has at
    // most one entry, with the newest first. For example, [A(1,x), B(2,y)] upserting C(3,y) gives
    // [C, A].
    suspend fun upsertDownload(item: DownloadedItem) {
        context.dataStore.edit { prefs ->
            val existing = prefs[KEY_DOWNLOADS]
                ?.let { raw -> runCatching { gson.fromJson<MutableList<DownloadedItem>>(raw, object : TypeToken<MutableList<DownloadedItem>>() {}.type) }.getOrNull() }
                ?.toMutableList()
                ?: mutableListOf()
            existing.removeAll { it.downloadId == item.downloadId || it.subjectId == item.subjectId }
            existing.add(0, item)
            prefs[KEY_DOWNLOADS] = gson.toJson(existing)
        }
    }

    // Matching is by either field, so a call removes every entry that shares the subjectId, even
    // when its downloadId differs.
    suspend fun removeDownload(downloadId: Long, subjectId: String) {
        context.dataStore.edit { prefs ->
            val existing = prefs[KEY_DOWNLOADS]
                ?.let { raw -> runCatching { gson.fromJson<MutableList<DownloadedItem>>(raw, object : TypeToken<MutableList<DownloadedItem>>() {}.type) }.getOrNull() }
                ?.toMutableList()
                ?: mutableListOf()
            existing.removeAll { it.downloadId == downloadId || it.subjectId == subjectId }
            prefs[KEY_DOWNLOADS] = gson.toJson(existing)
        }
    }

    // Items are identified only by subjectId. A present item is removed from wherever it sits, and an
    // absent one is added at the front.
    suspend fun toggleMyList(item: MediaItem) {
        context.dataStore.edit { prefs ->
            val existing = prefs[KEY_MY_LIST]
                ?.let { raw -> runCatching { gson.fromJson<MutableList<MediaItem>>(raw, object : TypeToken<MutableList<MediaItem>>() {}.type) }.getOrNull() }
                ?.toMutableList()
                ?: mutableListOf()

            val index = existing.indexOfFirst { it.subjectId == item.subjectId }
            if (index >= 0) {
                existing.removeAt(index)
            } else {
                existing.add(0, item)
            }

            prefs[KEY_MY_LIST] = gson.toJson(existing)
        }
    }

    // Keeps one entry per subjectId and moves the latest to the front.
    suspend fun saveWatchProgress(progress: WatchProgress) {
        context.dataStore.edit { prefs ->
            val existing = prefs[KEY_WATCH_HISTORY]
                ?.let { raw -> runCatching { gson.fromJson<MutableList<WatchProgress>>(raw, object : TypeToken<MutableList<WatchProgress>>() {}.type) }.getOrNull() }
                ?.toMutableList()
                ?: mutableListOf()

            existing.removeAll { it.subjectId == progress.subjectId }
            existing.add(0, progress)
            // The cap is applied after the insert, so the new entry always survives. With 50
            // stored entries and a new subject, the oldest (last) entry is dropped.
            prefs[KEY_WATCH_HISTORY] = gson.toJson(existing.take(50))
        }
    }

    suspend fun removeWatchProgress(subjectId: String) {
        context.dataStore.edit { prefs ->
            val existing = prefs[KEY_WATCH_HISTORY]
                ?.let { raw -> runCatching { gson.fromJson<MutableList<WatchProgress>>(raw, object : TypeToken<MutableList<WatchProgress>>() {}.type) }.getOrNull() }
                ?.toMutableList()
                ?: mutableListOf()

            existing.removeAll { it.subjectId == subjectId }
            prefs[KEY_WATCH_HISTORY] = gson.toJson(existing)
        }
    }

    // Input is trimmed, and blank queries return before any write.
    suspend fun addRecentSearch(query: String) {
        val clean = query.trim()
        if (clean.isEmpty()) return

        context.dataStore.edit { prefs ->
            val existing = prefs[KEY_RECENT_SEARCHES]
                ?.let { raw -> runCatching { gson.fromJson<MutableList<String>>(raw, object : TypeToken<MutableList<String>>() {}.type) }.getOrNull() }
                ?.toMutableList()
                ?: mutableListOf()

            // The duplicate check ignores case, and the new spelling wins. For example,
            // ["Matrix","dune"] plus " Dune " becomes ["Dune","Matrix"]. The list is then capped
            // at 10.
            existing.removeAll { it.equals(clean, ignoreCase = true) }
            existing.add(0, clean)
            prefs[KEY_RECENT_SEARCHES] = gson.toJson(existing.take(10))
        }
    }

    suspend fun clearRecentSearches() {
        context.dataStore.edit { it.remove(KEY_RECENT_SEARCHES) }
    }

    // The strings passed to the key builders are the names stored on disk. Changing one leaves
    // previously saved data under the old name, where it is no longer read.
    companion object {
        internal val KEY_BASE_URL = stringPreferencesKey("api_base_url")
        internal val KEY_ACTIVE_PROFILE = stringPreferencesKey("active_profile_id")
        internal val KEY_MY_LIST = stringPreferencesKey("my_list_json")
        internal val KEY_WATCH_HISTORY = stringPreferencesKey("watch_history_json")
        internal val KEY_RECENT_SEARCHES = stringPreferencesKey("recent_searches_json")
        internal val KEY_DEFAULT_QUALITY = stringPreferencesKey("default_quality")
        internal val KEY_AUTO_PLAY_NEXT = booleanPreferencesKey("auto_play_next")
        internal val KEY_WIFI_ONLY_DOWNLOAD = booleanPreferencesKey("wifi_only_download")
        internal val KEY_PREFERRED_SUB_LANG = stringPreferencesKey("preferred_sub_lang")
        internal val KEY_DOWNLOADS = stringPreferencesKey("downloads_json")
        internal val KEY_CS_TOKEN = stringPreferencesKey("clicksub_auth_token")
        internal val KEY_CS_PASS = stringPreferencesKey("clicksub_guest_pass")
        internal val KEY_CS_PASS_EXPIRES = stringPreferencesKey("clicksub_guest_expires")
        internal val KEY_CS_USER = stringPreferencesKey("clicksub_user_json")
        internal val KEY_CS_DEVICE_ID = stringPreferencesKey("clicksub_device_id")
        internal val KEY_CS_POPUPS_DISMISSED = stringPreferencesKey("clicksub_popups_dismissed_json")
        internal val KEY_CS_PENDING_CHECKOUT = booleanPreferencesKey("clicksub_pending_checkout")

        /**
         * A fixed list built in code and never stored. Its first id, "main", is the default that
         * activeProfileIdFlow falls back to.
         */
        val DEFAULT_PROFILES: List<UserProfile> = listOf(
            UserProfile("main", "ClickSub", 0xFFE50914, false),
            UserProfile("cinema", "Cinema", 0xFF0071EB, false),
            UserProfile("kids", "Kids", 0xFF2EBD59, true)
        )
    }
}

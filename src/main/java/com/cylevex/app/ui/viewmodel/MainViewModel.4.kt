/*
 * Loads and holds the Live TV channel list, then turns a chosen channel into player state.
 * loadLiveTv tries the shop client's hub list first and falls back to the repository, where admin
 * settings from the account state hide, drop and reorder channels. The result fills LiveTvUiState
 * with the channels plus derived country and category choices. playLiveChannel reads that state to
 * pick related channels and writes a new WatchUiState, so it only finds related channels after a
 * load has succeeded.
 */
package com.cylevex.app.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.data.model.StreamResponse
import com.cylevex.app.data.model.StreamSource
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * isLoading starts true, so the screen shows loading until the first loadLiveTv finishes either
 * way.
 */
data class LiveTvUiState(
    val isLoading: Boolean = true,
    val allChannels: List<LiveChannel> = emptyList(),
    val countries: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val searchQuery: String = "",
    val selectedCountry: String = "All",
    val selectedCategory: String = "All",
    val errorMessage: String? = null
)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MovieRepository.getInstance(application.applicationContext)
    private val shopClient = ClickSubShopClient.getInstance(application.applicationContext)

    private val _liveTvState = MutableStateFlow(LiveTvUiState())
    fun loadLiveTv(force: Boolean = false) {
        // Without force, a second call is skipped once any channels are held, which keeps the
        // user's filters. An empty result does not block later calls.
        if (!force && _liveTvState.value.allChannels.isNotEmpty()) return
        viewModelScope.launch {
            _liveTvState.value = _liveTvState.value.copy(isLoading = true, errorMessage = null)
            val adminCfg = _accountState.value.config
            // The hub list is used as-is; the admin filters only apply to the repository fallback
            val motherHubRes = runCatching { shopClient.getMotherHubLiveTv() }.getOrNull().orEmpty()
            val fallbackRes = if (motherHubRes.isNotEmpty()) {
                Result.success(motherHubRes)
            } else {
                val primary = repository.loadLiveTvChannels(force)
                if (primary.isSuccess) {
                    val raw = primary.getOrThrow()
                    val disabledCats = adminCfg.tvDisabledCategories.map { it.lowercase(java.util.Locale.ROOT) }.toSet()
                    val disabledCtys = adminCfg.tvDisabledCountries.map { it.lowercase(java.util.Locale.ROOT) }.toSet()
                    val hiddenIds = adminCfg.tvHiddenIds.toSet()
                    // Maps each priority country to its position. For example,
                    // ["India","Bangladesh"] gives india→0 and bangladesh→1.
                    val cyPriority = adminCfg.tvPriorityCountries.mapIndexed { idx, cty -> cty.lowercase(java.util.Locale.ROOT) to idx }.toMap()
                    val filtered = raw.filter { ch ->
                        ch.id !in hiddenIds &&
                        ch.category.lowercase(java.util.Locale.ROOT) !in disabledCats &&
                        ch.country.lowercase(java.util.Locale.ROOT) !in disabledCtys
                    }.sortedWith(compareBy(
                        { cyPriority[it.country.lowercase(java.util.Locale.ROOT)] ?: 999 },
                        { it.country.lowercase(java.util.Locale.ROOT) },
                        { channel -> if (channel.logoUrl.isBlank()) 1 else 0 },
                        { it.name.lowercase(java.util.Locale.ROOT) }
                    ))
                    Result.success(filtered)
                } else primary
            }
            fallbackRes.fold(
                onSuccess = { channels ->
                    val priority = adminCfg.tvPriorityCountries.ifEmpty { listOf("Bangladesh","India","Pakistan","United Kingdom","United States") }
                    val all = channels.map { it.country }.filter { it.isNotBlank() }.distinct()
                    val cty = listOf("All") + priority.filter { p -> all.any { it.equals(p, true) } } + all.filter { a -> priority.none { it.equals(a, true) } }.sorted()
                    val cat = listOf("All") + channels.map { it.category }.filter { it.isNotBlank() }.distinct().sorted()
                    _liveTvState.value = _liveTvState.value.copy(isLoading = false, allChannels = channels, countries = cty, categories = cat,
                        selectedCountry = cty.takeIf{it.contains(_liveTvState.value.selectedCountry)}?.let{_liveTvState.value.selectedCountry} ?: "All",
                        selectedCategory = cat.takeIf{it.contains(_liveTvState.value.selectedCategory)}?.let{_liveTvState.value.selectedCategory} ?: "All")
                },
                onFailure = { e -> _liveTvState.value = _liveTvState.value.copy(isLoading = false, errorMessage = e.localizedMessage ?: "Failed to load Live TV") }
            )
        }
    }

    /**
     * These setters only store the choice. allChannels is never changed here.
     */
    fun onLiveTvSearch(q: String) { _liveTvState.value = _liveTvState.value.copy(searchQuery = q) }
    fun onLiveTvCountry(country: String) { _liveTvState.value = _liveTvState.value.copy(selectedCountry = country) }
    fun onLiveTvCategory(category: String) { _liveTvState.value = _liveTvState.value.copy(selectedCategory = category) }

    // ════════════════════════════════════════════════
    // Watch (Video Player) Logic
    // ════════════════════════════════════════════════
    fun playLiveChannel(channel: LiveChannel) {
        val ua = channel.headers["User-Agent"] ?: ""
        val ref = channel.headers["Referer"] ?: ""
        val rawUrl = channel.streamUrl
        val ext = rawUrl.lowercase()
        // This is a plain substring test checked in order, so ".mpd" wins over ".m3u8". A URL like
        // "a/live.m3u8?x" gives "hls", and one with no known extension gives "auto".
        val fmt = when {
            ext.contains(".mpd")  -> "dash"
            ext.contains(".m3u8") -> "hls"
            ext.contains(".mp4") || ext.contains(".mkv") -> "mp4"
            else                  -> "auto"
        }
        // The relay always requests HLS. The original URL, user agent and referer are URL-encoded
        // into the query, and blank headers are left out.
        val relayStr = buildString {
            append("https://stream-relay.example/api.php?r=mb/stream&fmt=hls")
            append("&u=").append(Uri.encode(rawUrl))
            if (ua.isNotBlank()) append("&ua=").append(Uri.encode(ua))
            if (ref.isNotBlank()) append("&ref=").append(Uri.encode(ref))
        }
        // The direct source comes first and carries the channel headers. The relay source has its
        // headers as query parameters instead, so it gets none.
        val stream = StreamResponse(
            titleId = channel.id, title = channel.name,
            sources = listOf(
                StreamSource("LIVE",  rawUrl,   fmt, null, "${channel.country} • ${channel.category}", channel.headers, null),
                StreamSource("LIVE Relay", relayStr, "hls",  null, "Backup Relay", null, null),
            )
        )
        // Up to 12 other channels sharing the category or the country, in the loaded sort order.
        // Logos serve as both poster and backdrop.
        val related = _liveTvState.value.allChannels
            .filter { it.id != channel.id && (it.category == channel.category || it.country == channel.country) }
            .take(12)
            .map { MediaItem(it.id, it.name, it.logoUrl, it.logoUrl, category = listOf(it.category, it.country), streamUrl = it.streamUrl) }

        // This replaces the whole watch state rather than copying it, and it is marked as not
        // loading because the stream is already built.
        _watchState.value = WatchUiState(
            mediaId        = channel.id,
            mediaTitle     = "${channel.name} (LIVE)",
            mediaPoster    = channel.logoUrl,
            mediaBackdrop  = channel.logoUrl,
            mediaType      = MediaType.MOVIE,
            bestStream     = stream,
            relatedContent = related,
            isLoading      = false,
        )
    }
}

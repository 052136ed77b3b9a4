/*
 * Live TV page: a search field, country and category chips, and a grid of channel tiles. The
 * choices live in LiveTvUiState and only reach the view model through the callbacks; the grid shows
 * the loaded channels that match all three. A tile click plays its channel.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.ui.components.CircleLiveChannelCard
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.LiveTvUiState

/**
 * Stateless Live TV page. Filtering runs here on every recomposition from uiState alone. The
 * search, chip and tile interactions are only reported through the callbacks, which must update
 * uiState for anything to change.
 */
@Composable
fun LiveTvScreen(
    uiState: LiveTvUiState,
    onSearch: (String) -> Unit,
    onCountry: (String) -> Unit,
    onCategory: (String) -> Unit,
    onChannelClick: (LiveChannel) -> Unit,
) {
    // "All" matches every country or category; the query matches part of the name.
    val query = uiState.searchQuery.trim()
    // The country and category checks use exact, case-sensitive string equality, while the name
    // match ignores case. With country "All", category "News" and query " bbc ", the query trims
    // to "bbc", so a News channel named "BBC World" from any country passes.
    val channels = uiState.allChannels.filter { ch ->
        (uiState.selectedCountry == "All" || ch.country == uiState.selectedCountry) &&
            (uiState.selectedCategory == "All" || ch.category == uiState.selectedCategory) &&
            (query.isEmpty() || ch.name.contains(query, ignoreCase = true))
    }
    Column(Modifier.fillMaxSize().background(ClickSubColors.black).padding(16.dp)) {
        Text("Live TV", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // The field shows the untrimmed query, so typed spaces stay visible. Only the filter above
        // trims it.
        OutlinedTextField(
            value = uiState.searchQuery,
            onValueChange = onSearch,
            label = { Text("Search channels") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        )
        // A chip is highlighted only when its label equals the selected value exactly. A selection
        // missing from the list leaves no chip highlighted.
        ChoiceChipRow(uiState.countries, uiState.selectedCountry, onCountry)
        ChoiceChipRow(uiState.categories, uiState.selectedCategory, onCategory)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The branch order matters. The spinner appears only while loading with nothing loaded
            // yet, so a reload keeps the current grid. The error text appears only when the
            // filtered list is empty, so an error is hidden whenever some channels match.
            when {
                uiState.isLoading && uiState.allChannels.isEmpty() -> CircularProgressIndicator(color = ClickSubColors.red)
                channels.isEmpty() -> Text(uiState.error ?: "No channels found", color = ClickSubColors.textMuted)
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // No key is given, so tiles are identified by position and a reordered list
                    // recomposes by index.
                    items(channels) { ch ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // LiveChannelSelectAction, built from the callback and this channel,
                            // is passed as the tile's click handler. WatchScreen uses the same
                            // wrapper for its channel list.
                            CircleLiveChannelCard(ch, onClick = LiveChannelSelectAction(onChannelClick, ch))
                            // The name is cut to one line with an ellipsis, so long names don't
                            // change the row height in the grid.
                            Text(
                                ch.name, color = Color.White, fontSize = 12.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One row of labelled chips, the chosen one selected; a click reports its label. */
@Composable
internal fun ChoiceChipRow(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Shared with SearchScreen, which passes "" as the selected value so that none of its
    // recent-search chips are highlighted.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip reports its own label. If two options carry the same label, both show as
        // selected whenever that label is chosen.
        items(options) { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(option) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = ClickSubColors.surface,
                    labelColor = ClickSubColors.textMuted,
                    selectedContainerColor = ClickSubColors.red,
                    selectedLabelColor = Color.White,
                ),
                border = null,
            )
        }
    }
}

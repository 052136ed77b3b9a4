/*
 * Search page: a query field and type chips over a poster grid. With a blank query it shows the
 * recent searches (each one runs again on click, with a clear action) and the trending titles;
 * otherwise the results. The query and results live in SearchUiState; actions go out by callback.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.ui.components.PosterCard
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.SearchUiState

/** Chip labels by subject type as the search API reads it: 0 all, 1 movies, 2 series. */
private val SEARCH_TYPES = listOf("All", "Movies", "Series")

/**
 * Stateless search page. The query, type filter, results and trending list all come from uiState.
 * Typing and clicking a recent chip both go through onQueryChange, so the caller runs a search the
 * same way for both.
 */
@Composable
fun SearchScreen(
    uiState: SearchUiState,
    recentSearches: List<String>,
    onQueryChange: (String) -> Unit,
    onTypeChange: (Int) -> Unit,
    onClearRecent: () -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onClose: () -> Unit,
) {
    // A blank or whitespace-only query switches to trending mode, even when older results are
    // still present in uiState.
    val showTrending = uiState.query.isBlank()
    Column(Modifier.fillMaxSize().background(ClickSubColors.black).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = uiState.query,
                onValueChange = onQueryChange,
                label = { Text("Search") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) { Text("Close", color = Color.White) }
        }
        // The filter index picks the chip: 2 selects "Series", and an out-of-range value such as 5
        // or -1 falls back to "All". A click maps the label back, so "Movies" reports 1.
        ChoiceChipRow(SEARCH_TYPES, SEARCH_TYPES.getOrElse(uiState.subjectTypeFilter) { "All" }) {
            onTypeChange(SEARCH_TYPES.indexOf(it))
        }
        // The spinner and error sit above the grid instead of replacing it, so the previous
        // trending list or results stay visible during a load.
        if (uiState.isLoading) CircularProgressIndicator(color = ClickSubColors.red, modifier = Modifier.padding(8.dp))
        uiState.error?.let { Text(it, color = ClickSubColors.textMuted) }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            if (showTrending && recentSearches.isNotEmpty()) {
                // maxLineSpan makes the header span the whole row, so it is not laid out as a
                // poster cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Recent searches", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton(onClick = onClearRecent) { Text("Clear", color = ClickSubColors.red) }
                    }
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Passing "" as selected leaves every chip unhighlighted. A click sends the
                    // saved query to onQueryChange, which also makes showTrending false and hides
                    // this section.
                    ChoiceChipRow(recentSearches, "", onQueryChange)
                }
            }
            if (showTrending) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("Trending", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The same grid slot shows trending or results. A non-blank query with no results
            // leaves the grid empty, with only the error text, if any, above it.
            items(if (showTrending) uiState.trending else uiState.results) { item ->
                PosterCard(item, onClick = { onItemClick(item) })
            }
        }
    }
}

/*
 * Renders a catalog page with a header (back button and title), a strip of genre chips and a
 * scrolling content area, all driven by the passed CatalogUiState and reporting every user action
 * through the callbacks, so the screen keeps no state of its own. The content area shows a centred
 * spinner only during a first load. Otherwise it builds one lazy list that can start with a hero
 * and the first two feed sections, followed by a grid of every item from every section. Grid rows
 * are made by flattening the sections, dropping repeated subjectIds and chunking by the column
 * count.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.ui.components.HeroBillboard
import com.cylevex.app.ui.components.MediaSectionRow
import com.cylevex.app.ui.components.PosterCard
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.CatalogUiState
import com.cylevex.app.util.rememberIsTv

/**
 * The "ALL" chip is the unfiltered choice and is the one highlighted when no genre is selected.
 */
private val CATALOG_GENRES = listOf("ALL", "Action", "Comedy", "Drama", "Sci-Fi", "Thriller", "Horror", "Romance", "Animation")

@Composable
fun CatalogScreen(
    title: String,
    uiState: CatalogUiState,
    myListIds: Set<String>,
    showHeroAndSections: Boolean = true,
    onBack: () -> Unit,
    onGenreSelect: (String) -> Unit,
    onPlayClick: (MediaItem) -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onToggleMyList: (MediaItem) -> Unit,
) {
    val isTv = rememberIsTv()
    // The same column count drives both the chunking of grid rows and their rendering, so the two
    // always agree.
    val cols = if (isTv) 5 else 3

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ClickSubColors.black)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ClickSubColors.black)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.KeyboardArrowDown, "Back", Modifier.size(28.dp)) }
            Spacer(Modifier.width(6.dp))
            Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        }
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(CATALOG_GENRES) { genre ->
                val selected = (uiState.selectedGenre ?: "ALL") == genre
                AssistChip(
                    onClick = { onGenreSelect(genre) },
                    label = { Text(genre) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = if (selected) ClickSubColors.red else ClickSubColors.surface,
                        labelColor = if (selected) Color.White else ClickSubColors.textMuted,
                    ),
                    border = null,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp)),
                )
            }
        }
        // weight(1f) gives this box the height left below the header row and the chip strip.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The spinner needs both conditions, so a reload that already has sections keeps
            // showing them instead of the spinner.
            if (uiState.isLoading && uiState.feed.sections.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ClickSubColors.red)
                }
            } else {
                // distinctBy keeps the first item for each subjectId. For example, sections [a,b]
                // and [b,c,d,e] flatten to a,b,c,d,e, and with 3 columns that gives rows [a,b,c]
                // and [d,e].
                val rows = uiState.feed.sections.flatMap { it.items }.distinctBy { it.subjectId }.chunked(cols)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 96.dp),
                ) {
                    // The hero and the home sections only appear when showHeroAndSections is true;
                    // otherwise the list holds just the grid.
                    if (showHeroAndSections) {
                        item {
                            HeroBillboard(
                                items = uiState.feed.heroItems,
                                myListIds = myListIds,
                                onPlayClick = onPlayClick,
                                onInfoClick = onItemClick,
                                onToggleMyList = onToggleMyList,
                            )
                        }
                    }
                    if (showHeroAndSections) {
                        // take(2) returns fewer sections, or none, when the feed is shorter. Items
                        // in these sections also appear in the grid below.
                        val heroSections = uiState.feed.sections.take(2)
                        // Each key joins the screen title and the section title, so items are told
                        // apart by section title.
                        items(heroSections.size, key = { "${title}_${heroSections[it].title}" }) { index ->
                            MediaSectionRow(heroSections[index], onItemClick)
                        }
                    }
                    // The grid, and its header when shown, are skipped when no section has any
                    // items.
                    if (rows.isNotEmpty()) {
                        if (showHeroAndSections) {
                            item {
                                CatalogSectionHeader(title)
                            }
                        }
                        // Each row gets the whole row list, the column count and its own index,
                        // rather than a single row.
                        items(rows.size) { index ->
                            CatalogSectionRow(rows, cols, index, onItemClick)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogSectionHeader(title: String) {
    Text("All $title", Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.titleLarge)
}

/**
 * One grid row: the posters of rows[index], with empty cells after a short last row so the
 * columns stay aligned.
 */
@Composable
private fun CatalogSectionRow(rows: List<List<MediaItem>>, cols: Int, index: Int, onItemClick: (MediaItem) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        rows[index].forEach { item -> PosterCard(item, onClick = { onItemClick(item) }, modifier = Modifier.weight(1f)) }
        repeat(cols - rows[index].size) { Spacer(Modifier.weight(1f)) }
    }
}

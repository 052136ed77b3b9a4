/*
 * Platforms (18+) page. With no platform chosen it shows the directory; a click chooses one. With a
 * platform chosen it shows that platform's feed as a poster grid with a "Load more" button while
 * more pages exist, and a back button that returns to the directory.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.ClickSubPlatform
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.ui.components.PosterCard
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.PlatformsUiState

/**
 * Stateless page that switches mode on selectedPlatform: null shows the platform directory, and
 * any other value shows that platform's feed. All changes go out through the callbacks, and
 * onSelectPlatform(null) is the only way back.
 */
@Composable
fun PlatformsScreen(
    uiState: PlatformsUiState,
    onSelectPlatform: (ClickSubPlatform?) -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (MediaItem) -> Unit,
) {
    val platform = uiState.selectedPlatform
    // Loading and error are chosen per mode. The directory uses isLoading and error, and the feed
    // uses isLoadingContent and contentError, so a failed feed never shows its message over the
    // directory.
    val loading = if (platform == null) uiState.isLoading else uiState.isLoadingContent
    val error = if (platform == null) uiState.error else uiState.contentError
    Column(Modifier.fillMaxSize().background(ClickSubColors.black).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back reports null rather than popping navigation, so leaving the feed depends on the
            // caller clearing selectedPlatform.
            if (platform != null) TextButton(onClick = { onSelectPlatform(null) }) { Text("Back", color = Color.White) }
            Text(platform?.name ?: "Platforms", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        // The error is shown above the grid, not in place of it, so already loaded items stay
        // visible under the message.
        error?.let { Text(it, color = ClickSubColors.textMuted) }
        // A first load replaces the whole grid with a spinner. Paging uses isLoadingMore instead,
        // so loaded posters stay on screen while more are fetched.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ClickSubColors.red) }
        } else LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Each platform is wrapped in a MediaItem built from its uid, name and poster URL, so
            // the same PosterCard draws directory entries and feed items.
            if (platform == null) {
                // A platform is drawn as a poster card, its name as the title.
                items(uiState.platforms) { p ->
                    PosterCard(MediaItem(p.uid, p.name, p.posterUrl), onClick = { onSelectPlatform(p) })
                }
            } else {
                items(uiState.platformItems) { item ->
                    PosterCard(item, onClick = { onItemClick(item) })
                }
                // The button spans the full row and is disabled while isLoadingMore is true, so it
                // can't fire again until that flag clears. When hasMore is false it disappears.
                if (uiState.hasMore) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Button(
                            onClick = onLoadMore,
                            enabled = !uiState.isLoadingMore,
                            colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (uiState.isLoadingMore) "Loading…" else "Load more") }
                    }
                }
            }
        }
    }
}

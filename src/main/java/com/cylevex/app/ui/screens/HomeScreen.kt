/*
 * Renders the home catalog screen: a fixed header with a branding row and filter chips over a
 * lazily scrolled feed, plus two bottom sheets for picking a genre or an audio language. It holds
 * no catalog data itself. Feed, filter, language and genre selection all arrive through
 * parameters, and every change is sent out through the callbacks. Locally it only remembers the
 * list scroll state, derives an isScrolled flag that swaps the search button's position and hides
 * the top row, and tracks which picker sheet is open. Genre options come from the unfiltered feed;
 * the rows shown come from filteredFeed.
 */
package com.cylevex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.HomeFeed
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.components.ClickSubWordmark
import com.cylevex.app.ui.components.ContinueWatchingRow
import com.cylevex.app.ui.components.HeroBillboard
import com.cylevex.app.ui.components.LiveChannelsRow
import com.cylevex.app.ui.components.MediaSectionRow
import com.cylevex.app.ui.components.RecentUploadsRow
import com.cylevex.app.ui.components.HomeLoadingSkeleton
import com.cylevex.app.ui.components.ServerErrorBanner
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.HomeFilter
import com.cylevex.app.ui.viewmodel.HomeUiState

/**
 * Options and their order for the audio language sheet. "All" is the value that means no language
 * filter: the chip compares against it exactly and shows its generic label, and the sheet shows it
 * as "All Languages".
 */
private val AUDIO_LANGUAGES = listOf(
    "All", "Bengali", "Hindi", "English", "Tamil", "Telugu", "Korean", "Japanese", "Spanish"
)

/**
 * Picking a genre or language only calls back and closes the sheet, so the screen updates when the
 * caller supplies a new uiState and filteredFeed. Whether tapping an active chip clears its filter
 * is decided by the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    uiState: HomeUiState,
    filteredFeed: HomeFeed,
    liveChannels: List<LiveChannel>,
    myListIds: Set<String>,
    watchHistory: List<WatchProgress>,
    currentBaseUrl: String,
    onFilterChange: (HomeFilter) -> Unit,
    onCategorySelect: (String?) -> Unit,
    onLanguageSelect: (String) -> Unit,
    onSearchClick: () -> Unit,
    onOpenPremium: () -> Unit,
    onLiveChannelClick: (LiveChannel) -> Unit,
    onPlayClick: (MediaItem) -> Unit,
    onResumeProgress: (WatchProgress) -> Unit,
    onRemoveProgress: (WatchProgress) -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onToggleMyList: (MediaItem) -> Unit,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Visibility flags for the two sheets. They are held with remember, not rememberSaveable, so
    // an open sheet is closed again after the activity is recreated.
    var showCategoriesSheet by remember { mutableStateOf(false) }
    var showLanguageSheet by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // pixel. For example, index 0 with offset 70 is not scrolled, offset 71 is, and any offset
    // with index 1 or more is.
    val isScrolled by remember {
        // Index 0 is always the banner, so this checks how far the banner has moved out of view.
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 70 }
    }

    // Recomputed only when uiState.feed changes, and built from the full feed rather than
    // filteredFeed, so a genre stays pickable while another filter hides it. Genres from every
    // item are merged, de-duplicated and sorted. For example, items tagged [Drama, Action] and
    // [Action] give [Action, Drama].
    val mutableCategories = remember(uiState.feed) {
        val fromFeed = uiState.feed.sections
            .flatMap { it.items }
            .flatMap { it.genres }
            .distinct()
            .sorted()
        // The fixed genre list is used only when the feed carries no genres at all, for example
        // while it is still empty during the first load.
        fromFeed.ifEmpty { listOf("Action", "Adventure", "Comedy", "Crime", "Drama", "Fantasy", "Horror", "Romance", "Sci-Fi", "Thriller") }
    }

    // The header sits above a box weighted to take the remaining height, so only the box contents
    // scroll and the chips stay reachable.
    Column(
        Modifier
            .fillMaxSize()
            .background(ClickSubColors.black)
            .statusBarsPadding()
    ) {
        // Transparent header
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.Transparent)
                .padding(top = 4.dp, bottom = 6.dp)
        ) {
            // Top nav row (logo, premium, search); hidden once the list is scrolled
            AnimatedVisibility(
                visible = !isScrolled,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // The wrapper keeps the top row and the spacer under it in one animated block, so
                // both collapse together when the list scrolls.
                Column {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ClickSubWordmark(fontSize = 21)
                            // The badge appears only in demo mode and opens settings, the same
                            // place the error banner sends the user.
                            if (uiState.isDemoMode) {
                                Spacer(Modifier.width(8.dp))
                                Box(
                                    Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(ClickSubColors.red.copy(alpha = 0.88f))
                                        .clickable { onOpenSettings() }
                                        .padding(horizontal = 7.dp, vertical = 3.dp)
                                ) {
                                    // Fixed label for the demo badge.
                                    Text("Preview • Connect API", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        // Right-hand group of the top row. Its search button is the one shown
                        // while the list is at the top.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Gold premium pill
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(Color(0x33FFB300))
                                    .border(1.dp, Color(0xFFFFD54F), RoundedCornerShape(50))
                                    .clickable { onOpenPremium() }
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(Icons.Default.WorkspacePremium, "Premium", Modifier.size(14.dp), tint = Color(0xFFFFD54F))
                                    Text("Premium", color = Color(0xFFFFD54F), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                                }
                            }

                            // Search icon on the right
                            IconButton(onClick = onSearchClick, modifier = Modifier.size(34.dp)) {
                                // Search button while unscrolled; a second button further down
                                // takes over once the top row is hidden.
                                Icon(Icons.Default.Search, "Search", tint = Color.White)
                            }
                        }
                    }

                    Spacer(Modifier.height(5.dp))
                }
            }

            // Filter chips row
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent)
                    .padding(start = 16.dp, end = if (isScrolled) 8.dp else 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighted so the chips take whatever width the trailing search button leaves.
                // With horizontalScroll the chips scroll sideways instead of wrapping when they do
                // not fit.
                Row(
                    Modifier
                        .weight(1f)
                        .background(Color.Transparent)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each plain chip counts as selected only while uiState.filter equals its
                    // filter. A tap just reports that filter, so at most one of these chips is
                    // highlighted at a time.
                    FilterChipPill("বাংলা ডাব", uiState.filter == HomeFilter.BANGLA_DUB) { onFilterChange(HomeFilter.BANGLA_DUB) }
                    // Selects HomeFilter.INDIAN.
                    FilterChipPill("Indian", uiState.filter == HomeFilter.INDIAN) { onFilterChange(HomeFilter.INDIAN) }
                    // This chip is bound to HomeFilter.PLATFORMS, not to a filter named after its
                    // label.
                    FilterChipPill("18+", uiState.filter == HomeFilter.PLATFORMS) { onFilterChange(HomeFilter.PLATFORMS) }
                    // The language chip is driven by selectedLanguage, separate from HomeFilter,
                    // so it can be highlighted together with a filter chip. It shows the chosen
                    // language as its label and opens the sheet instead of calling back directly.
                    FilterChipPill(
                        label = if (uiState.selectedLanguage == "All") "Language" else uiState.selectedLanguage,
                        selected = uiState.selectedLanguage != "All",
                        hasDropdown = true
                    ) { showLanguageSheet = true }
                    // Selects HomeFilter.MY_LIST.
                    FilterChipPill("My List", uiState.filter == HomeFilter.MY_LIST) { onFilterChange(HomeFilter.MY_LIST) }
                    // A null category means no genre filter; the chip then reads "Genre" and stays
                    // unhighlighted.
                    FilterChipPill(
                        label = uiState.selectedCategory ?: "Genre",
                        selected = uiState.selectedCategory != null,
                        hasDropdown = true
                    ) { showCategoriesSheet = true }
                }

                // Place search icon button at the right if scrolled
                AnimatedVisibility(visible = isScrolled) {
                    // Same action as the top-row search button, shown here only while the top row
                    // is hidden.
                    IconButton(onClick = onSearchClick, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Default.Search, "Search", tint = Color.White)
                    }
                }
            }
        }

        // Only the catalog contents scroll; header/filters stay fixed.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The branches are checked in order. The skeleton and the error banner replace the
            // list only while the feed has no sections, so cached sections stay visible during a
            // reload. An error with sections present falls through to the list and is not shown
            // here.
            when {
                uiState.isLoading && uiState.feed.sections.isEmpty() -> HomeLoadingSkeleton()
                uiState.error != null && uiState.feed.sections.isEmpty() ->
                    ServerErrorBanner(currentBaseUrl, uiState.error, onRetry, onOpenSettings)
                else -> {
                    // The first section titled "Recent Uploads", in any letter case, gets its own
                    // row style. The title match is the only link to it.
                    val recentUploadsSection = filteredFeed.sections
                        .firstOrNull { it.title.equals("Recent Uploads", ignoreCase = true) }
                    // Every section with that title is removed here, so a second matching section
                    // is dropped, not shown as a normal row. Titles also serve as item keys below
                    // and in the recent uploads row. LazyColumn needs unique keys, so the
                    // remaining section titles must not repeat.
                    val remainingSections = filteredFeed.sections
                        .filter { !it.title.equals("Recent Uploads", ignoreCase = true) }

                    // The bottom padding leaves 96dp of empty space after the last row.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 96.dp)
                    ) {
                        // The banner is always the first item and takes the filtered feed. The
                        // isScrolled check relies on it being item 0.
                        item {
                            HeroBillboard(
                                filteredFeed.heroItems,
                                myListIds,
                                onPlayClick = onPlayClick,
                                onInfoClick = onItemClick,
                                onToggleMyList = onToggleMyList
                            )
                        }
                        // Live channels show only on the unfiltered view: filter ALL and no genre
                        // picked. Any filter or genre hides the row.
                        if (liveChannels.isNotEmpty() && uiState.filter == HomeFilter.ALL && uiState.selectedCategory == null) {
                            item {
                                LiveChannelsRow(liveChannels, onLiveChannelClick)
                            }
                        }
                        // No item is added when the filtered feed has no recent uploads section.
                        recentUploadsSection?.let { section ->
                            item(key = section.title) {
                                RecentUploadsRow(section, onItemClick)
                            }
                        }
                        // Continue watching follows the same rule as live channels. Resume and
                        // remove are forwarded unchanged.
                        if (watchHistory.isNotEmpty() && uiState.filter == HomeFilter.ALL && uiState.selectedCategory == null) {
                            item {
                                ContinueWatchingRow(
                                    watchHistory,
                                    { onResumeProgress(it) },
                                    { onRemoveProgress(it) }
                                )
                            }
                        }
                        
                        // Render all the dynamic content rows in series
                        items(remainingSections.size, key = { remainingSections[it].title }) { index ->
                            MediaSectionRow(remainingSections[index], onItemClick)
                        }
                    }
                }
            }
        }
    }

    // Genre picker sheet
    if (showCategoriesSheet) {
        // Closing the sheet by swipe or outside tap only hides it; the selected category stays as
        // it was.
        ModalBottomSheet(
            onDismissRequest = { showCategoriesSheet = false },
            containerColor = ClickSubColors.surface,
            contentColor = ClickSubColors.white
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Text("Browse by Genre", color = ClickSubColors.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                
                // Choosing "All Genres" sends null, which clears the genre filter, and it is
                // highlighted whenever no genre is set.
                Text(
                    text = "All Genres",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The selection is reported before the sheet is hidden. Both happen in
                            // the same click, so the sheet never stays open after a pick.
                            onCategorySelect(null)
                            showCategoriesSheet = false
                        }
                        .padding(vertical = 10.dp),
                    color = if (uiState.selectedCategory == null) ClickSubColors.red else ClickSubColors.textSecondary,
                    fontSize = 16.sp,
                    fontWeight = if (uiState.selectedCategory == null) FontWeight.Bold else FontWeight.Normal
                )

                // Every genre is laid out at once in a plain Column, not lazily.
                mutableCategories.forEach { genre ->
                    val isActive = uiState.selectedCategory == genre
                    Text(
                        text = genre,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onCategorySelect(genre)
                                showCategoriesSheet = false
                            }
                            .padding(vertical = 10.dp),
                        color = if (isActive) ClickSubColors.red else ClickSubColors.textSecondary,
                        fontSize = 16.sp,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Audio language picker sheet
    if (showLanguageSheet) {
        ModalBottomSheet(
            onDismissRequest = { showLanguageSheet = false },
            containerColor = ClickSubColors.surface,
            contentColor = ClickSubColors.white
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                Text("Filter by Audio Language", color = ClickSubColors.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                
                AUDIO_LANGUAGES.forEach { lang ->
                    val isSelected = uiState.selectedLanguage.equals(lang, ignoreCase = true)
                    // Only the shown text changes. The callback always receives the raw list
                    // value, for example "All", not "All Languages".
                    val displayTxt = if (lang == "All") "All Languages" else if (lang == "Bengali") "Bengali (বাংলা ডাব)" else lang
                    
                    Text(
                        text = displayTxt,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Same order as the genre sheet: report the choice, then close.
                                onLanguageSelect(lang)
                                showLanguageSheet = false
                            }
                            .padding(vertical = 11.dp),
                        color = if (isSelected) ClickSubColors.red else ClickSubColors.textSecondary,
                        fontSize = 16.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Pill-shaped chip used for every entry in the filter row. It keeps no state: selected only
 * changes its colours, and onClick is left to the caller.
 */
@Composable
private fun FilterChipPill(
    label: String,
    selected: Boolean,
    hasDropdown: Boolean = false,
    onClick: () -> Unit
) {
    // The fixed 32dp height with a fully rounded clip keeps every chip the same size. A selected
    // chip inverts to a white fill with dark text, and an unselected one is a translucent black
    // fill with a faint border.
    Box(
        Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(50))
            .background(if (selected) Color.White else Color.Black.copy(alpha = 0.62f))
            .border(
                1.dp,
                if (selected) Color.White else ClickSubColors.textSecondary.copy(alpha = 0.55f),
                RoundedCornerShape(50)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without wrapping and limited to one line, a long language or genre name widens the
            // chip rather than making it taller. The row scrolls sideways to absorb the extra
            // width.
            Text(
                label,
                color = if (selected) ClickSubColors.black else ClickSubColors.white,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1
            )
            // The arrow marks chips that open a sheet, and its tint follows the text colour so it
            // stays readable on both fills.
            if (hasDropdown) {
                Spacer(Modifier.width(2.dp))
                Icon(
                    Icons.Default.ArrowDropDown,
                    null,
                    Modifier.size(16.dp),
                    tint = if (selected) ClickSubColors.black else ClickSubColors.white
                )
            }
        }
    }
}

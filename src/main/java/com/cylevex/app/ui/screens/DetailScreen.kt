/*
 * Renders the detail page for one movie or series from a DetailUiState. It shows a spinner, the
 * content list or an error panel, and draws a stream-resolving overlay on top of all of them.
 * DetailScreen holds no data logic: play, download, season pick, dub change, My List toggle and
 * back all leave through its callbacks. Only the like flag, the season menu's open state and the
 * dub index live here. The content is one LazyColumn: first the banner block, then the action row,
 * then for series a season header and one EpisodeRowItem per episode of the selected season.
 * DetailActionItem and EpisodeRowItem only draw and forward clicks.
 */
package com.cylevex.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.MediaType
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.DetailUiState
import com.cylevex.app.util.tvFocusHighlight

/**
 * Draws the whole screen from its parameters and never changes uiState itself, so a season pick or
 * dub change shows only after the caller supplies a new DetailUiState. The play and download
 * callbacks take the detail, then the season number, then the episode number, in that order. Both
 * numbers are null for a movie.
 */
@Composable
fun DetailScreen(
    uiState: DetailUiState,
    isInMyList: Boolean,
    onBack: () -> Unit,
    onPlayMovieOrEpisode: (MediaDetail, Int?, Int?) -> Unit,
    onDownload: (MediaDetail, Int?, Int?) -> Unit,
    onToggleMyList: (MediaItem) -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectDub: (String) -> Unit,
    onRelatedClick: (MediaItem) -> Unit
) {
    // Captured during composition because the share click runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // "Like" is local UI state only.
    var liked by remember { mutableStateOf(false) }
    // Held at screen level rather than inside the season header item, so it survives that lazy
    // item leaving composition. The header row sets it true, and dismissal or a season pick sets
    // it false.
    var seasonDropdownExpanded by remember { mutableStateOf(false) }

    // Null while nothing is loaded or after a failure. In that case the top bar shows an empty
    // title and the body falls through to the loading or error branch.
    val detail = uiState.detail

    // Later children of a Box draw above earlier ones, so the stream overlay at the end of this
    // Box covers the column below it.
    Box(modifier = Modifier.fillMaxSize().background(ClickSubColors.black)) {
        // statusBarsPadding keeps the top bar clear of the system status bar; the black outer Box
        // still paints behind it.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Top App Bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ClickSubColors.black)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button only calls onBack; tvFocusHighlight gives it a circular focus
                // outline for remote-style navigation.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.tvFocusHighlight(CircleShape)
                ) {
                    Icon(
                        imageVector = Icons.Default.ChevronLeft,
                        contentDescription = "Back",
                        tint = ClickSubColors.textSecondary,
                        modifier = Modifier.size(28.dp)
                    )
                }
                Spacer(modifier = Modifier.width(6.dp))
                // weight(1f) gives the title all width left after the back button, and one line
                // with an ellipsis keeps long titles from wrapping the bar.
                Text(
                    text = detail?.title ?: "",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Main Scrollable Content
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Loading is checked first, so the spinner wins even if a detail from an earlier
                // load is still present. When not loading, a non-null detail picks the list;
                // otherwise the error panel shows.
                if (uiState.isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = ClickSubColors.red)
                    }
                } else if (detail != null) {
                    // A title counts as a series either by its type or by having any seasons, so a
                    // detail with seasons gets the series layout whatever its mediaType.
                    val isSeries = detail.mediaType == MediaType.TV_SERIES || detail.seasons.isNotEmpty()
                    // Falls back to the first season when uiState.selectedSeason matches none, for
                    // example selectedSeason 5 with seasons 1 to 3 shows season 1. It is null only
                    // when the detail has no seasons.
                    val selectedSeasonData = detail.seasons.find { it.seasonNumber == uiState.selectedSeason }
                        ?: detail.seasons.firstOrNull()

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 48.dp)
                    ) {
                        // Section 1: Banner, subheader, description and play button
                        item {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // For a series this is the title of the selected season's first
                                // episode, or "Episode 1" when that season has no episodes or
                                // there is no season data.
                                val episodeStr = if (isSeries) {
                                    selectedSeasonData?.episodes?.firstOrNull()?.title ?: "Episode 1"
                                } else {
                                    "Movie"
                                }

                                // The season number is padded to two digits, so 3 gives "S03 • "
                                // and 12 gives "S12 • "; with no season data it reads "S01 • ".
                                // Movies get an empty prefix, so the line reads "Reacting to
                                // Movie".
                                val seasonStr = if (isSeries) {
                                    "S${selectedSeasonData?.seasonNumber?.toString()?.padStart(2, '0') ?: "01"} • "
                                } else ""

                                // Uses the backdrop, or the poster when the backdrop is blank. The
                                // fixed 16:9 box with its own background keeps the layout from
                                // jumping while the image loads or when both URLs are blank.
                                AsyncImage(
                                    model = detail.backdropUrl.ifBlank { detail.posterUrl },
                                    contentDescription = detail.title,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(16f / 9f)
                                        .background(ClickSubColors.surfaceElevated)
                                )

                                // One line with an ellipsis, so a long episode title cannot push
                                // the description down.
                                Text(
                                    text = "Reacting to $seasonStr$episodeStr",
                                    color = ClickSubColors.textSecondary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                                )

                                // Description text block
                                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                                    // The overview has no line limit, so the whole text is shown
                                    // and the play button below moves down with it.
                                    Text(
                                        text = detail.description,
                                        color = ClickSubColors.textSecondary,
                                        fontSize = 13.sp,
                                        lineHeight = 18.sp
                                    )
                                    
                                    // A series with no season data matches neither branch, so no
                                    // play button appears at all.
                                    if (isSeries && selectedSeasonData != null) {
                                        Spacer(modifier = Modifier.height(12.dp))
                                        // Play Now for a series always starts the first episode of
                                        // the selected season; if that season has no episodes the
                                        // click does nothing.
                                        Button(
                                            onClick = {
                                                val epToPlay = selectedSeasonData.episodes.firstOrNull()
                                                if (epToPlay != null) {
                                                    // The season number goes before the episode number,
                                                    // matching the callback's parameter order.
                                                    onPlayMovieOrEpisode(detail, epToPlay.seasonNumber, epToPlay.episodeNumber)
                                                }
                                            },
                                            colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                                            shape = RoundedCornerShape(4.dp),
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(48.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.PlayArrow,
                                                contentDescription = null,
                                                tint = ClickSubColors.white,
                                                modifier = Modifier.size(24.dp)
                                            )
                                            Spacer(modifier = Modifier.width(8.dp))
                                            Text(
                                                text = "Play Now",
                                                color = ClickSubColors.white,
                                                fontSize = 16.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    } else if (!isSeries) {
                                        // Movies get a play button that passes null for both
                                        // episode and season.
                                        Spacer(modifier = Modifier.height(12.dp))
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            // Play button
                                            Button(
                                                onClick = { onPlayMovieOrEpisode(detail, null, null) },
                                                colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red),
                                                shape = RoundedCornerShape(8.dp),
                                                modifier = Modifier.height(50.dp).padding(end = 12.dp)
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Default.PlayArrow,
                                                    contentDescription = null,
                                                    tint = ClickSubColors.white,
                                                    modifier = Modifier.size(24.dp)
                                                )
                                                Spacer(modifier = Modifier.width(4.dp))
                                                Text(
                                                    text = "Play Now",
                                                    color = ClickSubColors.white,
                                                    fontSize = 16.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                    }
                                }
                                
                                // Gap between the banner block and the action row that follows in
                                // the next list item.
                                Spacer(modifier = Modifier.height(16.dp))
                            }
                        }

                        // Section 2: Action items (like, dub, my list, download, share)
                        item {
                            // Falls back to SUB and DUB when the detail lists no dubs, so dubs is
                            // never empty and the mod calls below never divide by zero.
                            val dubs = detail.audioDubs.ifEmpty { listOf("SUB", "DUB") }
                            // This index is saved with this list item, so it starts at 0 and
                            // survives the item scrolling out of view. It is not read back from
                            // uiState, so the shown option can differ from what the caller last
                            // stored.
                            var dubIndex by rememberSaveable { mutableIntStateOf(0) }

                            // Five actions share the row evenly. The dub button steps the index
                            // with wrap-around and reports the new option. With [SUB, DUB] it
                            // first shows SUB without any callback. A click sets index 1, shows
                            // DUB and sends "DUB"; the next click wraps to 0 and sends "SUB". The
                            // bookmark's icon and tint follow isInMyList, so it flips only after
                            // the caller updates that flag.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceEvenly
                            ) {
                                // Like Thumb
                                DetailActionItem(
                                    icon = Icons.Default.ThumbUp,
                                    label = "Like",
                                    tint = if (liked) ClickSubColors.red else ClickSubColors.textSecondary,
                                    onClick = { liked = !liked }
                                )

                                // Dub / Subtitles: cycles through the available options
                                DetailActionItem(
                                    icon = Icons.Default.Subtitles,
                                    label = dubs[dubIndex.mod(dubs.size)],
                                    tint = ClickSubColors.textSecondary,
                                    onClick = {
                                        dubIndex = (dubIndex + 1).mod(dubs.size)
                                        onSelectDub(dubs[dubIndex])
                                    }
                                )

                                // My List (Bookmark)
                                DetailActionItem(
                                    icon = if (isInMyList) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                                    label = "My List",
                                    tint = if (isInMyList) Color(0xFFFFC107) else ClickSubColors.textSecondary,
                                    onClick = { onToggleMyList(detail.toMediaItem()) }
                                )

                                // Download
                                DetailActionItem(
                                    icon = Icons.Default.FileDownload,
                                    label = "Download",
                                    tint = ClickSubColors.textSecondary,
                                    onClick = {
                                        if (isSeries) {
                                            // Mirrors Play Now: a series downloads the first
                                            // episode of the selected season, and an empty season
                                            // or missing season data makes the click do nothing.
                                            val epToDownload = selectedSeasonData?.episodes?.firstOrNull()
                                            if (epToDownload != null) {
                                                onDownload(detail, epToDownload.seasonNumber, epToDownload.episodeNumber)
                                            }
                                        } else {
                                            // Movies download with null episode and season
                                            // numbers.
                                            onDownload(detail, null, null)
                                        }
                                    }
                                )

                                // Share
                                DetailActionItem(
                                    icon = Icons.Default.Share,
                                    label = "Share",
                                    tint = ClickSubColors.textSecondary,
                                    onClick = {
                                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            // Shares plain text holding only the title; the
                                            // chooser gets a null title, so the system supplies
                                            // its own heading.
                                            putExtra(Intent.EXTRA_TEXT, detail.title)
                                        }
                                        context.startActivity(Intent.createChooser(shareIntent, null))
                                    }
                                )
                            }
                        }

                        // The header and episode list need at least one season. Inside this block
                        // selectedSeasonData is therefore non-null, because it falls back to the
                        // first season.
                        if (isSeries && detail.seasons.isNotEmpty()) {
                            // Section 3: Season Selector Header
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Season dropdown button selection box
                                    Box {
                                        // Modifier order matters here. clip comes first so border,
                                        // background and ripple stay inside the rounded shape.
                                        // padding comes last so the padded area is part of the
                                        // click target.
                                        Row(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(6.dp))
                                                .border(1.dp, ClickSubColors.red.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                                                .background(ClickSubColors.surface)
                                                .tvFocusHighlight(RoundedCornerShape(6.dp))
                                                .clickable { seasonDropdownExpanded = true }
                                                .padding(horizontal = 12.dp, vertical = 6.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // Shows the resolved season, which is the first season
                                            // when uiState.selectedSeason matched none.
                                            Text(
                                                text = "Season ${selectedSeasonData?.seasonNumber ?: ""}",
                                                color = ClickSubColors.white,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Icon(
                                                imageVector = Icons.Default.ExpandMore,
                                                contentDescription = null,
                                                tint = ClickSubColors.textSecondary,
                                                modifier = Modifier.size(20.dp)
                                            )
                                        }

                                        // Placed in the same Box as the button, so the menu
                                        // anchors to it. Its open state comes from the
                                        // screen-level flag.
                                        DropdownMenu(
                                            expanded = seasonDropdownExpanded,
                                            onDismissRequest = { seasonDropdownExpanded = false },
                                            modifier = Modifier.background(ClickSubColors.surface)
                                        ) {
                                            // One entry per season in the detail's order. The
                                            // active entry is the season actually displayed, which
                                            // is compared against the resolved data rather than
                                            // the raw uiState value.
                                            detail.seasons.forEach { season ->
                                                val isActive = season.seasonNumber == selectedSeasonData?.seasonNumber
                                                // Picking an entry reports the season number and
                                                // closes the menu; the episode list changes only
                                                // once the caller updates uiState.selectedSeason.
                                                DropdownMenuItem(
                                                    text = {
                                                        Text(
                                                            text = "Season ${season.seasonNumber}",
                                                            color = if (isActive) ClickSubColors.red else ClickSubColors.white,
                                                            fontSize = 14.sp,
                                                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
                                                        )
                                                    },
                                                    onClick = {
                                                        onSelectSeason(season.seasonNumber)
                                                        seasonDropdownExpanded = false
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // List of Episodes for active season
                            val episodes = selectedSeasonData?.episodes ?: emptyList()
                            // Keys join season and episode numbers, for example season 2 episode 7
                            // gives "ep_2_7". This lets rows keep their state across list changes.
                            // Each pair must appear only once, because LazyColumn rejects
                            // duplicate keys.
                            items(
                                count = episodes.size,
                                key = { index -> "ep_${episodes[index].seasonNumber}_${episodes[index].episodeNumber}" }
                            ) { index ->
                                val episode = episodes[index]
                                // Each row plays or downloads its own episode, unlike the header's
                                // Play Now and Download, which always use the season's first
                                // episode.
                                EpisodeRowItem(
                                    episode = episode,
                                    fallbackPoster = detail.posterUrl,
                                    fallbackBackdrop = detail.backdropUrl,
                                    onPlay = {
                                        onPlayMovieOrEpisode(detail, episode.seasonNumber, episode.episodeNumber)
                                    },
                                    onDownload = {
                                        onDownload(detail, episode.seasonNumber, episode.episodeNumber)
                                    }
                                )
                            }
                        }
                    }
                } else {
                    // Reached when not loading and no detail exists. It shows uiState.error or a
                    // generic message.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = uiState.error ?: "Unable to load title details",
                            color = ClickSubColors.textSecondary
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // This button reuses onBack rather than retrying, so leaving the screen is
                        // the only action offered.
                        Button(
                            onClick = onBack,
                            colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red)
                        ) {
                            Text("GO BACK")
                        }
                    }
                }
            }
        }

        // Full screen overlay while the stream is being resolved
        if (uiState.isResolvingStream) {
            // Shown whenever isResolvingStream is true, independent of isLoading. It dims the
            // whole screen, top bar included, and takes the taps meant for the buttons below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.65f))
                    .pointerInput(Unit) {},
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same spinner colour as the loading state, with a caption so the user can
                    // tell stream resolution from page loading.
                    CircularProgressIndicator(color = ClickSubColors.red)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Loading stream & subtitles...", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Icon-over-label button used in the action row. clip precedes clickable so the ripple stays
 * inside the rounded corners. The label doubles as the icon's content description, so the dub
 * button's announced text follows the shown option. Only the icon takes the tint; the label always
 * uses the secondary colour.
 */
@Composable
internal fun DetailActionItem(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = tint,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = ClickSubColors.textSecondary,
            fontSize = 11.sp
        )
    }
}

/**
 * One episode row: a thumbnail with a play badge, the numbered title and duration, a download
 * button, and up to two lines of overview. A click anywhere in the row calls onPlay. The download
 * IconButton handles its own click and calls onDownload instead.
 */
@Composable
private fun EpisodeRowItem(
    episode: EpisodeInfo,
    fallbackPoster: String,
    fallbackBackdrop: String,
    onPlay: () -> Unit,
    onDownload: () -> Unit
) {
    // Padding comes after clickable, so the row's margins are part of the play target, and the
    // focus outline wraps the whole row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusHighlight(RoundedCornerShape(8.dp))
            .clickable(onClick = onPlay)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Episode Thumbnail view card container
            Box(
                modifier = Modifier
                    .width(126.dp)
                    .height(74.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(ClickSubColors.surfaceElevated)
            ) {
                // The poster is drawn first as a bottom layer, so it shows until the chosen
                // thumbnail on top has loaded.
                if (fallbackPoster.isNotBlank()) {
                    AsyncImage(
                        model = fallbackPoster,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
                
                // Override with episode specific image if avail
                val thumbUrl = episode.thumbnailUrl.ifBlank { fallbackBackdrop }.ifBlank { fallbackPoster }
                // Picks the episode thumbnail, else the show backdrop, else the poster. For
                // example, a blank thumbnail with a set backdrop draws the backdrop over the
                // poster. When all are blank neither image draws and the elevated background
                // shows.
                if (thumbUrl.isNotBlank()) {
                    AsyncImage(
                        model = thumbUrl,
                        contentDescription = episode.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Play decorator
                Surface(
                    modifier = Modifier
                        .size(32.dp)
                        .align(Alignment.Center),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.65f),
                    border = BorderStroke(1.dp, Color.White)
                ) {
                    // Padding inside the 32dp circle keeps the arrow clear of the white border.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = ClickSubColors.white,
                        modifier = Modifier.padding(4.dp).fillMaxSize()
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight takes the width between thumbnail and download button, so the title wraps and
            // ellipsizes within it.
            Column(modifier = Modifier.weight(1f)) {
                // Prefixes the episode number, so episode 3 reads "3. " followed by its title,
                // capped at two lines.
                Text(
                    text = "${episode.episodeNumber}. ${episode.title}",
                    color = ClickSubColors.white,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The duration line is left out when blank, so such rows are shorter.
                if (episode.duration.isNotBlank()) {
                    Text(
                        text = episode.duration,
                        color = ClickSubColors.textMuted,
                        fontSize = 12.sp
                    )
                }
            }

            // Download for this episode only; the caller's callback decides what a download does.
            IconButton(onClick = onDownload) {
                Icon(
                    imageVector = Icons.Default.FileDownload,
                    contentDescription = "Download Episode",
                    tint = ClickSubColors.textSecondary,
                    modifier = Modifier.size(22.dp)
                )
            }
        }

        // Overview description below
        if (episode.overview.isNotBlank()) {
            // The overview sits under the whole row, spanning the thumbnail's width too, and is
            // cut at two lines.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = episode.overview,
                color = ClickSubColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

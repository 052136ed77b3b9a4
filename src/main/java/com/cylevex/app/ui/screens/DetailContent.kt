/*
 * Draws the detail header for one title inside a lazy list item: the title, a metadata line, play
 * and download buttons, the description, cast, genres, dub chips and an action row. A class takes
 * the detail data, display flags and callbacks as constructor values, and its invoke extension on
 * LazyItemScope lays them out, so a caller builds it and then invokes it from an item block.
 * Playback, downloading, dub choice and list membership all leave through the callbacks and are
 * never handled here. The only state this code writes itself is the caller-owned liked flag, and
 * Share starts a system chooser through the given context.
 */
package com.cylevex.app.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.ui.theme.ClickSubColors

/**
 * Holds everything one detail header needs. isSeries decides whether season and episode numbers
 * mean anything, and a null activeSeason falls back to season 1. liked is a MutableState owned by
 * the caller, so the Rate toggle keeps its value when this content recomposes or is rebuilt.
 */
private class DetailContent(
    private val detail: MediaDetail,
    private val isSeries: Boolean,
    private val activeSeason: SeasonInfo?,
    private val onPlayMovieOrEpisode: (MediaDetail, Int, Int) -> Unit,
    private val onDownload: (MediaDetail, Int, Int) -> Unit,
    private val onSelectDub: (String) -> Unit,
    private val isInMyList: Boolean,
    private val onToggleMyList: (MediaItem) -> Unit,
    private val context: Context,
    private val liked: MutableState<Boolean>
) {
    /**
     * The opt-in is required because the dub chips use FlowRow, which is marked as an experimental
     * layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        // Every section sits in one column with 16dp side padding. Optional sections add their own
        // spacers, so a missing section leaves no gap.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Title ────────────────────────────────────────────────────────
            Text(
                text  = detail.title,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(Modifier.height(6.dp))

            // ── Metadata row ─────────────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank rating hides the star label entirely. For example, "8.1" is shown as "★
                // 8.1".
                if (detail.rating.isNotBlank()) {
                    Text("★ ${detail.rating}", color = Color(0xFFFFD54F),
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                if (detail.year.isNotBlank()) {
                    Text(detail.year, color = ClickSubColors.textSecondary, fontSize = 13.sp)
                }
                // For a series, the season count replaces the runtime and gets its plural from the
                // count: 1 gives "1 Season" and 3 gives "3 Seasons". A series with an empty season
                // list falls back to the runtime, the same as a movie.
                if (isSeries && detail.seasons.isNotEmpty()) {
                    Text(
                        "${detail.seasons.size} Season${if (detail.seasons.size > 1) "s" else ""}",
                        color = ClickSubColors.textSecondary, fontSize = 13.sp
                    )
                } else if (detail.runtime.isNotBlank()) {
                    Text(detail.runtime, color = ClickSubColors.textSecondary, fontSize = 13.sp)
                }
                // The HD badge does not depend on anything in detail and is always drawn.
                Surface(
                    shape = RoundedCornerShape(3.dp),
                    color = ClickSubColors.surfaceCard,
                    border = BorderStroke(0.5.dp, ClickSubColors.border)
                ) {
                    Text(
                        "HD",
                        color = ClickSubColors.textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                    )
                }
            }

            // The play button below turns the title into a (season, episode) pair. A series sends
            // the active season's number, or 1 when none is active, with episode 1. A movie sends
            // (0, 0).
            Spacer(Modifier.height(14.dp))

            // ── Play button ──────────────────────────────────────────────────
            Button(
                onClick = {
                    val season = if (isSeries) activeSeason?.seasonNumber ?: 1 else 0
                    val ep = if (isSeries) 1 else 0
                    onPlayMovieOrEpisode(detail, season, ep)
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = ClickSubColors.white,
                    contentColor = ClickSubColors.black
                ),
                shape = RoundedCornerShape(6.dp),
                modifier = Modifier.fillMaxWidth().height(46.dp)
            ) {
                // For a series, the button shows the active season's name with a list icon,
                // falling back to "Season 1". This matches the fallback season number that the
                // click handler sends.
                if (isSeries) {
                    val seasonLabel = activeSeason?.let { "Season ${it.seasonNumber}" } ?: "Season 1"
                    Icon(Icons.Filled.List, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                    Text(seasonLabel, fontWeight = FontWeight.Bold)
                } else {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                    Text("Play", fontWeight = FontWeight.Bold)
                }
            }

            // The download button uses the same season and episode rule as Play, so both buttons
            // always act on the same target.
            Spacer(Modifier.height(8.dp))

            // ── Download button ──────────────────────────────────────────────
            Button(
                onClick = {
                    val season = if (isSeries) activeSeason?.seasonNumber ?: 1 else 0
                    val ep = if (isSeries) 1 else 0
                    onDownload(detail, season, ep)
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = ClickSubColors.surfaceCard,
                    contentColor = ClickSubColors.white
                ),
                shape = RoundedCornerShape(6.dp),
                modifier = Modifier.fillMaxWidth().height(44.dp)
            ) {
                Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                Text("Download", fontWeight = FontWeight.SemiBold)
            }

            // ── Description ──────────────────────────────────────────────────
            if (detail.description.isNotBlank()) {
                // The top spacer sits inside the check, so a blank description adds no extra space
                // above the cast line.
                Spacer(Modifier.height(14.dp))
                Text(
                    text = detail.description,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            // ── Cast / genres ────────────────────────────────────────────────
            if (detail.cast.isNotEmpty()) {
                // Cast names are joined with commas and cut to two lines with an ellipsis. Genres
                // below use a bullet separator and have no line limit.
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Starring: ${detail.cast.joinToString(", ")}",
                    color = ClickSubColors.textMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            if (detail.genres.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Genres: ${detail.genres.joinToString(" • ")}",
                    color = ClickSubColors.textMuted,
                    fontSize = 12.sp
                )
            }

            // ── Dub chips ────────────────────────────────────────────────────
            if (detail.dubs.isNotEmpty() || detail.audioDubs.isNotEmpty()) {
                // The section appears when either dub list has entries. Both lists feed one chip
                // row, and each chip sends its own string to onSelectDub.
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Audio Dubs",
                    color = ClickSubColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Entries from dubs come first and entries from audioDubs follow. A string
                    // that appears in both lists gets two chips that send the same value.
                    detail.dubs.map { it.langName }.forEach { dub ->
                        DubChip(text = dub, onClick = { onSelectDub(dub) })
                    }
                    detail.audioDubs.forEach { dub ->
                        DubChip(text = dub, onClick = { onSelectDub(dub) })
                    }
                }
            }

            // ── Action row: My List / Rate / Share ───────────────────────────
            Spacer(Modifier.height(18.dp))
            // The three actions are spaced evenly across the full width and aligned to the top, so
            // labels of different lengths still line up.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The icon, label and tint come from isInMyList as the caller supplied it. After a
                // tap, the display changes only when the caller recomposes this content with the
                // new value. The tap hands a MediaItem built from detail by toMediaItem to
                // onToggleMyList.
                DetailActionItem(
                    icon    = if (isInMyList) Icons.Filled.Check else Icons.Filled.Add,
                    label   = if (isInMyList) "In My List" else "My List",
                    tint    = if (isInMyList) ClickSubColors.matchGreen else ClickSubColors.white,
                    onClick = { onToggleMyList(detail.toMediaItem()) }
                )
                // Rate flips the shared liked flag directly and calls no callback, so reading the
                // rating means reading that MutableState. Writing it triggers recomposition, which
                // switches the label to "Rated" and the tint to red.
                DetailActionItem(
                    icon    = Icons.Filled.ThumbUp,
                    label   = if (liked.value) "Rated" else "Rate",
                    tint    = if (liked.value) ClickSubColors.red else ClickSubColors.white,
                    onClick = { liked.value = !liked.value }
                )
                // Share builds a plain-text ACTION_SEND intent containing the title and wraps it
                // in a chooser titled "Share via". The chooser is started through the context
                // passed to the constructor.
                DetailActionItem(
                    icon    = Icons.Filled.Share,
                    label   = "Share",
                    tint    = ClickSubColors.white,
                    onClick = {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Watch ${detail.title} on ClickSub!")
                        }
                        context.startActivity(Intent.createChooser(intent, "Share via"))
                    }
                )
            }
        }
    }
}

/** Pill chip for one dub language; the click is handed to onClick. */
@Composable
private fun DubChip(text: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = ClickSubColors.surfaceCard, border = BorderStroke(1.dp, ClickSubColors.border)) {
        Text(text, color = ClickSubColors.white, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
}

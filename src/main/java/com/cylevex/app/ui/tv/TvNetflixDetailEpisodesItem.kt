/*
 * Renders the episodes section of a TV detail screen as one lazy-list item. A header row holds the
 * "Episodes" label beside a horizontally scrolling strip of seasons, and a second strip below
 * lists the episodes of the active season. Each season cell receives the full season list,
 * activeSeason and onSelectSeason. Each episode cell receives the episode list, detail and
 * onPlayMovieOrEpisode. The selected season comes only from the caller's activeSeason, so the
 * episode strip changes only when the caller passes a different season.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.data.model.EpisodeInfo
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.ui.screens.PlayEpisodeAction
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.util.tvFocusHighlight

internal class TvNetflixDetailEpisodesItem(
    private val activeSeason: SeasonInfo?,
    private val detail: MediaDetail,
    private val onPlayMovieOrEpisode: (MediaDetail, Int, Int) -> Unit,
    private val onSelectSeason: (Int) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        Column(modifier = Modifier.padding(top = 12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 26.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Episodes", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // This season strip sits inside the header row next to the label and has one item
                // per entry in detail.seasons.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val seasons = detail.seasons
                    // Keys come from seasonNumber, so season 2 gets "tv_s_2". Compose needs
                    // distinct keys within one list, so season numbers must not repeat.
                    items(
                        seasons.size,
                        key = TvNetflixDetailSeasonKey(
                            key = { s: SeasonInfo ->
                                "tv_s_" + s.seasonNumber
                            },
                            items = seasons
                        ),
                        contentType = TvNetflixDetailSeasonContentType
                    ) { SeasonItemContent(seasons, activeSeason, onSelectSeason, it) }
                }
            }
            // A null activeSeason gives an empty list, so the episode strip shows no items.
            val episodes: List<EpisodeInfo> = activeSeason?.episodes ?: emptyList()
            LazyRow(
                contentPadding = PaddingValues(horizontal = 26.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The key joins season and episode numbers, so season 1 episode 3 gives
                // "tv_ep_1_3". A null contentType puts every episode cell in one reuse group.
                items(
                    episodes.size,
                    key = { "tv_ep_" + episodes[it].seasonNumber + "_" + episodes[it].episodeNumber },
                    contentType = { null }
                ) { EpisodeItemContent(episodes, onPlayMovieOrEpisode, detail, it) }
            }
        }
    }
}

/** Season tab; the active season is filled red. */
@Composable
private fun SeasonItemContent(seasons: List<SeasonInfo>, activeSeason: SeasonInfo?, onSelectSeason: (Int) -> Unit, index: Int) {
    val season = seasons[index]
    Surface(
        onClick = { onSelectSeason(season.seasonNumber) },
        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
        shape = RoundedCornerShape(50),
        color = if (season.seasonNumber == activeSeason?.seasonNumber) ClickSubColors.red else ClickSubColors.surfaceElevated,
    ) {
        Text("Season ${season.seasonNumber}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
}

/** Episode card: thumbnail (else the show's art) over "N. title"; a click plays the episode. */
@Composable
private fun EpisodeItemContent(episodes: List<EpisodeInfo>, onPlayMovieOrEpisode: (MediaDetail, Int, Int) -> Unit, detail: MediaDetail, index: Int) {
    val ep = episodes[index]
    Column(
        modifier = Modifier.width(220.dp).tvFocusHighlight(RoundedCornerShape(8.dp)).clickable(onClick = PlayEpisodeAction(onPlayMovieOrEpisode, detail, ep)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AsyncImage(
            model = ep.thumbnailUrl.ifBlank { detail.backdropUrl.ifBlank { detail.posterUrl } },
            contentDescription = ep.title,
            modifier = Modifier.fillMaxWidth().height(124.dp).clip(RoundedCornerShape(8.dp)).background(ClickSubColors.surfaceElevated),
            contentScale = ContentScale.Crop,
        )
        Text("${ep.episodeNumber}. ${ep.title}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

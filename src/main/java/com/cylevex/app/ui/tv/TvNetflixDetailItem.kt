/*
 * Draws the top hero block of a TV detail screen for a movie or series. It shows a backdrop image
 * on the right under two darkening gradients, an optional poster, then the title, metadata,
 * description, a genre/cast line and three focusable action buttons. The class keeps everything it
 * shows as constructor values and reads them on each invoke, so the caller must build it again
 * with new values for isInMyList or activeSeason to change. Play and My List actions go out
 * through callbacks. The like state lives in the caller's MutableState and is flipped here
 * directly.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.util.tvFocusHighlight

// Hero header item of the TV detail list.
internal class TvNetflixDetailItem(
    private val detail: MediaDetail,
    private val onBack: () -> Unit,
    private val isSeries: Boolean,
    private val activeSeason: SeasonInfo?,
    private val onPlayMovieOrEpisode: (MediaDetail, Int, Int) -> Unit,
    private val isInMyList: Boolean,
    private val onToggleMyList: (MediaItem) -> Unit,
    private val liked: MutableState<Boolean>
) {
    /**
     * Draws the whole header as one fixed 355dp-tall Box, meant to be called inside a lazy list
     * item. Children stack in order: image, horizontal gradient, vertical gradient, then the
     * content Row on top. Moving the Row earlier would let the gradients paint over the text and
     * buttons.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The height is fixed rather than wrapped, so the Row below is centred vertically inside
        // 355dp. A long title or description is cut by maxLines instead of making the header
        // taller.
        Box(
            modifier = Modifier.fillMaxWidth().height(355.dp)
        ) {
            // Falls back to the poster when the backdrop URL is blank. For example, a blank
            // backdropUrl with a set posterUrl puts the poster both here and in the poster card.
            val heroImg = detail.backdropUrl.ifBlank { detail.posterUrl }
            // When both URLs are blank, no image is drawn, and the gradients still paint the dark
            // background behind the text.
            if (heroImg.isNotBlank()) {
                // The image covers only the right 70% of the width, so it begins at 30%. The
                // horizontal gradient stays fully opaque up to 36%, which means the image's left
                // edge is always hidden under solid dark and no seam shows.
                AsyncImage(
                    model = heroImg,
                    contentDescription = detail.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth(0.7f).fillMaxHeight()
                        .align(Alignment.CenterEnd)
                )
            }
            // Left-dark gradient
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to Color(0xFF0A0A0D),
                        0.36f to Color(0xFF0A0A0D),
                        0.64f to Color(0xAA0A0A0D),
                        1f to Color.Transparent
                    )
                )
            )
            // Bottom fade
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.72f to Color.Transparent,
                        1f to Color(0xFF0A0A0D)
                    )
                )
            )

            // Hero content
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 26.dp, vertical = 22.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Poster card
                if (detail.posterUrl.isNotBlank()) {
                    // The poster card has a fixed 154x228dp size with rounded clipping. The
                    // elevated-surface background fills the card while the image loads or if it
                    // fails.
                    AsyncImage(
                        model = detail.posterUrl, contentDescription = detail.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.width(154.dp).height(228.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(ClickSubColors.surfaceElevated)
                    )
                    // The spacer sits inside the same if-block, so a missing poster also removes
                    // the 22dp gap and the text column starts at the left padding.
                    Spacer(Modifier.width(22.dp))
                }
                // Hero text column
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Back button and red type label
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Back button
                        Surface(
                            onClick = onBack,
                            modifier = Modifier.size(34.dp).tvFocusHighlight(
                                CircleShape,
                                borderColor = ClickSubColors.red
                            ),
                            shape = CircleShape,
                            color = Color(0xAA1C1C24),
                            content = {
                                Text(
                                    "←",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Black
                                )
                            })
                        // The label depends only on isSeries, not on whether any seasons exist.
                        Text(
                            text = if (isSeries) "CLICKSUB SERIES" else "CLICKSUB FILM",
                            color = ClickSubColors.red,
                            fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp
                        )
                    }
                    // Title
                    Text(
                        text = detail.title,
                        color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                        lineHeight = 34.sp, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    // Meta row
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each meta item is skipped when its string is blank. The Row's 12dp
                        // spacing applies only between items that are actually shown.
                        if (detail.rating.isNotBlank()) {
                            // The rating string is shown as given, after a star, with no number
                            // formatting.
                            Text(
                                "★ ${detail.rating}",
                                color = Color(0xFFFFD54F),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The year is shown as given, only when non-blank.
                        if (detail.year.isNotBlank()) {
                            // The year is drawn in the secondary text colour at 13sp, the same
                            // style as the season count and runtime.
                            Text(
                                detail.year,
                                color = ClickSubColors.textSecondary,
                                fontSize = 13.sp
                            )
                        }
                        // A series with at least one season shows the season count instead of the
                        // runtime. A series with an empty seasons list falls through to the
                        // runtime branch, the same as a movie.
                        if (isSeries && detail.seasons.isNotEmpty()) {
                            // Pluralises by count. One season gives "1 Season" and three give "3
                            // Seasons".
                            Text(
                                "${detail.seasons.size} Season${if (detail.seasons.size > 1) "s" else ""}",
                                color = ClickSubColors.textSecondary,
                                fontSize = 13.sp
                            )
                        } else if (detail.runtime.isNotBlank()) {
                            // The runtime string is shown as given, only when the season count was
                            // not shown.
                            Text(
                                detail.runtime,
                                color = ClickSubColors.textSecondary,
                                fontSize = 13.sp
                            )
                        }
                        // The HD badge does not depend on any detail field, so it appears for
                        // every title.
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = Color(0xFF1E1E26),
                            border = BorderStroke(0.5.dp, Color(0x44FFFFFF)),
                            content = { Box { Text("HD") } }
                        )
                    }
                    // Description
                    if (detail.description.isNotBlank()) {
                        // The description is limited to three lines with an ellipsis, which keeps
                        // the fixed-height header from overflowing.
                        Text(
                            text = detail.description,
                            color = Color(0xFFD5D5DC), fontSize = 13.sp, lineHeight = 19.sp,
                            maxLines = 3, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Genres / Cast line
                    if (detail.genres.isNotEmpty() || detail.cast.isNotEmpty()) {
                        // Builds one line from at most two parts joined by a spaced pipe. With
                        // genres [Drama, Crime, Thriller, Mystery] and cast [A, B], the result is
                        // "Drama • Crime • Thriller   |   Cast: A, B".
                        val line = buildList {
                            // The outer check guarantees that at least one list is non-empty, so
                            // the result is never an empty string.
                            if (detail.genres.isNotEmpty()) {
                                // Only the first three genres are kept, and the rest are dropped
                                // silently.
                                add(detail.genres.take(3).joinToString(" • "))
                            }
                            // When genres is empty, the cast part stands alone with no leading
                            // separator.
                            if (detail.cast.isNotEmpty()) {
                                // Only the first three cast names are kept, separated by commas
                                // and prefixed with "Cast:".
                                add("Cast: ${detail.cast.take(3).joinToString(", ")}")
                            }
                        }.joinToString("   |   ")
                        // Shown on a single line. Anything wider than the column is cut with an
                        // ellipsis.
                        Text(
                            text = line,
                            color = ClickSubColors.textMuted, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Action row
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // PLAY S1 E1 — focusable white button
                        Button(
                            onClick = {
                                val firstSeason = if (isSeries) (activeSeason?.seasonNumber
                                    ?: 1) else 0
                                val firstEp = if (isSeries) 1 else 0
                                onPlayMovieOrEpisode(detail, firstSeason, firstEp)
                            },
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color.Black
                            ),
                            modifier = Modifier.height(44.dp).tvFocusHighlight(
                                RoundedCornerShape(6.dp),
                                borderColor = ClickSubColors.red
                            )
                        ) {
                            // The play handler above sends season 0 and episode 0 for a movie. For
                            // a series it sends the active season number, or 1 when activeSeason
                            // is null, and always episode 1.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The play glyph is drawn in the button's content colour, black on
                                // the white container.
                                Text(
                                    "▶",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Black
                                )
                                // The label shows a season only when activeSeason is non-null. A
                                // series with a null activeSeason reads "PLAY", while the click
                                // still passes season 1, episode 1.
                                Text(
                                    text = if (isSeries && activeSeason != null) {
                                        "PLAY S${activeSeason.seasonNumber} E1"
                                    } else "PLAY",
                                    fontSize = 14.sp, fontWeight = FontWeight.Black
                                )
                            }
                        }
                        // My List — toggle
                        Surface(
                            onClick = { onToggleMyList(detail.toMediaItem()) },
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF1F1F28),
                            border = BorderStroke(
                                1.dp,
                                if (isInMyList) ClickSubColors.matchGreen else Color(0x44FFFFFF)
                            ),
                            modifier = Modifier.height(44.dp).tvFocusHighlight(
                                RoundedCornerShape(6.dp),
                                borderColor = Color.White
                            )
                        ) {
                            // Inside the My List button, the isInMyList flag drives the border,
                            // the icon and the label. All three switch together to the match-green
                            // colour when the title is in the list.
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // The icon is "✓" when the title is in the list and "+" otherwise.
                                Text(
                                    if (isInMyList) "✓" else "+",
                                    color = if (isInMyList) ClickSubColors.matchGreen else Color.White,
                                    fontSize = 16.sp, fontWeight = FontWeight.Black
                                )
                                // isInMyList is a plain Boolean. Tapping only calls
                                // onToggleMyList, so this text changes only after the caller
                                // recomposes the header with the new value.
                                Text(
                                    text = if (isInMyList) "In My List" else "My List",
                                    color = if (isInMyList) ClickSubColors.matchGreen else Color.White,
                                    fontSize = 13.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Like — toggle
                        Surface(
                            onClick = { liked.value = !liked.value },
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF1F1F28),
                            border = BorderStroke(1.dp, Color(0x44FFFFFF)),
                            modifier = Modifier.height(44.dp).tvFocusHighlight(
                                RoundedCornerShape(6.dp),
                                borderColor = Color.White
                            )
                        ) {
                            // Inside the Like button, liked is read through .value during
                            // composition. Flipping it in onClick makes Compose redraw this
                            // button, and the caller that owns the same state sees the change too.
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(
                                    if (liked.value) "👍" else "👍",
                                    fontSize = 12.sp
                                )
                                // The label switches between "Liked" and "Like" based on
                                // liked.value, with no callback to persist the choice.
                                Text(
                                    text = if (liked.value) "Liked" else "Like",
                                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

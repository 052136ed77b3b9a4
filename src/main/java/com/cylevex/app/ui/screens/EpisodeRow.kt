/*
 * Draws one lazy list item: a horizontally scrolling row of tappable episode chips for a single
 * season, with the episode that watchState reports as playing highlighted. The constructor
 * captures the season, the watch state and a switch callback. invoke builds one Surface per
 * episode and sends taps on any other episode to that callback.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.ui.viewmodel.WatchUiState

/**
 * The season and watch state are read-only constructor values, so the highlight shows the state
 * passed in when this instance was built.
 */
internal class EpisodeRow(
    private val activeSeason: SeasonInfo,
    private val watchState: WatchUiState,
    private val onSwitchDubOrEpisode: (String, Int, Int, Long) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
                            override fun invoke(itemScope: LazyItemScope) {
                            // horizontalScroll lets a long season run past the screen width, and
                            // rememberScrollState keeps the scroll offset across recompositions of
                            // this item.
                            Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Chips follow the order of the episodes list, and an empty list gives
                            // an empty row.
                            activeSeason.episodes.forEach { ep ->
                                val isCurrentEp = watchState.season == ep.seasonNumber && watchState.episode == ep.episodeNumber
                                // The current chip gets a red fill and a red border. Every other
                                // chip gets the elevated surface colour with the normal border.
                                Surface(
                                    onClick = {
                                        // Selecting the episode that is already playing does nothing
                                        if (!isCurrentEp) {
                                            // The callback gets the unchanged subjectId, the
                                            // tapped chip's season and episode numbers, and 0L as
                                            // the last argument.
                                            onSwitchDubOrEpisode(watchState.subjectId, ep.seasonNumber, ep.episodeNumber, 0L)
                                        }
                                    },
                                    shape = RoundedCornerShape(6.dp),
                                    color = if (isCurrentEp) ClickSubColors.red else ClickSubColors.surfaceElevated,
                                    border = BorderStroke(
                                        1.dp,
                                        if (isCurrentEp) ClickSubColors.red else ClickSubColors.border
                                    )
                                ) {
                                    // The content is given the episode and the same isCurrentEp
                                    // flag that sets the chip's colours.
                                    EpisodeLabel(ep, isCurrentEp)()
                                }
                            }
                        }
                        }
                        }

/*
 * Renders the header of the episode list: an "Episodes" title, then a tappable label for the
 * active season that opens a menu of seasons. Whether the menu is open is held in the caller-owned
 * seasonDropdownExpanded. The label sets it to true, dismissing sets it to false, and the menu
 * items receive it too.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.ui.theme.ClickSubColors

/**
 * "Episodes" title followed by the season selector; tapping the selector opens
 * a dropdown listing the seasons of [detail].
 */
@Composable
internal fun LazyItemScope.EpisodesHeaderItem(
    seasonDropdownExpanded: MutableState<Boolean>,
    activeSeason: SeasonInfo,
    detail: MediaDetail,
    onSelectSeason: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 18.dp)
    ) {
        Text("Episodes", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        // The Box holds both the selector and the menu, so the DropdownMenu is anchored to the
        // selector rather than to the whole column.
        Box {
            Surface(
                onClick = { seasonDropdownExpanded.value = true },
                shape = RoundedCornerShape(6.dp),
                color = ClickSubColors.surfaceElevated,
            ) {
                SeasonSelectorLabel(activeSeason)
            }
            DropdownMenu(
                expanded = seasonDropdownExpanded.value,
                onDismissRequest = { seasonDropdownExpanded.value = false },
                containerColor = ClickSubColors.surfaceElevated,
            ) {
                // The items get the season list through detail, the selection callback and the
                // same expanded state.
                SeasonDropdownItems(detail, onSelectSeason, seasonDropdownExpanded)
            }
        }
    }
}

/** "Season N" with a down arrow, drawn inside the season selector. */
@Composable
internal fun SeasonSelectorLabel(activeSeason: SeasonInfo) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Season ${activeSeason.seasonNumber}", color = ClickSubColors.white, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Icon(Icons.Default.ExpandMore, contentDescription = null, tint = ClickSubColors.textSecondary, modifier = Modifier.size(20.dp))
    }
}

/** One menu entry per season of [detail]: a pick reports the season number and closes the menu. */
@Composable
internal fun SeasonDropdownItems(detail: MediaDetail, onSelectSeason: (Int) -> Unit, expanded: MutableState<Boolean>) {
    detail.seasons.forEach { season ->
        DropdownMenuItem(
            text = { Text("Season ${season.seasonNumber}", color = ClickSubColors.white) },
            onClick = {
                onSelectSeason(season.seasonNumber)
                expanded.value = false
            },
        )
    }
}

/*
 * Renders the header above an episode list: an "Episodes" title and a clickable chip that opens a
 * season dropdown. Whether the menu is open lives in seasonDropExpanded, which the caller owns.
 * Tapping the chip sets it true and dismissing sets it false. The menu body receives that same
 * state plus selectedSeasonTab, so it can change either value. activeSeason is fixed at
 * construction, so the chip only shows another season once the caller builds a new header.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cylevex.app.data.model.MediaDetail
import com.cylevex.app.data.model.SeasonInfo
import com.cylevex.app.ui.theme.ClickSubColors

// ============================================================================
// EPISODES HEADER
// ----------------------------------------------------------------------------
// The "Episodes" title on the left plus a dropdown-style chip on the right
// that lets the user pick which season to view.
// ============================================================================
class EpisodesHeader(
    private val seasonDropExpanded: MutableState<Boolean>,
    private val activeSeason: SeasonInfo,
    private val detail: MediaDetail,
    private val selectedSeasonTab: MutableIntState,
) {
    /**
     * Declared as an extension on LazyItemScope so it can be called inside a lazy list's item
     * block; the body never uses the scope itself.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // SpaceBetween keeps the title at the start and the chip at the end of the full-width row.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Episodes", style = MaterialTheme.typography.titleLarge)

            // The Box wraps both chip and menu so the DropdownMenu anchors to the chip's position
            // rather than the row's.
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    onClick = { seasonDropExpanded.value = true },
                    shape = RoundedCornerShape(6.dp),
                    color = ClickSubColors.surfaceElevated,
                ) {
                    SeasonSelectorLabel(activeSeason)
                }
                // The menu shows only while seasonDropExpanded is true; an outside tap or back
                // press goes through onDismissRequest and clears it.
                DropdownMenu(
                    expanded = seasonDropExpanded.value,
                    onDismissRequest = { seasonDropExpanded.value = false },
                    containerColor = ClickSubColors.surfaceElevated,
                ) {
                    SeasonDropdownItems(detail, { selectedSeasonTab.intValue = it }, seasonDropExpanded)
                }
            }
        }
    }
}

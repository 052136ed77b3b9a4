/*
 * Draws the home screen's horizontally scrolling row of filter pills as the body of a lazy-list
 * item. The four mode pills (Bangla dub, Indian, 18+, My List) are highlighted when uiState.filter
 * matches their HomeFilter, and a click reports that filter through onFilterChange. The Language
 * and Genre pills only set the shared showLanguageDialog or showCategoriesDialog flag to true, so
 * showing the dialog and clearing the flag is left to whatever reads that state. No selection is
 * stored here; every highlight is recomputed from the HomeUiState passed in.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.util.tvFocusHighlight

import com.cylevex.app.ui.viewmodel.HomeFilter
import com.cylevex.app.ui.viewmodel.HomeUiState

/**
 * Top pill bar — the filter modes (Bangla / Indian / 18+ / My List)
 * plus “Language” and “Genre” buttons that open their dialogs.
 */
internal class TvFilterBarItem(
    private val uiState: HomeUiState,
    private val onFilterChange: (HomeFilter) -> Unit,
    private val showLanguageDialog: MutableState<Boolean>,
    private val showCategoriesDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // horizontalScroll lets the pills run past the screen edge instead of being squeezed to
        // fit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
                // remember(onFilterChange) keeps the same click lambda across recompositions and
                // rebuilds it only when the callback changes.
                TvFilterPill("বাংলা ডাব", selected = uiState.filter == HomeFilter.BANGLA_DUB, onClick = remember(onFilterChange) { { onFilterChange(HomeFilter.BANGLA_DUB) } })
                TvFilterPill("Indian", selected = uiState.filter == HomeFilter.INDIAN, onClick = remember(onFilterChange) { { onFilterChange(HomeFilter.INDIAN) } })
                // The pill labelled "18+" selects HomeFilter.PLATFORMS.
                TvFilterPill("18+", selected = uiState.filter == HomeFilter.PLATFORMS, onClick = remember(onFilterChange) { { onFilterChange(HomeFilter.PLATFORMS) } })
                // "All" means no language is chosen. For example, "Hindi" shows as the label and
                // is highlighted, while "All" shows "Language" unhighlighted.
                TvFilterPill(
                    label = if (uiState.selectedLanguage == "All") "Language" else uiState.selectedLanguage,
                    selected = uiState.selectedLanguage != "All",
                    hasMenu = true,
                    onClick = remember { { showLanguageDialog.value = true } },
                )
                // A null category shows "Genre" unhighlighted.
                TvFilterPill(
                    label = uiState.selectedCategory ?: "Genre",
                    selected = uiState.selectedCategory != null,
                    hasMenu = true,
                    onClick = remember { { showCategoriesDialog.value = true } },
                )
                TvFilterPill("My List", selected = uiState.filter == HomeFilter.MY_LIST, onClick = remember(onFilterChange) { { onFilterChange(HomeFilter.MY_LIST) } })
        }
    }
}

/** TV filter pill: white when selected, with a drop-down arrow when it opens a menu. */
@Composable
private fun TvFilterPill(label: String, selected: Boolean, hasMenu: Boolean = false, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(50)),
        shape = RoundedCornerShape(50),
        color = if (selected) Color.White else Color.Black.copy(alpha = 0.62f),
        border = BorderStroke(1.dp, if (selected) Color.White else ClickSubColors.textSecondary.copy(alpha = 0.55f)),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = if (selected) ClickSubColors.black else ClickSubColors.white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (hasMenu) Icon(Icons.Default.ArrowDropDown, null, tint = if (selected) ClickSubColors.black else ClickSubColors.white)
        }
    }
}

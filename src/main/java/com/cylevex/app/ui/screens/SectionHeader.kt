/*
 * Renders a lazy list item with a divider followed by a section title, and the title text depends
 * on whether the screen is in live watch mode.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cylevex.app.ui.theme.ClickSubColors

/**
 * The flag is fixed when the instance is built: true shows the live channels heading and false the
 * recommendations heading.
 */
internal class SectionHeader(private val isLiveWatch: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
                        override fun invoke(itemScope: LazyItemScope) {
                            // The 14dp vertical padding around the divider separates this section
                            // from the content above it.
                            HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            color = ClickSubColors.border
                        )
                        Text(
                            text = if (isLiveWatch) "Live TV Channels" else "Up Next & Recommended",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                        )
                        }
                        }

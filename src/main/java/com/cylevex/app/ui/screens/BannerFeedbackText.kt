/*
 * Shows the current banner feedback message in bold white text, read from the shared nullable
 * state so that a change to it redraws the text.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BannerFeedbackText(
    private val bannerFeedback: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // When the message is null the text is empty. The Text stays in the layout, so its 22 by 9
        // dp padding still takes up space.
        Text(
            text = readBannerFeedback(bannerFeedback) ?: "",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 9.dp)
        )
    }
}

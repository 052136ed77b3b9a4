/*
 * Renders one card for a WatchProgress entry: a cropped image with a darkening gradient, a centred
 * play icon and a progress bar along its bottom edge, then a row with the title, an episode and
 * percentage line, and a round remove button. The class holds the entry and a removal callback,
 * and calling the instance as a function emits the Compose UI. The card changes no state itself:
 * pressing remove only hands the same entry back to the callback.
 */
package com.cylevex.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.util.tvFocusHighlight

/**
 * Both fields are fixed at construction, so the card always draws and reports the one entry it was
 * built with.
 */
private class ContinueWatchingItem(
    private val progress: WatchProgress,
    private val onRemove: (WatchProgress) -> Unit
) {
@Composable
operator fun invoke()  {
    Column {
        // Image area with overlays
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(145.dp)
                .background(ClickSubColors.surfaceElevated),
            contentAlignment = Alignment.TopStart
        ) {
            // A blank backdropUrl (empty or whitespace only) falls back to posterUrl, so the 145
            // dp area still gets an image.
            AsyncImage(
                model = progress.backdropUrl.ifBlank { progress.posterUrl },
                contentDescription = progress.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            
            // Darkening gradient over the image
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0xBB000000)
                            )
                        )
                    )
            )

            // The icon is centred in the 145 dp box, on top of the image and the gradient.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Resume",
                tint = Color.White,
                modifier = Modifier
                    .size(38.dp)
                    .align(Alignment.Center)
            )

            // The bar is clamped to 0..1, so a fraction of 1.2 draws as a full bar and -0.1 as an
            // empty one.
            LinearProgressIndicator(
                progress = { progress.progressFraction.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.5.dp)
                    .align(Alignment.BottomCenter),
                color = ClickSubColors.red,
                trackColor = Color(0xFF404040)
            )
        }

        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column all width left after the 32 dp button, so a long
            // title is cut with an ellipsis and never pushes the button off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = progress.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                
                // generate subtitle 
                val subtitle = buildString {
                    // Season and episode are shown only when both are positive; a 0 in either
                    // drops the prefix and leaves only the percentage.
                    if (progress.season > 0 && progress.episode > 0) {
                        append("S${progress.season}:E${progress.episode} • ")
                    }
                    // toInt truncates toward zero, so a fraction of 0.456 shows as 45% and 0.999
                    // as 99%; for example season 2, episode 5 at 0.456 gives "S2:E5 • 45%
                    // watched".
                    append("${(progress.progressFraction * 100).toInt()}% watched")
                }
                Text(
                    text = subtitle,
                    color = ClickSubColors.textMuted,
                    fontSize = 12.sp
                )
            }
            // Remove button
            Surface(
                onClick = { onRemove(progress) },
                shape = CircleShape,
                color = Color(0xFF22222B),
                modifier = Modifier
                    .size(32.dp)
                    .tvFocusHighlight(
                        shape = CircleShape,
                        borderColor = ClickSubColors.red
                    )
            ) {
                // The 6 dp padding inside the 32 dp circle leaves a 20 dp glyph.
                Icon(
                    Icons.Filled.Remove,
                    contentDescription = "Remove from continue watching",
                    tint = Color.White,
                    modifier = Modifier.padding(6.dp)
                )
            }
        }
    }
}
}

/*
 * Draws one row of a continue-watching list for a single WatchProgress entry. On the left is a
 * rounded thumbnail with the artwork, a darkening gradient, a centered play icon and a thin
 * progress bar along the bottom edge. Next come the title, an optional season and episode label
 * and a whole-number percentage. The close button hands the same entry back through onRemove. The
 * row holds no state of its own, so the caller must drop the entry from its list for it to
 * disappear.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.theme.ClickSubColors

@Composable
fun ContinueWatchingRowContent(onRemove: (WatchProgress) -> Unit, progress: WatchProgress) {
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip comes before the background, so both the fill colour and every child are cut to
        // the rounded corners.
        Box(
            modifier = Modifier
                .width(116.dp)
                .height(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ClickSubColors.surfaceElevated),
            contentAlignment = Alignment.TopStart
        ) {
            // A backdrop URL that is empty or only whitespace falls back to the poster URL. The
            // poster URL is used as given, even if it is also blank.
            val imageUrl = if (progress.backdropUrl.isNotBlank()) progress.backdropUrl else progress.posterUrl
            coil.compose.AsyncImage(
                model = imageUrl,
                contentDescription = progress.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
            // Later children of a Box draw on top, so this gradient lies over the image and under
            // the icon and bar. It runs from clear at the top to dark at the bottom, behind the
            // progress bar.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color(0xAA000000)))
                )
            )
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = "Resume",
                tint = Color.White,
                modifier = Modifier
                    .size(30.dp)
                    .align(Alignment.Center)
            )
            // Progress indicator bar at bottom
            LinearProgressIndicator(
                progress = { progress.progressFraction },
                modifier = Modifier.fillMaxWidth().height(3.dp).align(Alignment.BottomCenter),
                color = ClickSubColors.red,
                trackColor = Color(0xFF404040)
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight(1f) gives the text column all the width left over, which pins the close
        // button to the right end of the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                progress.title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // The label shows only when both numbers are positive. An entry with season 0, such as
            // a movie, gets no label at all.
            if (progress.season > 0 && progress.episode > 0)
            Text(
                "S${progress.season}:E${progress.episode}",
                color = ClickSubColors.textSecondary,
                fontSize = 12.sp
            )
            // The toInt call truncates rather than rounds: a fraction of 0.678 gives 67.8, which
            // shows as "67% watched".
            val pct = (progress.progressFraction * 100).toInt()
            Text("${pct}% watched", color = ClickSubColors.textMuted, fontSize = 11.sp)
        }
        // The callback gets the exact progress object this row was built from.
        IconButton(onClick = { onRemove(progress) }) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Remove",
                tint = ClickSubColors.textMuted,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/*
 * Renders one row of the downloads list for a single DownloadedItem: a thumbnail, the title, a
 * status line and a delete button. The item's status string drives the whole layout. "COMPLETED"
 * makes the row tappable, adds a play overlay and shows a green offline label. "FAILED" shows a
 * red error line. Any other value is shown as downloading with a percentage. The composable keeps
 * no state of its own and hands the same item back to the caller through onPlayOffline or
 * onDeleteDownload.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.ui.theme.ClickSubColors

/**
 * Stateless, so it recomposes purely from item. A caller that supplies a new item with a changed
 * status or progressPercent gets the matching row without any other signal.
 */
@Composable
private fun DownloadsItemContent(
    item: DownloadedItem,
    onPlayOffline: (DownloadedItem) -> Unit,
    onDeleteDownload: (DownloadedItem) -> Unit
) {
    // Computed once so the click gate and the play overlay always agree. Any status other than
    // exactly "COMPLETED", including a different letter case, counts as not playable.
    val completed = item.status == "COMPLETED"

    // clickable comes before padding, so the 10dp padding is part of the tap area. With enabled
    // false the row ignores taps instead of calling onPlayOffline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = completed) { onPlayOffline(item) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ── Thumbnail ──────────────────────────────────────────
        Box(
            modifier = Modifier
                .width(114.dp)
                .height(70.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ClickSubColors.surfaceElevated)
        ) {
            // Falls back to posterUrl when backdropUrl is null, empty or only whitespace. For
            // example, a backdropUrl of " " makes posterUrl the image source.
            val thumb = item.backdropUrl?.takeIf { it.isNotBlank() } ?: item.posterUrl
            AsyncImage(
                model = thumb,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )

            // The overlay follows the same completed flag as the row's clickable, so the play hint
            // appears only when a tap will actually start playback.
            if (completed) {
                // Play overlay
                Surface(
                    modifier = Modifier
                        .size(32.dp)
                        .align(Alignment.Center),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.65f),
                    border = BorderStroke(1.dp, Color.White)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Default.PlayArrow,
                            contentDescription = "Play offline",
                            tint = Color.White,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }

        Spacer(Modifier.width(12.dp))

        // ── Text info ──────────────────────────────────────────
        Column(modifier = Modifier.weight(1f)) {
            // Long titles are cut with an ellipsis after two lines, which keeps the row height
            // bounded next to the 70dp thumbnail.
            Text(
                text     = item.title,
                color    = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))

            // Status row with icon
            Row(
                verticalAlignment      = Alignment.CenterVertically,
                horizontalArrangement  = Arrangement.spacedBy(6.dp)
            ) {
                // The else branch covers every status except the two named ones. An unrecognised
                // status therefore still reads as Downloading with its percent, but it gets no
                // progress bar, because that check below matches "DOWNLOADING" exactly.
                when (item.status) {
                    "COMPLETED" -> {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = ClickSubColors.matchGreen
                        )
                        Text(
                            text     = "Offline • ${item.quality}${formatMb(item.totalBytes)}",
                            color    = ClickSubColors.matchGreen,
                            fontSize = 11.sp
                        )
                    }
                    "FAILED" -> {
                        Icon(
                            Icons.Default.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = ClickSubColors.red
                        )
                        Text("Download Failed", color = ClickSubColors.red, fontSize = 11.sp)
                    }
                    else -> {
                        Text(
                            text     = "Downloading ${item.progressPercent}% • ${item.quality}",
                            color    = ClickSubColors.textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // Progress bar for in-flight downloads
            if (item.status == "DOWNLOADING") {
                Spacer(Modifier.height(6.dp))
                // The percent is scaled to the 0 to 1 fraction the indicator expects, so 45
                // becomes 0.45. Passing a lambda lets the indicator read the value when it draws.
                LinearProgressIndicator(
                    progress  = { item.progressPercent / 100f },
                    modifier  = Modifier.fillMaxWidth().height(3.dp),
                    color     = ClickSubColors.red,
                    trackColor = ClickSubColors.surfaceCard
                )
            }
        }

        // ── Delete button ──────────────────────────────────────
        IconButton(onClick = { onDeleteDownload(item) }) {
            // The delete action is not gated by status, so failed and in-progress downloads can be
            // removed as well as completed ones.
            Icon(
                Icons.Default.Delete,
                contentDescription = "Delete download",
                tint     = ClickSubColors.textSecondary,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

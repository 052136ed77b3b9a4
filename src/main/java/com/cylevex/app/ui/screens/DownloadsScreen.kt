/*
 * Renders the offline downloads screen from a list of DownloadedItem supplied by the caller,
 * showing either an empty state with a browse button or a scrolling list of cards. The screen
 * keeps no state of its own: it recomposes from whatever list it is given, and every action is
 * passed back up through the callbacks. Each card's tap behaviour, label, colour and progress bar
 * are chosen by comparing the item's status string with literals such as "COMPLETED" and
 * "DOWNLOADING". formatMb supplies the size text for finished items.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.DownloadedItem
import com.cylevex.app.ui.theme.ClickSubColors

/**
 * The caller owns the list and must pass a new one for progress or status changes to appear.
 * onPlayOffline fires only for items whose status is "COMPLETED", while onDeleteDownload can fire
 * for an item in any status.
 */
@Composable
fun DownloadsScreen(
    downloads: List<DownloadedItem>,
    onSearchClick: () -> Unit,
    onBrowseClick: () -> Unit,
    onPlayOffline: (DownloadedItem) -> Unit,
    onDeleteDownload: (DownloadedItem) -> Unit
) {
    // statusBarsPadding keeps the header below the system status bar, while the black background
    // still fills the area behind it.
    Column(Modifier.fillMaxSize().background(ClickSubColors.black).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text("Downloads", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
                // The summary line is hidden when there are no downloads, because the empty state
                // below covers that case. PENDING, PAUSED and FAILED items are counted in neither
                // total. For example, statuses COMPLETED, COMPLETED, PAUSED give "2 Ready Offline
                // • 0 Downloading".
                if (downloads.isNotEmpty()) {
                    val ready = downloads.count { it.status == "COMPLETED" }
                    val active = downloads.count { it.status == "DOWNLOADING" }
                    Text(
                        "$ready Ready Offline \u2022 $active Downloading",
                        color = ClickSubColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
            IconButton(onClick = onSearchClick) { Icon(Icons.Default.Search, contentDescription = "Search") }
        }

        // Whether the empty state or the list is shown depends only on the list size, not on the
        // items' statuses.
        if (downloads.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier.size(92.dp),
                    shape = CircleShape,
                    color = ClickSubColors.surfaceElevated
                ) {
                    // The icon is decorative, so it has no content description. Padding of 22dp on
                    // each side inside the 92dp circle leaves a 48dp icon.
                    Icon(
                        Icons.Default.Download,
                        contentDescription = null,
                        tint = ClickSubColors.textSecondary,
                        modifier = Modifier.padding(22.dp)
                    )
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    "Movies & Shows you download appear here",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Tap Download on any movie, series episode, or in the player to watch offline anytime.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(22.dp))
                Button(
                    onClick = onBrowseClick,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                ) {
                    Icon(Icons.Default.Home, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Browse Movies & Shows", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // The 96dp bottom padding lets the last card scroll well above the bottom edge of the
            // screen.
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Key is unique per download and per episode of a series
                items(
                    downloads.size,
                    key = { "dl_${downloads[it].downloadId}_${downloads[it].subjectId}_${downloads[it].season}_${downloads[it].episode}" }
                ) { index ->
                    val item = downloads[index]
                    // A tap on the card only acts when the item is completed. For any other status
                    // the click is accepted but nothing happens.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = ClickSubColors.surface,
                        border = BorderStroke(1.dp, ClickSubColors.strokeSubtle),
                        modifier = Modifier.clickable {
                            if (item.status == "COMPLETED") onPlayOffline(item)
                        }
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(
                                modifier = Modifier.size(width = 48.dp, height = 64.dp),
                                shape = RoundedCornerShape(6.dp),
                                color = ClickSubColors.surfaceElevated
                            ) {
                                // When there is no cover URL, a movie icon fills the 48×64dp
                                // thumbnail slot instead.
                                if (item.posterUrl.isNotBlank()) {
                                    AsyncImage(
                                        model = item.posterUrl,
                                        contentDescription = item.title,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } else {
                                    Icon(Icons.Default.Movie, null, tint = ClickSubColors.textSecondary, modifier = Modifier.padding(8.dp))
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text column all the width left over after the
                            // thumbnail, spacer and delete icon, which keeps the delete icon
                            // pinned to the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(item.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // PENDING, DOWNLOADING and any unknown status fall through to the
                                // secondary text colour. Only PAUSED and FAILED are highlighted in
                                // pink.
                                val statusColor = when (item.status) {
                                    "COMPLETED" -> Color(0xFF4CAF50)
                                    "PAUSED", "FAILED" -> ClickSubColors.pink
                                    else -> ClickSubColors.textSecondary
                                }
                                // Any status other than the four listed, including FAILED and
                                // unrecognised values, shows the failure text.
                                Text(
                                    when (item.status) {
                                        "COMPLETED" -> "Tap to play offline"
                                        "DOWNLOADING" -> "${item.progressPercent}% downloading"
                                        "PENDING" -> "Queued"
                                        "PAUSED" -> "Paused (no internet?)"
                                        else -> "Download failed — tap retry"
                                    },
                                    color = statusColor,
                                    fontSize = 12.sp
                                )
                                if (item.status == "DOWNLOADING") {
                                    // progressPercent is treated as a percentage from 0 to 100, so 45
                                    // becomes 0.45 of the bar. The lambda form reads the value at
                                    // draw time.
                                    LinearProgressIndicator(progress = { item.progressPercent / 100f }, color = ClickSubColors.red, modifier = Modifier.padding(top = 6.dp))
                                }
                                // The size appears only for finished items with a known byte
                                // count. formatMb would return an empty string for a non-positive
                                // value anyway.
                                if (item.totalBytes > 0 && item.status == "COMPLETED") {
                                    Text(formatMb(item.totalBytes), color = ClickSubColors.textSecondary, fontSize = 11.sp)
                                }
                            }
                            // The icon has its own clickable modifier, and Compose delivers the
                            // tap to the innermost clickable. Tapping delete therefore does not
                            // also trigger the card's play action.
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = "Remove download",
                                tint = ClickSubColors.textSecondary,
                                modifier = Modifier.clickable { onDeleteDownload(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Size suffix in megabytes; empty when the size is unknown
fun formatMb(bytes: Long): String {
    // A zero or negative size yields an empty string, so a caller can append the result without
    // any check.
    if (bytes <= 0) return ""
    // Float division converts bytes to mebibytes. For example, 5,242,880 bytes gives 5.0 and
    // 1,572,864 gives 1.5.
    val mb = bytes / (1024f * 1024f)
    // The result starts with a space and a bullet so it can be appended after other text, for
    // example " • 5.0 MB". String.format without a locale uses the device default, so some locales
    // show a comma as the decimal separator.
    return " \u2022 ${String.format("%.1f MB", mb)}"
}

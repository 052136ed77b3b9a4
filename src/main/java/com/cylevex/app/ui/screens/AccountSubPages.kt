/*
 * Renders three account sub-pages in Compose: a grid of saved titles, a list of watch-progress
 * entries, and a TV pairing dialog. The two list screens hold no state of their own. They draw the
 * list they are given and report back, close, remove and clear-all taps through callbacks, so the
 * caller owns the data and must pass in a new list to see a change. The dialog is the only
 * stateful part. When it enters composition it starts a LAN pairing server, shows the URI and code
 * that the server returns, and forwards received credentials.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.components.PosterCard
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.util.QrPairingManager
import com.cylevex.app.util.TvLanPairingServer
import com.cylevex.app.util.rememberIsTv
import com.cylevex.app.util.tvFocusHighlight

/**
 * Shows a header with a count, then either an empty-state message or a grid of saved items. Each
 * card gets both callbacks, so opening and removing an item are decided by the caller.
 */
@Composable
fun MyListPageScreen(
    items: List<MediaItem>,
    onBack: () -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onRemove: (MediaItem) -> Unit
) {
    // This is read once per composition and only used to pick the grid's column count below.
    val isTv = rememberIsTv()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ClickSubColors.black)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The highlight gives the round back button a visible circular focus ring when it is
            // reached by TV remote navigation.
            IconButton(onClick = onBack, modifier = Modifier.tvFocusHighlight(CircleShape)) {
                Icon(Icons.Default.ArrowBack, null, tint = Color.White)
            }
            Icon(Icons.Default.Bookmark, null, tint = ClickSubColors.red, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            // The count comes from the list passed in, so a list of 4 items shows "My List (4)",
            // and it updates only when the caller recomposes with a new list.
            Text(
                text = "My List (${items.size})",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // An empty list replaces the grid with a centred message that fills the remaining height.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No saved titles yet. Tap + My List on any title.",
                    color = ClickSubColors.textMuted,
                    fontSize = 14.sp
                )
            }
        } else {
            // The grid uses 5 columns on TV and 3 elsewhere. For example, 12 items form 4 full
            // rows on a phone, and rows of 5, 5 and 2 on TV. The 100dp bottom padding lets the
            // last row scroll clear of the bottom edge.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isTv) 5 else 3),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                // Compose needs keys to be unique, so two items with the same subjectId in the
                // list would make the grid throw. Keying by subjectId keeps each card's state
                // attached to its item when entries are removed.
                items(items, key = { it.subjectId }) { item ->
                    MyListItem(item, onItemClick, onRemove)
                }
            }
        }
    }
}

/**
 * Same layout as the saved-list screen, but as a single-column list of progress entries, with an
 * extra clear-all action that only appears when there is something to clear.
 */
@Composable
fun ContinueWatchingPageScreen(
    items: List<WatchProgress>,
    onBack: () -> Unit,
    onResume: (WatchProgress) -> Unit,
    onRemove: (WatchProgress) -> Unit,
    onClearAll: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ClickSubColors.black)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBack, modifier = Modifier.tvFocusHighlight(CircleShape)) {
                Icon(Icons.Default.ArrowBack, null, tint = Color.White)
            }
            Icon(Icons.Default.History, null, tint = ClickSubColors.red, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            // The weight makes the title take all leftover width, which pushes the Clear All
            // button to the far end of the row.
            Text(
                text = "Continue Watching",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f)
            )
            // The button is hidden on an empty list, so onClearAll is only reachable when items is
            // non-empty.
            if (items.isNotEmpty()) {
                TextButton(onClick = onClearAll, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(6.dp))) {
                    Text("Clear All", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }

        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "Your watch history is empty.",
                    color = ClickSubColors.textMuted,
                    fontSize = 14.sp
                )
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                // Entries must have distinct subjectId values for the same reason as in the grid.
                // Resume and remove go straight to the caller.
                items(items, key = { it.subjectId }) { item ->
                    ContinueWatchingItem(item, onResume, onRemove)
                }
            }
        }
    }
}

/**
 * Dialog showing a local QR code pairing screen.
 * Starts a LAN pairing server; a mobile device on the same Wi-Fi network scans the QR code
 * (or types the 4-digit code) and the received credentials are passed to [onCredentialsReceived].
 */
@Composable
fun TvQrLoginDialog(
    onDismiss: () -> Unit,
    onCredentialsReceived: (String, String, String) -> Unit
) {
    // This scope is handed to the server and is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // qrUri and code4 start blank and are filled only if the server starts. Until then, neither
    // the QR image nor the code box is drawn.
    var qrUri by remember { mutableStateOf("") }
    var code4 by remember { mutableStateOf("") }
    var serverError by remember { mutableStateOf<String?>(null) }

    // The bitmap is regenerated only when qrUri changes, so recompositions caused by other state
    // do not re-encode the QR code. A blank URI yields null and no image.
    val qrBitmap = remember(qrUri) {
        if (qrUri.isNotBlank()) {
            QrPairingManager.generateQrBitmap(qrUri, 520)
        } else null
    }

    // Setup the local server when the dialog is composed
    DisposableEffect(Unit) {
        // The callback hands the three received strings to the caller in the same order. The
        // dialog does not close itself afterwards, so closing is left to the caller.
        val server = TvLanPairingServer(scope) { token, pass, expires ->
            onCredentialsReceived(token, pass, expires)
        }
        // start() runs synchronously inside the effect. Writing its result into state triggers the
        // recomposition that shows the QR code and the code.
        try {
            val result = server.start()
            qrUri = result.first
            code4 = result.second
        } catch (e: Throwable) {
            // Any failure, including a Throwable that is not an Exception, is caught. The URI and
            // code then stay blank, so only this message is shown, with a fixed fallback when the
            // exception has no message.
            serverError = e.localizedMessage ?: "Failed to start local QR pairing listener"
        }

        // Because the effect is keyed on Unit, the server starts once per time the dialog enters
        // composition. It is stopped when the dialog is removed, for example after the caller
        // reacts to onDismiss.
        onDispose {
            server.stop()
        }
    }

    // Tapping outside the dialog and pressing Close both route to onDismiss. The empty title slot
    // leaves the body text as the only heading.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.tvFocusHighlight(RoundedCornerShape(6.dp))) {
                Text("Close", color = Color.White)
            }
        },
        title = {},
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "Open ClickSub on Mobile (same Wi-Fi) → Account → Link TV\nScan the QR code or type this 4-digit code:",
                    color = ClickSubColors.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )

                // 1. Draw the QR Image
                if (qrBitmap != null) {
                    Surface(
                        modifier = Modifier.size(210.dp),
                        color = Color.White,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Image(
                            bitmap = qrBitmap,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().padding(10.dp)
                        )
                    }
                }

                // 2. Draw the 4-digit code
                if (code4.isNotBlank()) {
                    // The code sits in a dark box with a yellow outline so it stands apart from
                    // the QR image above it.
                    Surface(
                        color = Color(0xFF1E1E28),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.5.dp, Color(0xFFFFD54F))
                    ) {
                        Text(
                            code4,
                            color = Color.White,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp)
                        )
                    }
                }

                // 3. Errors
                if (!serverError.isNullOrBlank()) {
                    // The non-null assertion is covered by the isNullOrBlank check just above.
                    Text(serverError!!, color = Color(0xFFFF6B6B), fontSize = 12.sp)
                }
            }
        },
        containerColor = ClickSubColors.surface
    )
}

/** Saved-title card: the poster opens the item, the corner button removes it from the list. */
@Composable
private fun MyListItem(item: MediaItem, onItemClick: (MediaItem) -> Unit, onRemove: (MediaItem) -> Unit) {
    Box {
        PosterCard(item, onClick = { onItemClick(item) }, modifier = Modifier.fillMaxWidth())
        IconButton(onClick = { onRemove(item) }, modifier = Modifier.align(Alignment.TopStart).size(30.dp)) {
            Icon(Icons.Default.Close, "Remove", tint = Color.White)
        }
    }
}

/** Progress row that resumes on a tap anywhere outside its remove button. */
@Composable
private fun ContinueWatchingItem(item: WatchProgress, onResume: (WatchProgress) -> Unit, onRemove: (WatchProgress) -> Unit) {
    Surface(
        onClick = { onResume(item) },
        modifier = Modifier.fillMaxWidth().tvFocusHighlight(RoundedCornerShape(10.dp)),
        shape = RoundedCornerShape(10.dp),
        color = ClickSubColors.surface,
    ) {
        ContinueWatchingRowContent(onRemove, item)
    }
}

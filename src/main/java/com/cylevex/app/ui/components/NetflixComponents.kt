/*
 * Composables for the home screen: a brand wordmark, a loading skeleton, an auto-sliding hero
 * pager, circular channel tiles, a continue-watching row and horizontal poster sections, plus a
 * full-screen server error view. Each component reads rememberIsTv to pick larger sizes and
 * paddings on TV, and marks focusable parts with tvFocusHighlight. No component holds data: items,
 * the my-list id set and progress values come in as parameters, and every user action goes back
 * out through callback lambdas. MediaSectionRow and TopTenPosterCard both draw through PosterCard.
 */
package com.cylevex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cylevex.app.data.model.HomeSection
import com.cylevex.app.data.model.LiveChannel
import com.cylevex.app.data.model.MediaItem
import com.cylevex.app.data.model.WatchProgress
import com.cylevex.app.ui.theme.ClickSubColors
import com.cylevex.app.util.rememberIsTv
import com.cylevex.app.util.tvFocusHighlight
import kotlinx.coroutines.delay

/**
 * ClickSub logo wordmark: logo image followed by "CLICK" and "SUB" text.
 */
@Composable
fun ClickSubWordmark(
    modifier: Modifier = Modifier,
    fontSize: Int = 22,
) {
    // The logo image is sized from the text size, so the mark scales with it: the default 22 gives
    // a 30 dp square, clipped to rounded corners before the two words are drawn.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(com.cylevex.app.R.drawable.clicksub_logo),
            contentDescription = "ClickSub Logo",
            modifier = Modifier
                .size((fontSize + 8).dp)
                .clip(RoundedCornerShape(7.dp)),
            contentScale = ContentScale.Fit,
        )
        // The two words sit side by side with no spacer between them, so they read as one word in
        // two colours.
        Spacer(Modifier.width(8.dp))
        Text("CLICK", color = ClickSubColors.red, fontSize = fontSize.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Text("SUB", color = ClickSubColors.white, fontSize = fontSize.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    }
}

@Composable
fun ShimmerBox(modifier: Modifier = Modifier) {
    // Draws a flat, static fill with no animation. The caller's modifier comes first, so a clip
    // passed in, as the skeleton does, also rounds this background.
    Box(modifier = modifier.background(Color(0xFF1A1A22)))
}

@Composable
fun HomeLoadingSkeleton() {
    // The 80 dp top padding leaves room above the placeholders for content drawn on top of this
    // screen. It shows one tall hero block, then three section placeholders.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ClickSubColors.black)
            .padding(top = 80.dp, start = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Hero Skeleton
        ShimmerBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(380.dp)
                .clip(RoundedCornerShape(12.dp))
        )
        
        // Each pass adds two direct children to the Column, a title bar and a row of posters, so
        // the 20 dp spacing also falls between each title bar and its own row.
        repeat(3) {
            ShimmerBox(
                modifier = Modifier
                    .width(150.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(4.dp))
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Three poster placeholders per row, at a fixed phone-sized 114 by 166 dp whatever
                // the device.
                repeat(3) {
                    ShimmerBox(
                        modifier = Modifier
                            .width(114.dp)
                            .height(166.dp)
                            .clip(RoundedCornerShape(6.dp))
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HeroBillboard(
    items: List<MediaItem>,
    myListIds: Set<String>,
    onPlayClick: (MediaItem) -> Unit,
    onInfoClick: (MediaItem) -> Unit,
    onToggleMyList: (MediaItem) -> Unit,
) {
    // With no items nothing is drawn. This return comes before any remember call, so the hero
    // leaves no pager state behind when the list is empty.
    if (items.isEmpty()) return

    val isTv = rememberIsTv()
    // The page count is read through a lambda, so the pager follows the current size of items on
    // every recomposition.
    val pagerState = rememberPagerState(pageCount = { items.size })
    // Set by onFocusChanged on the outer box and read as a LaunchedEffect key, so a change in
    // focus restarts or stops the slide loop.
    var heroHasFocus by remember { mutableStateOf(false) }

    // Auto-slide pauses while the hero (or any of its buttons) has focus.
    LaunchedEffect(items, pagerState.pageCount, heroHasFocus) {
        // A single item, or a hero that has focus, leaves the loop unstarted. When focus leaves,
        // the key change starts a new effect, which waits a full delay before its first slide.
        if (items.size <= 1 || heroHasFocus) return@LaunchedEffect
        while (true) {
            // The delay comes before each scroll, so every page stays on screen for at least 4.2
            // seconds plus the animation time.
            delay(4_200)
            // The modulo wraps the last page back to the first. With three items and current page
            // 2, (2 + 1) % 3 gives page 0.
            val next = (pagerState.currentPage + 1) % items.size
            pagerState.animateScrollToPage(next)
        }
    }

    // hasFocus is true while this box or any of the buttons inside it has focus. That pauses
    // sliding while a TV user moves between the hero buttons.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .height(if (isTv) 280.dp else 210.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, ClickSubColors.border.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .onFocusChanged { heroHasFocus = it.hasFocus },
    ) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val item = items[page]
            // Checked against the subject id only, so the toggle shows "in list" for any item
            // whose subjectId is in myListIds.
            val inList = item.subjectId in myListIds
            Box(
                Modifier
                    .fillMaxSize()
                    // On touch devices the hero opens details when tapped;
                    // on TV only the buttons below are clickable.
                    .let { if (!isTv) it.clickable { onInfoClick(item) } else it },
            ) {
                AsyncImage(
                    model = item.displayBanner,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The scrim stays clear for the top 55 percent of the height, then darkens to 85
                // percent black at the bottom edge, so the white buttons stay readable on any
                // banner.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.55f to Color.Transparent,
                            1f to Color.Black.copy(alpha = 0.85f),
                        )
                    )
                )
                // The three buttons are centred in this order: my-list toggle, round play button,
                // more info. Each passes the item of its own page to its callback.
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // scaleOnFocus of 1f is passed to tvFocusHighlight for each hero button, so its
                    // focus styling is applied without scaling.
                    Surface(
                        onClick = { onToggleMyList(item) },
                        modifier = Modifier
                            .height(38.dp)
                            .tvFocusHighlight(
                                shape = RoundedCornerShape(50),
                                scaleOnFocus = 1f,
                            ),
                        shape = RoundedCornerShape(50),
                        color = Color.Black.copy(alpha = 0.65f),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.45f)),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The icon and label change together: a check with "My List" when the
                            // item is in the list, a plus with "+ My List" when it is not.
                            Icon(if (inList) Icons.Filled.Check else Icons.Filled.Add, null, tint = Color.White, modifier = Modifier.size(18.dp))
                            Text(if (inList) "My List" else "+ My List", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        }
                    }
                    Surface(
                        onClick = { onPlayClick(item) },
                        modifier = Modifier
                            .size(48.dp)
                            .tvFocusHighlight(
                                shape = CircleShape,
                                borderColor = ClickSubColors.red,
                                scaleOnFocus = 1f,
                            ),
                        shape = CircleShape,
                        color = ClickSubColors.white,
                    ) {
                        Icon(
                            Icons.Filled.PlayArrow, null, tint = Color(0xFF121212),
                            modifier = Modifier.fillMaxSize().padding(10.dp),
                        )
                    }
                    Surface(
                        onClick = { onInfoClick(item) },
                        modifier = Modifier
                            .height(38.dp)
                            .tvFocusHighlight(
                                shape = RoundedCornerShape(50),
                                scaleOnFocus = 1f,
                            ),
                        shape = RoundedCornerShape(50),
                        color = Color.Black.copy(alpha = 0.65f),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.45f)),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(Icons.Filled.Info, null, tint = Color.White, modifier = Modifier.size(18.dp))
                            Text("More Info", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        // Page dots show only when there is more than one page. They overlap the bottom of the
        // pager at a 5 dp inset, under the button row's 18 dp bottom padding.
        if (items.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Reading currentPage here recomposes the dots as pages change: the current dot is
                // 7 dp in red, the others 5 dp in the muted colour.
                repeat(items.size) { i ->
                    Box(
                        Modifier.size(if (pagerState.currentPage == i) 7.dp else 5.dp).clip(CircleShape).background(
                            if (pagerState.currentPage == i) ClickSubColors.red else ClickSubColors.textMuted
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun CircleLiveChannelCard(
    channel: LiveChannel, onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sizeDp: Int = 78,
) {
    // The focus highlight is given CircleShape, so it follows the round outline of the tile.
    Surface(
        onClick = onClick,
        modifier = modifier.size(sizeDp.dp).tvFocusHighlight(shape = CircleShape, borderColor = ClickSubColors.red),
        shape = CircleShape,
        color = Color.White,
        border = BorderStroke(1.5.dp, Color(0x44FFFFFF)),
    ) {
        // The padding after the clip and white fill insets the logo 10 dp inside the circle, so a
        // square logo does not touch the round edge.
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(Color.White).padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank logo URL falls back to text initials instead of loading an image.
            if (channel.logoUrl.isNotBlank()) {
                AsyncImage(model = channel.logoUrl, contentDescription = channel.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                // Takes up to two characters of the name in upper case: "news" shows "NE". The
                // text size is sizeDp / 3 in integer division, so the default 78 gives 26 sp.
                Text(channel.name.take(2).uppercase(), color = Color.Black, fontSize = (sizeDp / 3).sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
fun ContinueWatchingRow(items: List<WatchProgress>, onResume: (WatchProgress) -> Unit, onRemove: (WatchProgress) -> Unit) {
    // Returns before any layout, so an empty history adds no heading and no top padding.
    if (items.isEmpty()) return
    val isTv = rememberIsTv()
    // Larger cards on TV.
    val cardWidth = if (isTv) 154.dp else 126.dp
    // The poster's height is fixed apart from the card width: 126 by 166 dp on phones, 154 by 202
    // dp on TV.
    val posterHeight = if (isTv) 202.dp else 166.dp
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(top = 18.dp)) {
        Text("Continue Watching", modifier = Modifier.padding(horizontal = if (isTv) 24.dp else 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
        LazyRow(
            contentPadding = PaddingValues(horizontal = if (isTv) 24.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(if (isTv) 14.dp else 10.dp),
        ) {
            // Each subjectId must be unique within items, because a lazy list needs unique keys.
            // So there is one entry per title, not one per episode.
            items(items.size, key = { items[it].subjectId }, contentType = { null }) { idx ->
                val progress = items[idx]
                // The whole card resumes playback when clicked. The close button inside handles
                // its own tap, so pressing it calls onRemove and not onResume.
                Box(
                    Modifier
                        .width(cardWidth)
                        .clip(RoundedCornerShape(6.dp))
                        .background(ClickSubColors.surfaceElevated)
                        .tvFocusHighlight(shape = RoundedCornerShape(6.dp))
                        .clickable { onResume(progress) },
                ) {
                    Column {
                        Box(Modifier.fillMaxWidth().height(posterHeight).background(ClickSubColors.surfaceElevated)) {
                            AsyncImage(model = progress.posterUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

                            // Gradient fade overlay for text blending
                            Box(Modifier.fillMaxWidth().fillMaxHeight(0.6f).align(Alignment.BottomCenter).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))))

                            // The season and episode badge appears only when both values are
                            // above 0, so films and partial records show no badge.
                            if (progress.season > 0 && progress.episode > 0) {
                                Text("S${progress.season} E${progress.episode}", Modifier.align(Alignment.TopStart).padding(6.dp).background(ClickSubColors.red, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            }

                            // A 3 dp gray track along the bottom edge of the poster. The red fill
                            // inside takes the progress fraction of its width, held between 0 and
                            // 1.
                            Box(Modifier.fillMaxWidth().height(3.dp).align(Alignment.BottomCenter).background(Color.Gray)) {
                                Box(
                                    Modifier.fillMaxHeight().fillMaxWidth(progress.progressFraction.coerceIn(0f, 1f)).background(ClickSubColors.red)
                                )
                            }

                            // Watched percentage
                            Text(
                                text = "${(progress.progressFraction * 100).toInt()}% watched",
                                modifier = Modifier.align(Alignment.BottomStart).padding(bottom = 7.dp, start = 6.dp),
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // Remove button
                            IconButton(onClick = { onRemove(progress) }, modifier = Modifier.align(Alignment.TopEnd).size(26.dp)) {
                                Icon(Icons.Default.Close, "Remove", tint = Color.White.copy(0.85f), modifier = Modifier.size(15.dp))
                            }
                        }

                        Column(Modifier.padding(6.dp).fillMaxWidth()) {
                            Text(progress.title, color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                            // Shows the enum constant name of the media type as it stands, with
                            // no mapping to a display label.
                            Text(progress.mediaType.name, color = Color.Gray, fontSize = 8.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MediaSectionRow(section: HomeSection, onItemClick: (MediaItem) -> Unit) {
    val isTv = rememberIsTv()
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(top = if (isTv) 20.dp else 18.dp),
    ) {
        Text(
            text = section.title,
            modifier = Modifier.padding(horizontal = if (isTv) 24.dp else 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        // Between cards, TV always uses 14 dp. Off TV, top-ten sections get 16 dp and the rest 10
        // dp.
        LazyRow(
            contentPadding = PaddingValues(horizontal = if (isTv) 24.dp else 16.dp, vertical = if (isTv) 4.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(
                when {
                    isTv -> 14.dp
                    section.isTopTen -> 16.dp
                    else -> 10.dp
                }
            ),
        ) {
            // Top-ten sections show only their first ten items: a section of 15 items shows items
            // 0 to 9. Other sections show every item.
            val shown = if (section.isTopTen) section.items.take(10) else section.items
            // The key joins the section title, the subject id and the position, so the same title
            // can appear twice in a section, or in several sections, without a key clash.
            itemsIndexed(shown, key = { index, item -> "${section.title}_${item.subjectId}_$index" }) { index, item ->
                Box(
                    Modifier
                        .width(if (isTv) 154.dp else 124.dp)
                        .height(if (isTv) 210.dp else 175.dp)
                ) {
                    // The wrapping Box fixes the cell at 124 by 175 dp, or 154 by 210 dp on TV.
                    // fillMaxSize is passed in ahead of PosterCard's own size, so later size
                    // modifiers are held to these bounds and the cell size is what shows.
                    PosterCard(item, onClick = { onItemClick(item) }, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}

@Composable
fun PosterCard(item: MediaItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val isTv = rememberIsTv()
    val cardWidth = if (isTv) 142.dp else 116.dp
    val cardHeight = if (isTv) 204.dp else 170.dp
    // The caller's modifier comes first in the chain. The clip sits before the background and
    // clickable, so both the fill and the touch ripple follow the rounded corners.
    Box(
        modifier
            .width(cardWidth)
            .height(cardHeight)
            .tvFocusHighlight(shape = RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(ClickSubColors.surfaceElevated)
            .clickable(onClick = onClick),
    ) {
        AsyncImage(model = item.displayImage, contentDescription = item.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // A 54 dp gradient at the bottom of the poster darkens it behind the title, which wraps to
        // at most two lines with an ellipsis.
        Box(Modifier.fillMaxWidth().height(54.dp).align(Alignment.BottomCenter).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)))))
        Text(item.title, Modifier.align(Alignment.BottomStart).padding(horizontal = 6.dp, vertical = 5.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // The rating badge appears only when the rating text is not blank. It shows the rating
        // after a star glyph, in the top-right corner.
        if (item.rating.isNotBlank()) {
            Surface(Modifier.align(Alignment.TopEnd).padding(5.dp), RoundedCornerShape(4.dp), Color.Black.copy(alpha = 0.72f)) {
                Text("\u2605 ${item.rating}", Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = Color(0xFFFFD54F), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun TopTenPosterCard(rank: Int, item: MediaItem, onClick: () -> Unit) {
    // Draws the same card as PosterCard at PosterCard's default size, with no modifier passed in.
    PosterCard(item = item, onClick = onClick)
}

@Composable
fun ServerErrorBanner(currentUrl: String, errorMessage: String, onRetry: () -> Unit, onOpenSettings: () -> Unit) {
    // Fills the whole screen on a black background, with everything centred vertically and
    // horizontally, so it takes the place of normal content.
    Column(Modifier.fillMaxSize().background(ClickSubColors.black).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.CloudOff, null, Modifier.size(64.dp), tint = ClickSubColors.red)
        Spacer(Modifier.height(16.dp))
        Text("Moviebox-API Server Unreachable", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The current server URL and the error message are shown on two lines, so the user can see
        // which address failed before retrying or changing it in settings.
        Text("Current server: $currentUrl\n$errorMessage", style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // Retry and Settings only call the callbacks they are given. The retry itself, and opening
        // settings, happen in the caller.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onRetry, shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = ClickSubColors.red)) {
                Icon(Icons.Filled.Refresh, null); Text("Retry")
            }
            OutlinedButton(onClick = onOpenSettings, shape = RoundedCornerShape(6.dp), border = BorderStroke(1.dp, ClickSubColors.border)) {
                Icon(Icons.Filled.Settings, null); Text("Settings")
            }
        }
    }
}

@Composable
fun LiveChannelsRow(channels: List<LiveChannel>, onClick: (LiveChannel) -> Unit) {
    val isTv = rememberIsTv()
    Column(modifier = Modifier.padding(top = 18.dp)) {
        Text("Live TV", modifier = Modifier.padding(horizontal = if (isTv) 24.dp else 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
        LazyRow(contentPadding = PaddingValues(horizontal = if (isTv) 24.dp else 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(channels) { channel -> CircleLiveChannelCard(channel, onClick = { onClick(channel) }) }
        }
    }
}

/**
 * The "Recent Uploads" section drawn as wide banner cards instead of posters, keyed like
 * MediaSectionRow.
 */
@Composable
fun RecentUploadsRow(section: HomeSection, onItemClick: (MediaItem) -> Unit) {
    val isTv = rememberIsTv()
    Column(modifier = Modifier.padding(top = 18.dp)) {
        Text(section.title, modifier = Modifier.padding(horizontal = if (isTv) 24.dp else 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
        LazyRow(contentPadding = PaddingValues(horizontal = if (isTv) 24.dp else 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            itemsIndexed(section.items, key = { index, item -> "${section.title}_${item.subjectId}_$index" }) { _, item ->
                Box(
                    Modifier.width(if (isTv) 260.dp else 210.dp).height(if (isTv) 146.dp else 118.dp)
                        .tvFocusHighlight(shape = RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
                        .background(ClickSubColors.surfaceElevated).clickable { onItemClick(item) },
                ) {
                    AsyncImage(model = item.displayBanner, contentDescription = item.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Text(item.title, Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(6.dp), color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

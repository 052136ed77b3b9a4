/*
 * Plays a short intro animation and then calls onFinished once. A single LaunchedEffect coroutine
 * drives a set of Animatable values, and the layout below only reads their current values. The
 * glow and the staggered letters run in child coroutines alongside the main sequence. The progress
 * bar and the pause after it run in order, and the final zoom runs alongside the fade. Only the
 * end of the fade triggers onFinished.
 */
package com.cylevex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylevex.app.R
import com.cylevex.app.ui.theme.ClickSubColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AnimatedClickSubSplash(onFinished: () -> Unit) {
    // The space at index 5 becomes a gap rather than text; indices 0 to 4 are drawn in the red
    // colour and indices 6 to 8 in white.
    val letters = listOf("C", "L", "I", "C", "K", " ", "S", "U", "B")

    // remember keeps one Animatable per letter across recompositions, so the values read below
    // keep progressing instead of restarting at 0 on every frame.
    val letterAnims = remember {
        List(letters.size) { Animatable(0f) }
    }

    val barProgress = remember { Animatable(0f) }
    val zoomOutScale = remember { Animatable(1f) }
    val screenAlpha = remember { Animatable(1f) }
    val glowAlpha = remember { Animatable(0f) }

    // Keyed on Unit, the sequence starts once when the splash enters composition and is cancelled
    // if it leaves.
    LaunchedEffect(Unit) {
        launch {
            glowAlpha.animateTo(
                1f,
                animationSpec = tween(550, easing = FastOutSlowInEasing)
            )
        }

        // Each letter waits index times 55 ms before its 360 ms rise, so the ninth letter starts
        // at 440 ms and finishes around 800 ms.
        letters.forEachIndexed { index, _ ->
            launch {
                delay(index * 55L)
                letterAnims[index].animateTo(
                    1f,
                    animationSpec = tween(360, easing = FastOutSlowInEasing)
                )
            }
        }

        // animateTo suspends, so the bar starts at 320 ms and fills until about 840 ms; the
        // following pause then holds the finished screen until about 1360 ms.
        delay(320)

        barProgress.animateTo(1f, animationSpec = tween(520, easing = LinearEasing))

        delay(520)

        // Launched rather than awaited, so the 320 ms zoom runs alongside the 300 ms fade instead
        // of before it.
        launch {
            zoomOutScale.animateTo(
                1.22f,
                animationSpec = tween(320, easing = FastOutSlowInEasing)
            )
        }

        screenAlpha.animateTo(
            0f,
            animationSpec = tween(300, easing = LinearEasing)
        )

        // Reached only after the fade's animateTo returns, about 1.66 s after start; if the effect
        // is cancelled first, this call is skipped.
        onFinished()
    }

    // The outer alpha fades everything inside together: gradient, icon, text and bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .alpha(screenAlpha.value),
        contentAlignment = Alignment.Center
    ) {
        // glowAlpha scales the alpha of the two inner gradient stops, so the centre glow rises
        // from plain black to full strength over 550 ms.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            ClickSubColors.red.copy(alpha = 0.28f * glowAlpha.value),
                            Color(0xFF140406).copy(alpha = 0.45f * glowAlpha.value),
                            Color.Black
                        )
                    )
                )
        )

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.graphicsLayer {
                scaleX = zoomOutScale.value
                scaleY = zoomOutScale.value
            }
        ) {
            Image(
                painter = painterResource(R.drawable.clicksub_logo),
                contentDescription = "ClickSub Icon",
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .graphicsLayer {
                        // The icon follows the first letter's progress, growing from 70% to full
                        // size; at progress 0.5 it is at 85% scale and half opacity. The fallback
                        // of 1 applies only to an empty list.
                        val firstProgress = letterAnims.firstOrNull()?.value ?: 1f
                        alpha = firstProgress
                        val scale = 0.7f + (0.3f * firstProgress)
                        scaleX = scale
                        scaleY = scale
                    },
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(14.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                letters.forEachIndexed { index, char ->
                    val p = letterAnims[index].value

                    if (char == " ") {
                        Spacer(modifier = Modifier.width(8.dp))
                    } else {
                        val color = if (index >= 6) Color.White else ClickSubColors.red

                        Text(
                            text = char,
                            color = color,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.sp,
                            modifier = Modifier.graphicsLayer {
                                alpha = p
                                // At p = 0 a letter is invisible, at 55% size and shifted 26
                                // pixels down; at p = 0.5 it is at 77.5% size and 13 pixels down,
                                // and it reaches its resting place at p = 1.
                                scaleX = 0.55f + (0.45f * p)
                                scaleY = 0.55f + (0.45f * p)

                                translationY = (1f - p) * 26f
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            Box(
                modifier = Modifier
                    .width(190.dp)
                    .height(3.5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.12f)),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill width is the track width times progress, so at progress 0.5 it is 95 dp
                // wide inside the 190 dp track.
                Box(
                    modifier = Modifier
                        .width((190 * barProgress.value).dp)
                        .height(3.5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF9E000A),
                                    ClickSubColors.red,
                                    Color(0xFFFF6B6B)
                                )
                            )
                        )
                )
            }
        }
    }
}

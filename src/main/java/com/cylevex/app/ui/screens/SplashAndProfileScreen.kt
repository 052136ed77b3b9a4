/*
 * Draws two entry screens in Jetpack Compose: an animated wordmark splash and a profile picker.
 * SplashScreen runs one coroutine that fades and scales the wordmark, then calls onFinished, so
 * the caller decides what comes next. ProfileSelectionScreen holds no state: it renders the given
 * profiles, highlights the one matching activeProfileId, and reports taps through onSelectProfile
 * without changing the selection itself.
 */
package com.cylevex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cylevex.app.data.model.UserProfile
import com.cylevex.app.ui.theme.ClickSubColors

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // remember keeps both Animatables across the recompositions their own frames trigger; without
    // it each frame would restart from 0.7 and 0.
    val scale = remember { Animatable(0.7f) }
    val alpha = remember { Animatable(0f) }
    // The Unit key runs this block once per entry into composition; if the splash leaves
    // composition early, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        // Fade in, then grow slightly, then hand off
        alpha.animateTo(1f, tween(550))
        // animateTo suspends, so the scale starts only after the fade ends: roughly 550 + 700 +
        // 500 = 1750 ms before the hand-off.
        scale.animateTo(1.05f, tween(700, easing = FastOutSlowInEasing))
        delay(500)
        onFinished()
    }
    Box(
        Modifier.fillMaxSize().background(ClickSubColors.black),
        contentAlignment = Alignment.Center,
    ) {
        // Reading the .value of each Animatable here recomposes the wordmark on every animation
        // frame.
        com.cylevex.app.ui.components.ClickSubWordmark(
            Modifier.scale(scale.value).alpha(alpha.value),
            fontSize = 38,
        )
    }
}

@Composable
fun ProfileSelectionScreen(
    profiles: List<UserProfile>,
    activeProfileId: String,
    onSelectProfile: (UserProfile) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(ClickSubColors.black).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        com.cylevex.app.ui.components.ClickSubWordmark(fontSize = 24)
        Spacer(Modifier.height(48.dp))
        Text("Who's Watching?", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(32.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            profiles.forEach { profile ->
                val isActive = profile.id == activeProfileId
                // clip comes before clickable so the press ripple is rounded, and padding comes
                // after it so the 6 dp margin is also tappable.
                Column(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .clickable { onSelectProfile(profile) }
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(92.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(profile.avatarColorHex))
                            .then(if (isActive) Modifier.border(2.5.dp, Color.White, RoundedCornerShape(10.dp)) else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Kids profiles show a label instead of the face icon, so only non-kids
                        // tiles carry the name as contentDescription.
                        if (profile.isKids) {
                            Text("KIDS", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        } else {
                            Icon(Icons.Default.Face, contentDescription = profile.name, modifier = Modifier.size(48.dp), tint = Color.White)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The caption colour repeats the highlight: white when active, secondary text
                    // colour otherwise.
                    Text(profile.name, color = if (isActive) ClickSubColors.white else ClickSubColors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

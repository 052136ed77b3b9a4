/*
 * Draws the overlay shown while seeking: a direction icon, the signed offset in seconds and, when
 * a target is pending, that target time formatted by formatMs. Both values come from the two state
 * holders passed in. Each state is read during composition, so a change to either one redraws this
 * column.
 */
package com.cylevex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SeekControlsContent(
    private val seekDeltaSec: MutableIntState,
    private val pendingSeekTargetMs: MutableLongState
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only a strictly negative delta selects Replay10. With a delta of 0 the icon is
            // Forward10, so zero is drawn as a forward seek.
            Icon(
                imageVector = if (readSeekDeltaSec(seekDeltaSec) < 0) Icons.Default.Replay10 else Icons.Default.Forward10,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(30.dp)
            )
            Spacer(Modifier.height(4.dp))
            // The label is chosen by the sign of the same delta. For example, +10 gives "+10s »"
            // and -10 gives "« -10s". A delta of 0 falls to the else branch and shows "« 0s", so
            // the label points backward while the icon points forward.
            Text(
                text = if (readSeekDeltaSec(seekDeltaSec) > 0) "+${readSeekDeltaSec(seekDeltaSec)}s »"
                       else "« ${readSeekDeltaSec(seekDeltaSec)}s",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )
            // A negative target means no seek is pending
            if (readPendingSeekTargetMs(pendingSeekTargetMs) >= 0) {
                // A target of 0 still passes the >= 0 check, so position zero is shown as a real
                // target. Only values below zero hide this line.
                Text(
                    text = formatMs(readPendingSeekTargetMs(pendingSeekTargetMs)),
                    color = Color(0xFFD1D5DB),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

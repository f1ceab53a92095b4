/*
 * Plays a timed launch sequence on a black screen (logo, body outline with a moving scan line,
 * profile lines and a progress bar), then calls onComplete once. A single LaunchedEffect advances
 * two pieces of state together: a progress Animatable from 0 to 1 and an integer stage from 0 to
 * 4. The layout reads stage to fade in or reveal elements and reads progress for the bar and the
 * scan line. drawScanlines gets both values on each draw. Under reduced motion both start at their
 * final values, and the effect only waits before completing.
 */
package com.melrotor.android.ui.screens

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrotor.android.R
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import kotlinx.coroutines.delay

/**
 * NeonGreen colours the text, the progress bar and the scan band; SoftNeonGreen is used only for
 * the scan line itself.
 */
private val NeonGreen = Color(0xFF39FF14)
private val SoftNeonGreen = Color(0xFF7DFF63)

@Composable
fun CinematicLaunchScreen(
    profile: Profile?,
    system: UnitSystem,
    onComplete: () -> Unit,
) {
    val context = LocalContext.current
    // Animations switched off in the system settings count as reduced motion.
    val reducedMotion = remember {
        // Any exception while reading the setting yields false, so the full animation plays; a
        // missing setting reads as 1f, which also means animations are on.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }

    // Starting at 1f and stage 4 means the bar is full, the scan line sits at the bottom and every
    // element is visible from the first frame.
    val progress = remember { Animatable(if (reducedMotion) 1f else 0f) }
    var stage by remember { mutableIntStateOf(if (reducedMotion) 4 else 0) }

    // Keyed on Unit, so the sequence runs once while this screen stays in composition;
    // recompositions do not restart it.
    LaunchedEffect(Unit) {
        if (reducedMotion) {
            delay(1200)
            onComplete()
            return@LaunchedEffect
        }

        // Each animateTo suspends until its segment ends, so every stage lasts as long as its
        // tween. The total is 520+820+720+560 = 2620 ms plus a 260 ms pause, or 2880 ms before
        // onComplete.
        stage = 1
        progress.animateTo(0.22f, tween(durationMillis = 520, easing = LinearEasing))
        stage = 2
        progress.animateTo(0.58f, tween(durationMillis = 820, easing = LinearEasing))
        stage = 3
        progress.animateTo(0.86f, tween(durationMillis = 720, easing = LinearEasing))
        stage = 4
        progress.animateTo(1f, tween(durationMillis = 560, easing = LinearEasing))
        delay(260)
        onComplete()
    }

    // Null, empty or whitespace-only names fall back to "NEW USER". For example, "  ab " becomes
    // "AB".
    val userName = profile?.displayName
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.uppercase()
        ?: "NEW USER"
    // With a null profile only the PROFILE line exists, so the reveal at stage 3 adds nothing.
    val dataLines = buildList {
        add("PROFILE: $userName")
        if (profile != null) {
            add("HEIGHT: ${UnitFormatters.height(profile.heightCm, system)}")
            add("WEIGHT: ${UnitFormatters.weight(profile.currentWeightKg, system)}")
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .safeDrawingPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // Measured after the safe-drawing and 18/14 dp padding. Under 690 dp the logo shrinks from
        // 205 to 150 dp and the data lines use smaller spacing and type.
        val compact = maxHeight < 690.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is dim only at stage 0, which lasts until the effect first sets stage to 1.
            Image(
                painter = painterResource(R.drawable.melrotor_crystal_logo),
                contentDescription = "MelroTor",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 150.dp else 205.dp),
                contentScale = ContentScale.Fit,
                alpha = if (stage >= 1) 1f else 0.08f,
            )

            // Weight 1f gives this row whatever column height is left after the logo, spacers,
            // label and bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // After the 10 dp gap, the 0.92 and 1.08 weights split the row's width 46% to 54%
                // between the outline and the data column.
                Box(
                    modifier = Modifier
                        .weight(0.92f)
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.melrotor_original_body_outline),
                        contentDescription = "MelroTor body outline",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        alpha = if (stage < 2) 0.18f else 1f,
                    )
                    // progress.value is read inside the draw block, so each animation frame
                    // redraws the scan line.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        drawScanlines(progress.value, stage)
                    }
                }

                Column(
                    modifier = Modifier.weight(1.08f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The PROFILE line shows from the start, while the later lines stay empty
                    // strings until stage 3.
                    dataLines.forEachIndexed { index, line ->
                        Text(
                            text = if (stage >= 3 || index == 0) line else "",
                            modifier = Modifier.padding(vertical = if (compact) 8.dp else 13.dp),
                            color = NeonGreen,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "LOADING...",
                color = NeonGreen,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The lambda form reads progress on each update of the bar.
            LinearProgressIndicator(
                progress = { progress.value },
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .height(10.dp),
                color = NeonGreen,
                trackColor = Color(0xFF123512),
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

/**
 * The scan area spans 12% to 88% of the width and 6% to 95% of the height. With a 1000 px tall
 * canvas, top is 60 and height is 890, so progress 0.58 puts the line at 60 + 516.2 = 576.2 px.
 */
private fun DrawScope.drawScanlines(progress: Float, stage: Int) {
    val left = size.width * 0.12f
    val top = size.height * 0.06f
    val right = size.width * 0.88f
    val height = (size.height * 0.95f) - top

    // Nothing is drawn before stage 2. Stage 2 begins at progress 0.22, so the line first appears
    // about 22% of the way down the area rather than at its top.
    if (stage >= 2) {
        val scanY = top + (progress * height)
        drawLine(
            color = SoftNeonGreen.copy(alpha = 0.85f),
            start = Offset(left, scanY),
            end = Offset(right, scanY),
            strokeWidth = 1.4.dp.toPx(),
        )

        // The 16 dp band starts 8 dp above the line, which keeps it centred on scanY.
        val bandTop = scanY - 8.dp.toPx()
        drawRect(
            color = NeonGreen.copy(alpha = 0.08f),
            topLeft = Offset(left, bandTop),
            size = Size(right - left, 16.dp.toPx()),
        )
    }
}

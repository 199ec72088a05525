/*
 * Draws an animated logo on a Canvas and places a bitmap image over its centre. The layers are a
 * breathing radial glow, a dashed ring spinning clockwise, three orbiting dots and an inner halo
 * spinning the other way. One infinite transition drives six float animations. When reducedMotion
 * is true, each of these is replaced by a fixed value: 0 for the angles and 0.5 for the pulses, so
 * the logo freezes at the midpoint of every pulse. VallerelActivityIndicator places a larger copy
 * of the logo beside a dimmed text label.
 */
package com.vallerel.ai.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.vallerel.ai.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun VallerelThinkingLogo(
    modifier: Modifier = Modifier,
    logoSize: Dp = 42.dp,
    reducedMotion: Boolean = false,
) {
    // Every animated value is read from this one transition, so all of them run on the same clock.
    val transition = rememberInfiniteTransition(label = "vallerel_thinking_logo")
    val ringRotation = if (reducedMotion) {
        0f
    } else {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 14000, easing = LinearEasing),
            ),
            label = "ring_angle",
        ).value
    }
    // Targets -360 over the same 14 s as the ring, so the inner halo turns at the ring's speed but
    // in the opposite direction.
    val innerRotation = if (reducedMotion) {
        0f
    } else {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = -360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 14000, easing = LinearEasing),
            ),
            label = "inner_angle",
        ).value
    }
    // A 7 s lap makes the dots orbit twice as fast as the ring.
    val particlesRotation = if (reducedMotion) {
        0f
    } else {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 7000, easing = LinearEasing),
            ),
            label = "particles_angle",
        ).value
    }
    // Reverse repeat takes breathe from 0 to 1 in 1.4 s and back again, a 2.8 s cycle. The fixed
    // 0.5 gives midpoint sizes, for example a glow radius of 190 units.
    val breathe = if (reducedMotion) {
        0.5f
    } else {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1400, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "breathe",
        ).value
    }
    // A 1750 ms period differs from breathe's 1400 ms, so the inner halo and the outer glow drift
    // in and out of phase.
    val innerBreathe = if (reducedMotion) {
        0.5f
    } else {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1750, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "inner_breathe",
        ).value
    }
    // The fastest pulse, at 700 ms each way, drives only the dot sizes.
    val particlePulse = if (reducedMotion) {
        0.5f
    } else {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 700, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "particle_pulse",
        ).value
    }

    // Plain linear interpolation with no clamping: 0 gives start, 1 gives stop and 0.5 gives the
    // midpoint. Every amount passed in here stays within 0 to 1.
    fun lerp(start: Float, stop: Float, amount: Float): Float {
        return start + ((stop - start) * amount)
    }

    Box(modifier = modifier.size(logoSize), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(logoSize)) {
            // Geometry is expressed in units of a 600-unit design square.
            val scale = size.minDimension / 600f
            // Converts design units to pixels. For a 160 px canvas, scale is 160/600 ≈ 0.267, so
            // the ring radius of 250 becomes about 66.7 px.
            fun scaled(value: Float): Float = value * scale
            val center = Offset(size.width / 2f, size.height / 2f)

            // The gradient radius equals the circle radius, so the fade reaches zero alpha exactly
            // at the circle's edge as it swings between 175 and 205 units.
            drawCircle(
                brush = Brush.radialGradient(
                    0f to Color(0xFFF2B23A).copy(alpha = .85f),
                    .55f to Color(0xFFC8871C).copy(alpha = .35f),
                    1f to Color(0xFFC8871C).copy(alpha = 0f),
                    center = center,
                    radius = scaled(lerp(175f, 205f, breathe)),
                ),
                radius = scaled(lerp(175f, 205f, breathe)),
                center = center,
            )
            // Only the dashed ring is rotated. A circumference of about 1571 units, with 6 units
            // on and 34 off, gives roughly 39 dashes, and the rotation makes them visibly travel.
            withTransform({
                rotate(ringRotation, pivot = center)
            }) {
                drawCircle(
                    color = Color(0xFFE9A83B).copy(alpha = .75f),
                    radius = scaled(250f),
                    center = center,
                    style = Stroke(
                        width = scaled(2.5f),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(scaled(6f), scaled(34f)),
                            0f,
                        ),
                    ),
                )
            }
            // Three dots sit 120° apart. Each one is smaller and fainter than the one before, so
            // they read as a trailing tail.
            listOf(
                Triple(0f, 5f to 8f, 1f),
                Triple(120f, 3f to 6f, .8f),
                Triple(240f, 2.5f to 5f, .6f),
            ).forEach { (offset, radiusRange, alpha) ->
                val angle = Math.toRadians((particlesRotation + offset).toDouble())
                // An orbit radius of 234 keeps the dots just inside the ring at 250.
                val radius = scaled(234f)
                // The angle is measured clockwise from the top, and y is subtracted because screen
                // y grows downward. At 0° a dot sits 234 units straight above the centre; at 90°
                // it sits to the right.
                val x = center.x + (radius * sin(angle)).toFloat()
                val y = center.y - (radius * cos(angle)).toFloat()
                drawCircle(
                    color = Color(0xFFF0AE3E).copy(alpha = alpha),
                    radius = scaled(lerp(radiusRange.first, radiusRange.second, particlePulse)),
                    center = Offset(x, y),
                )
            }
            // Halo opacity runs from 0.30 to 0.65, and the gradient's middle stop uses half of
            // that.
            val haloAlpha = lerp(.30f, .65f, innerBreathe)
            // The halo is centred 50 units above the canvas centre. Rotating about the canvas
            // centre therefore swings it around a 50-unit circle; without that offset the rotation
            // would have no visible effect.
            withTransform({
                rotate(innerRotation, pivot = center)
            }) {
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to Color(0xFFFFE9B0).copy(alpha = haloAlpha),
                        .6f to Color(0xFFF2B23A).copy(alpha = haloAlpha * .5f),
                        1f to Color(0xFFF2B23A).copy(alpha = 0f),
                        center = Offset(center.x, center.y - scaled(50f)),
                        radius = scaled(140f),
                    ),
                    radius = scaled(140f),
                    center = Offset(center.x, center.y - scaled(50f)),
                )
            }
        }

        // Drawn after the Canvas, so the image sits on top. It scales by up to 2% using the same
        // breathe value as the outer glow, so the two pulse together.
        Image(
            painter = painterResource(R.drawable.ai_logo),
            contentDescription = null,
            modifier = Modifier
                .size(width = logoSize * 0.567f, height = logoSize * 0.54f)
                .scale(lerp(1f, 1.02f, breathe)),
        )
    }
}

@Composable
fun VallerelActivityIndicator(
    label: String,
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 80 dp replaces the logo's default 42 dp.
        VallerelThinkingLogo(logoSize = 80.dp, reducedMotion = reducedMotion)
        // An alpha of 0.78 dims the label relative to the logo.
        Text(
            text = label,
            modifier = Modifier.alpha(.78f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

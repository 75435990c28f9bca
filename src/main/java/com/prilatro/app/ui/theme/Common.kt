/*
 * Holds shared Compose UI helpers for the theme package: a modifier that clears focus on tap, and
 * two Canvas-drawn backgrounds. AnimatedSceneryCover drives two infinite animations and reads
 * their values inside its draw block, so the scene is redrawn each frame. Its shapes are painted
 * back to front: sky, hills, trees, then bubbles. PatternBackground is static and repeats the same
 * four shapes in every 280-pixel tile, drawing past the edges to cover partial tiles.
 */
package com.prilatro.app.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

@Composable
fun Modifier.closeKeyboardOnTap(): Modifier {
    // The focus manager is read during composition, and the tap callback below uses it later.
    val focusManager = LocalFocusManager.current
    // The Unit key keeps one gesture detector running across recompositions instead of restarting
    // it.
    return this.pointerInput(Unit) {
        // Only completed taps clear focus, which lets a focused text field drop the soft keyboard;
        // drags are not handled here.
        detectTapGestures(onTap = {
            focusManager.clearFocus()
        })
    }
}

/**
 * Artistic Scenery Cover Asset
 * Rendered dynamically via Compose Canvas and animated values
 */
@Composable
fun AnimatedSceneryCover(modifier: Modifier = Modifier) {
    // Both animations share this transition; windSway swings between -5 and 5 and back every 3
    // seconds, while bubblePhase climbs from 0 to 1 over 10 seconds and jumps back.
    val infiniteTransition = rememberInfiniteTransition(label = "scenery")
    
    // Animate sway values for trees
    val windSway by infiniteTransition.animateFloat(
        initialValue = -5f,
        targetValue = 5f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "wind"
    )
    
    // Animate floating particles / clouds
    val bubblePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "bubbles"
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        // 1. Draw sky gradient background
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF81D4FA), // Top sky blue
                    Color(0xFFE1F5FE)  // Bottom soft light horizon
                )
            ),
            size = size
        )

        // 2. Draw silhouette of rolling green hills
        val hillPath1 = Path().apply {
            // Every point is a fraction of the canvas width and height, so the hills scale with
            // any size.
            moveTo(0f, h * 0.7f)
            quadraticTo(w * 0.25f, h * 0.6f, w * 0.5f, h * 0.8f)
            quadraticTo(w * 0.75f, h * 0.9f, w, h * 0.75f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(hillPath1, color = Color(0xFFC8E6C9)) // Light Spring Green

        // This hill is drawn after the first and sits lower, so it covers the bottom of the first
        // one as a nearer layer.
        val hillPath2 = Path().apply {
            moveTo(0f, h * 0.85f)
            quadraticTo(w * 0.3f, h * 0.75f, w * 0.6f, h * 0.9f)
            quadraticTo(w * 0.85f, h * 0.95f, w, h * 0.8f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(hillPath2, color = Color(0xFFA5D6A7)) // Soft Green

        // 3. Animate silhouette of swaying trees
        fun drawTree(x: Float, y: Float, scale: Float) {
            // A bigger tree sways further; at scale 1.2 and windSway 5 the canopy moves 6 pixels.
            val swayScale = windSway * scale
            // Trunk
            drawRect(
                color = Color(0xFF795548),
                topLeft = Offset(x - 5f * scale, y),
                size = Size(10f * scale, 20f * scale)
            )
            // Leaves (a triangle whose tip sways with windSway)
            val leavesPath = Path().apply {
                // All three leaf corners add swayScale, so the whole triangle slides sideways
                // while the trunk stays put; the apex is 40*scale above y and the base sits on y,
                // the trunk's top.
                moveTo(x + swayScale, y - 40f * scale)
                lineTo(x - 25f * scale + swayScale, y)
                lineTo(x + 25f * scale + swayScale, y)
                close()
            }
            drawPath(leavesPath, color = Color(0xFF388E3C)) // Pine Forest Green
        }

        // The trees come after the hills so they sit in front, and the last call is drawn on top
        // where trees overlap.
        drawTree(w * 0.15f, h * 0.75f, 1.2f)
        drawTree(w * 0.8f, h * 0.85f, 0.8f)
        drawTree(w * 0.55f, h * 0.92f, 1.0f)

        // 4. Draw drifting bubble / cloud shapes
        val maxBubbles = 10
        for (i in 0 until maxBubbles) {
            // The ten bubbles start evenly spaced at steps of w/10.
            val startX = (w / maxBubbles) * i
            // The modulo wraps bubbles around the width; with w=1000, i=3 and phase 0.8,
            // 300+800=1100 becomes x=100.
            val x = (startX + bubblePhase * w) % w
            // Adding i/10 to the phase puts each bubble at a different point on the sine wave, so
            // they bob up to 20 pixels around 40% height without moving in step.
            val y = h * 0.4f + kotlin.math.sin((bubblePhase + (i.toFloat() / maxBubbles)) * kotlin.math.PI.toFloat() * 2f) * 20f
            
            // The radius grows with the index, from 4 for bubble 0 up to 9.4 for bubble 9.
            drawCircle(
                color = Color.White.copy(alpha = 0.4f),
                radius = 4f + 6f * (i.toFloat() / maxBubbles),
                center = Offset(x, y)
            )
            // A stronger-alpha outline is drawn over the same circle to give it an edge.
            drawCircle(
                color = Color.White.copy(alpha = 0.6f),
                radius = 4f + 6f * (i.toFloat() / maxBubbles),
                center = Offset(x, y),
                style = Stroke(width = 1f)
            )
        }
    }
}

/**
 * Repeating Background Pattern
 * Tiles a fixed set of geometric shapes across the whole canvas.
 */
@Composable
fun PatternBackground() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val tileSize = 280f
        // Adding one row and column covers a partial last tile; with a height of 1000, 1000/280
        // truncates to 3, so 4 rows reach 1120.
        val rows = (size.height / tileSize).toInt() + 1
        val cols = (size.width / tileSize).toInt() + 1

        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val x = c * tileSize
                val y = r * tileSize

                // Pattern piece 1: Organic cloud blob in light green
                val blobPath = Path().apply {
                    // Every shape stays within about 10 to 240 pixels of the tile's corner, so
                    // neighbouring tiles do not overlap.
                    moveTo(x + 40f, y + 20f)
                    cubicTo(x + 70f, y + 10f, x + 100f, y + 30f, x + 90f, y + 60f)
                    cubicTo(x + 80f, y + 90f, x + 50f, y + 100f, x + 30f, y + 80f)
                    // The last curve ends at the start point, so the blob is already closed before
                    // close().
                    cubicTo(x + 10f, y + 60f, x + 10f, y + 30f, x + 40f, y + 20f)
                    close()
                }
                drawPath(blobPath, color = PatternColorGreen)
                // Each piece is filled first and then outlined in navy, so the stroke stays
                // visible over the fill.
                drawPath(blobPath, color = PatternColorNavy, style = Stroke(width = 1.2f))

                // Pattern piece 2: Teal rounded box
                drawRoundRect(
                    color = PatternColorTeal,
                    topLeft = Offset(x + 170f, y + 30f),
                    size = Size(70f, 45f),
                    cornerRadius = CornerRadius(12f)
                )
                drawRoundRect(
                    color = PatternColorNavy,
                    topLeft = Offset(x + 170f, y + 30f),
                    size = Size(70f, 45f),
                    cornerRadius = CornerRadius(12f),
                    style = Stroke(width = 1.2f)
                )

                // Pattern piece 3: Soft purple triangle
                val trianglePath = Path().apply {
                    moveTo(x + 180f, y + 130f)
                    lineTo(x + 210f, y + 165f)
                    lineTo(x + 150f, y + 165f)
                    close()
                }
                drawPath(trianglePath, color = PatternColorPurple)
                drawPath(trianglePath, color = PatternColorNavy, style = Stroke(width = 1.2f))

                // Pattern piece 4: Deep squiggle line
                val wavePath = Path().apply {
                    moveTo(x + 20f, y + 180f)
                    // This path is open, so it is drawn only as a stroke and has no fill.
                    quadraticTo(x + 60f, y + 140f, x + 100f, y + 180f)
                }
                drawPath(wavePath, color = PatternColorNavy, style = Stroke(width = 2f))
            }
        }
    }
}

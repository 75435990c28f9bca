/*
 * Shows a timed splash screen and hands control back through a callback. A single launched effect
 * sets the progress target, which lets the animated float run the loading bar from 0 to 1. The
 * same effect then waits and calls onTimeout. The layout stacks the patterned background, a
 * centered logo, a brand line and the bar, and a footer pinned to the bottom. The caller decides
 * what happens next, such as navigating away, when the callback fires.
 */
package com.prilatro.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilatro.app.R
import com.prilatro.app.ui.theme.NavyPrimary
import com.prilatro.app.ui.theme.PatternBackground
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Starting at 0f means the first frame shows an empty bar. remember keeps the target stable
    // across recompositions, so the animation is not reset.
    var progress by remember { mutableStateOf(0f) }
    
    // The bar fills over 3 s; the screen times out shortly after it completes
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 3000, easing = LinearEasing),
        label = "LoadingProgress"
    )

    // The Unit key makes this run once per entry into composition. If the screen leaves
    // composition before the delay ends, the coroutine is cancelled and onTimeout is never called.
    LaunchedEffect(Unit) {
        // Changing the target after the first composition gives animateFloatAsState a 0 to 1
        // change to animate with the 3000 ms tween.
        progress = 1f
        // The 3200 ms delay is the 3000 ms fill plus 200 ms, so the full bar stays visible briefly
        // before the callback runs.
        delay(3200)
        onTimeout()
    }

    // Box children draw in order, so the background sits under both columns. The footer column is
    // laid out independently of the centered one.
    Box(modifier = Modifier.fillMaxSize()) {
        PatternBackground()

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.insignia),
                contentDescription = "Prilatro Logo",
                modifier = Modifier.size(140.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // This is the same color as the progress bar below, so the tag line and bar match.
            val tagLineStyle = SpanStyle(
                color = Color(0xFFE57373),
                fontSize = 19.sp,
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif
            )
            
            val brandNameStyle = SpanStyle(
                color = NavyPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif
            )

            val separatorStyle = SpanStyle(
                color = Color.Gray.copy(alpha = 0.5f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Light
            )

            // All three spans go into one Text, and each style applies only to the text appended
            // inside its own withStyle block.
            Text(
                text = buildAnnotatedString {
                    withStyle(brandNameStyle) { append("PrilaTro") }
                    withStyle(separatorStyle) { append(" | ") }
                    withStyle(tagLineStyle) { append("Let's go Dutch") }
                }
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The lambda form hands the indicator the animated value to read when it draws, rather
            // than a fixed number.
            LinearProgressIndicator(
                progress = { animatedProgress },
                modifier = Modifier
                    .width(180.dp)
                    .height(2.dp),
                color = Color(0xFFE57373),
                trackColor = Color(0xFFE57373).copy(alpha = 0.2f),
                strokeCap = StrokeCap.Round
            )
        }

        // Aligned to the Box's bottom center with 32 dp of padding, so the footer stays put
        // whatever the centered content's height.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Powered By",
                color = Color.Gray.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "EXAMPLE STUDIOS",
                color = Color.Black.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        }
    }
}

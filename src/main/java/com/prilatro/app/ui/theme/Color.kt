package com.prilatro.app.ui.theme

import androidx.compose.ui.graphics.Color

// The navy of the brand name on the splash screen.
val NavyPrimary = Color(0xFF1B264F)

// The pattern sits behind text, so its fills are pale and only the outlines are strong.
val PatternColorGreen = Color(0x33A5D6A7)
val PatternColorNavy = Color(0x331B264F)
val PatternColorTeal = Color(0x3380CBC4)
val PatternColorPurple = Color(0x33B39DDB)

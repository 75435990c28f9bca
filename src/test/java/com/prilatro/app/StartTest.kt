/*
 * Checks what MainActivity opens on: a splash with title, logo and a progress bar, then login and
 * sign-up when signed out, or the book list once register has signed someone in.
 */
package com.prilatro.app

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun splashThenLoginWhenSignedOut() {
        launch()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen().containsAll(listOf("PrilaTro | Let's go Dutch", "Prilatro Logo")))
        assertTrue(hasProgressBar())
        settle(3500)
        println("Screen after the splash: " + screen())
        assertTrue(screen().containsAll(listOf("Login", "Sign up")))
    }

    @Test
    fun bookListWhenSignedIn() {
        register("Asha")
        start()
        assertTrue(screen().contains("My Books"))
    }
}

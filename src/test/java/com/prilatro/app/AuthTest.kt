/*
 * Drives sign-up, verification, login and the hand-over of pending invitations through
 * MainActivity's real screens. Results are read from the semantics texts and from the e-mails
 * posted to the mock API. Where an account must exist first, register makes it and logout follows,
 * so the app opens on the login screen.
 */
package com.prilatro.app

import com.prilatro.app.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun signUpThenVerifyWithTheMailedCode() {
        val email = newEmail()
        val activity = start()
        click("Sign up")
        type("Name", "Ravi")
        type("E-mail", email)
        type("Password", "secret1")
        click("Sign up")
        val mailed = nextMail()
        assertEquals(email, mailed["email"])
        // The code is taken as the first run of six digits in the mail subject, and it must also
        // appear in the HTML body.
        val code = Regex("\\d{6}").find(mailed["subject"]!!)!!.value
        assertTrue(mailed["html_content"]!!.contains(code))

        // Picks a code that cannot equal the mailed one: 000000, or 111111 when the real code
        // happens to be 000000.
        type("Code", "000000".takeIf { it != code } ?: "111111")
        click("Verify")
        assertTrue(screen().contains("Invalid code"))
        type("Code", code)
        click("Verify")
        assertTrue(screen().contains("My Books"))
        backLeavesTheApp(activity)
        val profile = runBlocking { Repository.getUserProfile() }!!
        assertEquals("Ravi" to email, profile.name to profile.email)
        assertTrue(profile.isVerified)
    }

    @Test
    fun signUpRefusesEmptyFieldsAndATakenEmail() {
        val email = register("Ravi").email
        Repository.logout()
        start()
        click("Sign up")
        // Pressed with every field empty, so the blank check answers without calling the auth
        // service.
        click("Sign up")
        assertTrue(screen().contains("Fill in your name, e-mail and password"))
        type("Name", "Other")
        type("E-mail", email)
        type("Password", "secret2")
        click("Sign up")
        // This is the auth service's own message, shown through the exception's localized message.
        assertTrue(screen().contains("The email address is already in use by another account."))
    }

    @Test
    fun loginWithPasswordAndWrongPassword() {
        val email = register("Meera").email
        Repository.logout()
        start()
        click("Login")
        // With both fields empty, the login screen answers with its own message before any auth
        // call.
        assertTrue(screen().contains("Enter your e-mail and password"))
        type("E-mail", email)
        type("Password", "wrong")
        click("Login")
        assertTrue(screen().contains("The password is invalid."))
        type("Password", "secret1")
        click("Login")
        assertTrue(screen().contains("My Books"))
    }

    @Test
    fun skipVerificationGoesToBooks() {
        val activity = start()
        click("Sign up")
        type("Name", "Kiran")
        type("E-mail", newEmail())
        type("Password", "secret1")
        click("Sign up")
        // Waits for the code e-mail, so the request made on entering verification has arrived
        // before Skip leaves the screen.
        nextMail()
        click("Skip")
        assertTrue(screen().contains("My Books"))
        backLeavesTheApp(activity)
    }

    /** Login and sign-up are gone from the stack, so back leaves the app. */
    private fun backLeavesTheApp(activity: MainActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(screen().contains("Welcome back"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signUpReceivesPendingInvitations() {
        val inviter = register("Anil")
        val bookId = addBook("Goa trip")
        val invitee = newEmail()
        // Invites an address that has no account yet, as Anil, who is still signed in from
        // register.
        runBlocking { Repository.inviteExternalUser(invitee, bookId) }
        assertEquals(invitee, nextMail()["email"])
        Repository.logout()

        start()
        click("Sign up")
        type("Name", "Bina")
        type("E-mail", invitee)
        type("Password", "secret1")
        click("Sign up")
        nextMail()
        click("Skip")
        // Tab 0 is notifications. The invitation shows there only if sign-up handled the pending
        // invitation for this e-mail.
        tab(0)
        assertTrue(screen().containsAll(listOf("New Invitation", "You have been invited to join 'Goa trip'", "Accept")))
        // notificationsOf signs in as the inviter. The new user's e-mail in the message ties this
        // notification to the sign-up.
        assertTrue(notificationsOf(inviter.email).any { it.title == "Friend Joined!" && it.message.contains(invitee) })
    }
}

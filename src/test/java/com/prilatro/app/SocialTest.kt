/*
 * Exercises the bottom bar tabs, replies to invitations, unread counts, the friends list, profile
 * editing, a book with many co-members, and logging out. Data is seeded through AppTest and
 * Repository before start. The user whose screens are read is signed in last, and the screens are
 * then checked through their semantics texts.
 */
package com.prilatro.app

import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import com.prilatro.app.data.Repository
import com.prilatro.app.data.model.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SocialTest : AppTest() {
    @Test
    fun bottomBarSwitchesTabs() {
        register("Asha")
        start()
        tab(0)
        assertTrue(screen().containsAll(listOf("Notifications", "No notifications yet")))
        tab(2)
        assertTrue(screen().containsAll(listOf("Friends", "No friends yet")))
        tab(3)
        assertTrue(screen().containsAll(listOf("Asha", "Edit profile", "Log out")))
        tab(1)
        assertTrue(screen().contains("My Books"))
    }

    @Test
    fun acceptOneInvitationAndDeclineAnother() {
        val ravi = register("Ravi")
        val asha = register("Asha")
        val tripId = addBook("Trip")
        val partyId = addBook("Party")
        runBlocking {
            // Asha, signed in from register, invites Ravi to both books, which leaves him pending
            // in each.
            Repository.inviteMember(tripId, ravi.email)
            Repository.inviteMember(partyId, ravi.email)
        }
        signIn(ravi.email)
        start()
        // A pending invitation does not put the book on Ravi's list.
        assertFalse(screen().contains("Trip"))
        tab(0)
        // Newest first, so the last Accept is the older invitation: Trip.
        click("Accept")
        // The remaining invitation, Party, is declined, so both notifications then show their
        // replies.
        click("Decline")
        assertTrue(screen().containsAll(listOf("ACCEPTED", "DECLINED")))
        tab(1)
        assertTrue(screen().contains("Trip"))
        assertFalse(screen().contains("Party"))
        // Read as Asha, the inviter: the acceptance names the member who joined and the book.
        assertTrue(notificationsOf(asha.email).any { it.title == "Invitation Accepted" && it.message == "Ravi joined 'Trip'" })
    }

    @Test
    fun markAllAsReadClearsTheUnreadCount() {
        val ravi = register("Ravi")
        register("Asha")
        val bookId = addBook("Trip")
        join(bookId, ravi)
        // Added while Asha is signed in; Ravi, a member, gets one unread notification from it,
        // which is counted on the book list.
        runBlocking { Repository.addExpense(bookId, 40.0, "Taxi", ravi.id) }
        signIn(ravi.email)
        start()
        assertTrue(screen().contains("1 unread notifications"))
        tab(0)
        assertTrue(screen().contains("New Expense in Trip"))
        click("Mark all as read")
        tab(1)
        // Back on the book list, the count has dropped to zero after marking all as read.
        assertTrue(screen().contains("0 unread notifications"))
    }

    @Test
    fun friendsAndProfile() {
        val ravi = register("Ravi")
        // Gives Ravi a phone number so the friends list can be checked to show it.
        runBlocking { Repository.updateUserProfile(ravi.copy(phone = "555-0101")) }
        register("Asha")
        join(addBook("Trip"), ravi)
        start()
        tab(2)
        // Ravi counts as Asha's friend only through the book they share.
        assertTrue(screen().containsAll(listOf("Ravi", ravi.email, "555-0101")))

        tab(3)
        // One book and one friend; Verify e-mail is offered because register never verifies the
        // account.
        assertTrue(screen().containsAll(listOf("1 Books", "1 Friends", "Verify e-mail")))
        click("Edit profile")
        type("Phone", "98765")
        type("UPI ID (e.g. name@bank)", "asha@upi")
        click("Save Changes")
        assertTrue(screen().containsAll(listOf("Phone: 98765", "UPI ID: asha@upi")))
        click("Edit profile")
        type("Phone", "111")
        // Cancel drops the typed 111, so the saved phone stays.
        click("Cancel")
        assertFalse(screen().contains("Edit Profile"))
        assertTrue(screen().contains("Phone: 98765"))

        click("Verify e-mail")
        assertTrue(screen().contains("Verify your e-mail"))
        // Opening verification sends a code e-mail, which is taken here.
        nextMail()
    }

    @Test
    fun moreCoMembersThanOneInQueryTakes() {
        register("Asha")
        val bookId = addBook("Trip")
        (1..31).map { User("friend$it", "Friend $it", "friend$it@mail.test") }.forEach {
            FirebaseFirestore.getInstance().collection("users").document(it.id).set(it)
            join(bookId, it)
        }
        start()
        tab(2)
        assertTrue(screen().containsAll(listOf("Friend 1", "Friend 31")))
        tab(1)
        click("Trip")
        click("Add expense")
        assertTrue(screen().contains("Friend 31"))
        click("Cancel")
        click("Members")
        assertTrue(screen().containsAll(listOf("Friend 1", "Friend 31")))
    }

    @Test
    fun logOutShowsLogin() {
        register("Asha")
        val activity = start()
        tab(3)
        click("Log out")
        // Logging out starts a new activity with CLEAR_TASK instead of navigating, so the test
        // relaunches with that intent to see what it opens on.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        start(restart)
        // Nobody is signed in, so after the splash the login screen shows.
        assertTrue(screen().containsAll(listOf("Login", "Sign up")))
    }
}

/*
 * Covers adding and deleting books, expenses and their total, member invitations and the admin
 * rule, partly through the screens and partly by calling Repository directly. The last register
 * call leaves that user signed in, so books added afterwards belong to them. join writes
 * membership straight into the books collection.
 */
package com.prilatro.app

import com.prilatro.app.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BookTest : AppTest() {
    @Test
    fun addAndDeleteBooks() {
        register("Asha")
        start()
        click("Add book")
        // Pressed with an empty name, which the dialog refuses with a message.
        click("Add")
        assertTrue(screen().contains("Enter a name for the book"))
        type("Name", "Rent")
        click("Add")
        click("Add book")
        type("Name", "Food")
        type("Currency", "EUR")
        click("Add")
        // Rent was given no currency and shows INR; Food shows the EUR that was typed.
        assertTrue(screen().containsAll(listOf("Rent", "INR", "Food", "EUR")))
        click("Delete Rent")
        assertFalse(screen().contains("Rent"))
        assertTrue(screen().contains("Food"))
    }

    @Test
    fun expensesWithTheirTotal() {
        val priya = register("Priya")
        // Asha registers last, so she is signed in and creates the book added next.
        register("Asha")
        val bookId = addBook("Flat")
        join(bookId, priya)
        start()
        click("Flat")
        click("Add expense")
        // A negative amount is refused before any expense is stored.
        type("Amount", "-5")
        click("Add")
        assertTrue(screen().contains("Enter an amount above zero"))
        type("Amount", "120")
        type("Description", "Groceries")
        click("Add")
        click("Add expense")
        type("Amount", "30.5")
        type("Description", "Milk")
        // Picks Priya as payer for Milk, while Groceries kept the signed-in Asha as payer.
        click("Priya")
        click("Add")
        // 120 + 30.5 = 150.5, shown with two decimals as 150.50.
        assertTrue(screen().containsAll(listOf("Groceries", "Paid by Asha", "Milk", "Paid by Priya", "Total: 150.50 INR")))
        click("Delete Milk")
        assertFalse(screen().contains("Milk"))
        assertTrue(screen().contains("Total: 120.00 INR"))
        // There is one notification for each expense added, two in all; deleting Milk does not
        // remove the one it raised.
        assertEquals(2, notificationsOf(priya.email).count { it.title == "New Expense in Flat" })
    }

    @Test
    fun membersAndInvitations() {
        val ravi = register("Ravi")
        register("Asha")
        val bookId = addBook("Trip")
        start()
        click("Trip")
        click("Members")
        assertTrue(screen().containsAll(listOf("Asha", "Admin", "ACCEPTED")))
        type("E-mail", ravi.email)
        click("Invite")
        assertEquals(ravi.email, nextMail()["email"])
        // until keeps settling, because the result appears only after the e-mail request, which
        // the mock server answers on its own thread.
        assertTrue(until { screen().containsAll(listOf("Invitation sent", "Ravi", "PENDING")) })
        assertEquals(1, screen().count { it == "Admin" })

        val stranger = newEmail()
        type("E-mail", stranger)
        click("Invite")
        // An address with no account gets a not-found message and an offer to invite by e-mail
        // instead.
        assertTrue(screen().any { it.startsWith("User not found") })
        click("Send e-mail invitation")
        assertEquals(stranger, nextMail()["email"])
        assertTrue(until { screen().contains("Invitation e-mail sent") })
        // The stranger is recorded only as an invited address, not as a member.
        assertEquals(listOf(stranger), book(bookId).invitedEmails)
        assertTrue(notificationsOf(ravi.email).any { it.type == "INVITE" && it.bookId == bookId })
    }

    @Test
    fun adminIsTheCreatorOnly() {
        val ravi = register("Ravi")
        val asha = register("Asha")
        val bookId = addBook("Trip")
        join(bookId, ravi)
        runBlocking {
            // Admin follows from creating the book, not from accepted membership, which Ravi has
            // as well.
            assertTrue(Repository.isUserAdmin(bookId, asha.id))
            assertFalse(Repository.isUserAdmin(bookId, ravi.id))
        }
    }

    @Test
    fun inviteMemberFlowAddsUsersAndMailsOthers() {
        val ravi = register("Ravi")
        // Markup in the user and book names checks that the invitation e-mail escapes them.
        register("<i>Asha</i>")
        val bookId = addBook("<u>Trip</u>")
        val stranger = newEmail()
        runBlocking {
            // A registered address becomes a pending member, and an unknown one goes into
            // invitedEmails; both get an e-mail, in call order.
            Repository.inviteMemberFlow(bookId, ravi.email)
            Repository.inviteMemberFlow(bookId, stranger)
        }
        val mails = listOf(nextMail(), nextMail())
        assertEquals(listOf(ravi.email, stranger), mails.map { it["email"] })
        // Names are sent as text, not as markup.
        mails.map { it["html_content"]!! }.forEach {
            assertTrue(it.contains("&lt;i&gt;Asha&lt;/i&gt;") && it.contains("&lt;u&gt;Trip&lt;/u&gt;"))
            assertFalse(it.contains("<i>") || it.contains("<u>"))
        }
        assertEquals("PENDING", book(bookId).memberStatuses[ravi.id])
        assertEquals(listOf(stranger), book(bookId).invitedEmails)
    }
}

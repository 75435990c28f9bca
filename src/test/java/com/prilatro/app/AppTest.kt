package com.prilatro.app

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.firebase.auth.FirebaseAuth
import com.prilatro.app.data.Repository
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.prilatro.app.data.model.AppNotification
import com.prilatro.app.data.model.Book
import com.prilatro.app.data.model.User
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Starts MainActivity under Robolectric and reads and drives its Compose screens through their
 * semantics; the e-mail API is a mock server on loopback.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val roots = mutableListOf<ViewRootForTest>()
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    private val mail = MockWebServer()
    private val books = FirebaseFirestore.getInstance().collection("books")

    @Before
    fun setUp() {
        (mail.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        mail.start()
        Repository.emailApiUrl = mail.url("/send_email.php").toString()
        FirebaseAuth.getInstance().signOut()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    @After
    fun tearDown() {
        // Destroying the activity clears its ViewModel, which removes its database listeners.
        // Compose's main dispatcher stops for good if a test ends with its frame still queued, so
        // the looper is run until that frame is done.
        activities.forEach { it.pause().stop().destroy() }
        settle(100)
        mail.shutdown()
    }

    /** Launches MainActivity, which opens on the splash. */
    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }.get()

    /** Launches MainActivity and waits out the splash. */
    fun start(intent: Intent? = null): MainActivity = launch(intent).also { settle(3500) }

    /**
     * Runs the main looper with the clock moving in frame steps. Compose lays out changed content
     * when it draws, and nothing draws here, so each step lays it out as a test rule would.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 1500) {
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots.filter { (it as View).isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots.filter { (it as View).isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.ownTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun SemanticsNode.texts(): List<String> = ownTexts() + children.flatMap { it.texts() }

    /** Every text, field value and content description on the screen, dialogs included. */
    fun screen(): List<String> = nodes().flatMap { it.ownTexts() }

    fun hasProgressBar() = nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }

    /** Clicks the innermost clickable that holds the label, then settles. */
    fun click(label: String) {
        val node = nodes().lastOrNull { it.config.contains(SemanticsActions.OnClick) && label in it.texts() }
            ?: throw AssertionError("No button \"$label\" in ${screen()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks a bottom bar item: 0 notifications, 1 books, 2 friends, 3 profile. */
    fun tab(index: Int) {
        val items = nodes().filter { it.config.contains(SemanticsActions.OnClick) && it.texts().isEmpty() }
        items.sortedBy { it.boundsInRoot.left }[index].config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the text field labelled so. */
    fun type(label: String, text: String) {
        val node = nodes().lastOrNull { it.config.contains(SemanticsActions.SetText) && label in it.texts() }
            ?: throw AssertionError("No field \"$label\" in ${screen()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(100)
    }

    /** Settles until the condition holds, for work that waits on the e-mail API's thread. */
    fun until(condition: () -> Boolean): Boolean {
        repeat(200) {
            if (condition()) return true
            Thread.sleep(20)
            settle(100)
        }
        return false
    }

    /** The next e-mail posted to the API, as its form fields. */
    fun nextMail(): Map<String, String> {
        val request = mail.takeRequest(10, TimeUnit.SECONDS)!!
        return request.body.readUtf8().split('&').associate {
            val (key, value) = it.split('=', limit = 2)
            key to java.net.URLDecoder.decode(value, "UTF-8")
        }
    }

    fun newEmail() = "${UUID.randomUUID().toString().take(8)}@mail.test"

    /** An account with its stored profile, left signed in, as sign-up leaves it. */
    fun register(name: String): User = runBlocking {
        val email = newEmail()
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").await().user!!
        user.updateProfile(com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(name).build()).await()
        User(user.uid, name, email).also { Repository.updateUserProfile(it) }
    }

    fun signIn(email: String) {
        runBlocking { FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").await() }
    }

    /** Adds a book as the signed-in user and returns its id. */
    fun addBook(name: String): String = runBlocking {
        Repository.addBook(name, "")
        Repository.getBooks().first().first { it.name == name }.id
    }

    /** Makes the user an accepted member of the book, as accepting an invitation does. */
    fun join(bookId: String, user: User) {
        books.document(bookId).update("memberIds", FieldValue.arrayUnion(user.id), "memberStatuses.${user.id}", "ACCEPTED")
    }

    fun book(bookId: String): Book = books.document(bookId).get().result.toObject(Book::class.java)!!

    fun notificationsOf(email: String): List<AppNotification> {
        signIn(email)
        return runBlocking { Repository.getNotifications().first() }
    }
}

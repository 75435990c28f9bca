package com.prilatro.app.data

import android.text.TextUtils
import com.prilatro.app.data.model.AppNotification
import com.prilatro.app.data.model.Book
import com.prilatro.app.data.model.Expense
import com.prilatro.app.data.model.User
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Process-wide singleton, so every caller shares the same auth and database handles and the
 * mutable emailApiUrl.
 */
object Repository {
    /**
     * Both handles come from the default Firebase app and are fetched when the object is first
     * touched, so Firebase must be initialized before any member is used.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Built from the auth record only, without reading Firestore, so it is cheap and synchronous;
     * the name falls back to "User" and the email to an empty string. Notification texts elsewhere
     * take the author's name from here.
     */
    fun getCurrentUser(): User? {
        val firebaseUser = auth.currentUser
        return firebaseUser?.let { User(it.uid, it.displayName ?: "User", it.email ?: "") }
    }

    /**
     * Emits the Firestore profile of the signed-in user on every change to users/{uid}; a missing
     * document makes toObject return null, so null means signed out, missing profile or a listener
     * error.
     */
    fun getUserProfileFlow(): Flow<User?> = callbackFlow {
        val user = auth.currentUser ?: run {
            trySend(null)
            // Closing before the early return matters: callbackFlow throws if its block finishes
            // with the channel still open and no awaitClose.
            close()
            return@callbackFlow
        }
        val listener = db.collection("users").document(user.uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // The error branch emits null but leaves the flow open, so a later successful
                    // snapshot can still emit a profile.
                    trySend(null)
                    return@addSnapshotListener
                }
                val userProfile = snapshot?.toObject(User::class.java)
                trySend(userProfile)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Unlike most methods here, any read or mapping failure is swallowed and reported as null
     * rather than thrown.
     */
    suspend fun getUserProfile(): User? {
        val user = auth.currentUser ?: return null
        return try {
            db.collection("users").document(user.uid).get().await().toObject(User::class.java)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun updateUserProfile(user: User) {
        val firebaseUser = auth.currentUser ?: return
        // set without merge options replaces the whole document with the User's fields, so fields
        // not present in User are dropped.
        db.collection("users").document(firebaseUser.uid).set(user).await()
    }

    suspend fun updateUserFcmToken(token: String) {
        val user = auth.currentUser ?: return
        // update fails on a missing document, so this throws if the profile was never created.
        db.collection("users").document(user.uid).update("fcmToken", token).await()
    }

    /**
     * Streams every book whose memberIds contains the current uid. Invited users are added to
     * memberIds with status PENDING, so books they have not yet accepted show up here as well.
     */
    fun getBooks(): Flow<List<Book>> = callbackFlow {
        val user = auth.currentUser ?: run {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        val listener = db.collection("books")
            .whereArrayContains("memberIds", user.uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On a listener error the UI sees an empty list instead of an exception, and
                    // the flow stays open.
                    trySend(emptyList())
                    return@addSnapshotListener
                }

                val books = snapshot?.toObjects(Book::class.java) ?: emptyList()
                trySend(books)
            }
        awaitClose { listener.remove() }
    }

    /**
     * The creator becomes the only member and is marked ACCEPTED at once, so triggerNotification
     * will reach later accepted members but never the creator for their own actions.
     */
    suspend fun addBook(name: String, description: String, currency: String = "INR") {
        val user = auth.currentUser ?: return
        val newBook = mapOf(
            "name" to name,
            "description" to description,
            "createdAt" to System.currentTimeMillis(),
            "creatorId" to user.uid,
            "currency" to currency,
            "memberIds" to listOf(user.uid),
            "memberStatuses" to mapOf(user.uid to "ACCEPTED")
        )
        // add lets Firestore generate the book id; the map carries no id field of its own.
        db.collection("books").add(newBook).await()
    }

    /**
     * Only the book's creator can delete; for anyone else, or a missing book whose creatorId reads
     * as null, the call returns without error.
     */
    suspend fun deleteBook(bookId: String) {
        val user = auth.currentUser ?: return
        val bookDoc = db.collection("books").document(bookId).get().await()
        val creatorId = bookDoc.getString("creatorId")
        if (creatorId == user.uid) {
            db.collection("books").document(bookId).delete().await()
        }
    }

    /**
     * Streams a book's expenses newest first. Combining whereEqualTo on bookId with orderBy on
     * date needs a Firestore composite index; without it the listener reports an error and the
     * flow emits an empty list.
     */
    fun getExpenses(bookId: String): Flow<List<Expense>> = callbackFlow {
        val listener = db.collection("expenses")
            .whereEqualTo("bookId", bookId)
            .orderBy("date", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snapshot?.toObjects(Expense::class.java) ?: emptyList()
                trySend(list)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Writes the expense first and notifies afterwards, so a failure while notifying leaves the
     * expense saved. Nothing here checks that a user is signed in or that paidByUserId is a
     * member.
     */
    suspend fun addExpense(bookId: String, amount: Double, description: String, paidByUserId: String) {
        val expense = Expense(
            bookId = bookId,
            paidByUserId = paidByUserId,
            amount = amount,
            description = description,
            date = System.currentTimeMillis()
        )
        db.collection("expenses").add(expense).await()
        
        val bookName = db.collection("books").document(bookId).get().await().getString("name") ?: "Book"
        // The amount is interpolated with Double.toString, so 12.5 reads "12.5" and 100 reads
        // "100.0" in the message.
        val authorName = getCurrentUser()?.name ?: "Someone"
        triggerNotification(
            bookId = bookId,
            title = "New Expense in $bookName",
            message = "$authorName added an expense of $amount",
            type = "ACTIVITY"
        )
    }

    /**
     * Deletion is soft: the expense document stays and gains deletedBy and deletedAt. A missing
     * expense returns silently, while a caller who is neither the book's creator nor the payer
     * gets an exception.
     */
    suspend fun deleteExpense(expenseId: String, bookId: String) {
        val user = auth.currentUser ?: return
        val expenseDoc = db.collection("expenses").document(expenseId).get().await()
        val expense = expenseDoc.toObject(Expense::class.java) ?: return
        val bookDoc = db.collection("books").document(bookId).get().await()
        // The empty-string fallback can never equal a real uid, so a book without creatorId leaves
        // only the payer allowed.
        val creatorId = bookDoc.getString("creatorId") ?: ""

        // Check permission: Creator or the person who paid
        if (user.uid == creatorId || expense.paidByUserId == user.uid) {
            db.collection("expenses").document(expenseId)
                .update("deletedBy", user.uid, "deletedAt", System.currentTimeMillis())
                .await()
            
            // Activity Notification
            val bookName = bookDoc.getString("name") ?: "Book"
            val userName = getCurrentUser()?.name ?: "Someone"
            // Sent only after the soft delete succeeds; triggerNotification leaves out the
            // deleting user.
            triggerNotification(bookId, "Expense Deleted", "$userName deleted an expense in '$bookName'", "ACTIVITY")
        } else {
            throw Exception("You don't have permission to delete this expense")
        }
    }

    /**
     * Returns profiles for every id in memberIds, PENDING and DECLINED members included, in the
     * order the chunked queries return them rather than memberIds order.
     */
    suspend fun getMembers(bookId: String): List<User> {
        val bookDoc = db.collection("books").document(bookId).get().await()
        // A missing book or a non-list field both fall back to an empty list, which short-circuits
        // before any user query.
        val memberIds = bookDoc.get("memberIds") as? List<*> ?: emptyList<Any>()
        if (memberIds.isEmpty()) return emptyList()
        
        return getUsersByIds(memberIds)
    }

    // An "in" query takes at most 30 ids, so they are asked for 30 at a time.
    private fun queryUsersByIds(ids: List<*>) = ids.chunked(30).map { db.collection("users").whereIn("id", it).get() }

    /**
     * queryUsersByIds starts every chunk query before the first await, so the chunks run
     * concurrently; a failure in any chunk propagates out of this call. The match is on each user
     * document's "id" field, not its document id.
     */
    private suspend fun getUsersByIds(ids: List<*>): List<User> =
        queryUsersByIds(ids).flatMap { it.await().toObjects(User::class.java) }

    /**
     * Re-resolves member profiles each time the book document changes. Every book snapshot starts
     * a fresh set of user queries, and Tasks.whenAllSuccess fails as a whole if any chunk fails,
     * which is reported as an empty list.
     */
    fun getMembersFlow(bookId: String): Flow<List<User>> = callbackFlow {
        val listener = db.collection("books").document(bookId)
            .addSnapshotListener { bookSnapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                
                val memberIds = bookSnapshot?.get("memberIds") as? List<*> ?: emptyList<Any>()
                if (memberIds.isEmpty()) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                
                // To get profile photos and names, we fetch the user documents
                Tasks.whenAllSuccess<QuerySnapshot>(queryUsersByIds(memberIds)).addOnSuccessListener { userSnapshots ->
                    trySend(userSnapshots.flatMap { it.toObjects(User::class.java) })
                }.addOnFailureListener {
                    trySend(emptyList())
                }
            }
        awaitClose { listener.remove() }
    }

    /**
     * Maps uid to a status string such as ACCEPTED, PENDING or DECLINED; the cast is unchecked, so
     * values are assumed to be strings.
     */
    suspend fun getMemberStatuses(bookId: String): Map<String, String> {
        val bookDoc = db.collection("books").document(bookId).get().await()
        return bookDoc.get("memberStatuses") as? Map<String, String> ?: emptyMap()
    }

    /**
     * Adds a registered user to the book as PENDING, writes an INVITE notification addressed to
     * them and emails them. Steps run in order and stop at the first thrown failure, except the
     * email, whose errors sendEmailViaApi swallows.
     */
    suspend fun inviteMember(bookId: String, email: String) {
        // 1. Check if user exists
        val snapshot = db.collection("users").whereEqualTo("email", email).get().await()
        if (snapshot.isEmpty) {
            throw Exception("User not found. Ask your friend to download 'PrilaTro' from the Play Store and register first!")
        }
        
        // User exists, proceed with normal invitation
        val invitedUserId = snapshot.documents.first().id
        val bookDoc = db.collection("books").document(bookId).get().await()
        val bookName = bookDoc.getString("name") ?: "Expense Book"
        val inviterName = getCurrentUser()?.name ?: "A friend"

        // The dotted path sets one entry of the memberStatuses map without replacing the others.
        // arrayUnion adds no duplicate, so re-inviting an existing member leaves memberIds alone
        // but resets their status to PENDING.
        db.collection("books").document(bookId)
            .update(
                "memberIds", FieldValue.arrayUnion(invitedUserId),
                "memberStatuses.$invitedUserId", "PENDING"
            )
            .await()
        
        val notification = AppNotification(
            title = "New Invitation",
            message = "$inviterName invited you to join '$bookName'",
            timestamp = System.currentTimeMillis(),
            userId = invitedUserId,
            bookId = bookId,
            type = "INVITE"
        )
        // Written directly rather than through triggerNotification, which only reaches ACCEPTED
        // members and so would miss the PENDING invitee.
        db.collection("notifications").add(notification).await()
        
        // 2. Send invitation email to the user
        val emailHtml = getInviteTemplate(inviterName, bookName)
        sendEmailViaApi(
            to = email,
            subject = "You've been invited to PrilaTro!",
            htmlContent = emailHtml
        )
    }

    /**
     * Flips the caller's status to ACCEPTED, rewrites the invitation notification into a record of
     * the join, then tells the other accepted members. The book is re-read after the status update
     * so its name and creator are current.
     */
    suspend fun acceptInvitation(bookId: String, notificationId: String) {
        val user = auth.currentUser ?: return
        db.collection("books").document(bookId)
            .update("memberStatuses.${user.uid}", "ACCEPTED").await()
        
        // Fetch book and creator details
        val bookDoc = db.collection("books").document(bookId).get().await()
        val bookName = bookDoc.getString("name") ?: "Book"
        val creatorId = bookDoc.getString("creatorId") ?: ""
        // A blank creatorId skips the user lookup, and the creator's name then falls back to
        // "Admin".
        val creatorDoc = if (creatorId.isNotBlank()) db.collection("users").document(creatorId).get().await() else null
        val creatorName = creatorDoc?.getString("name") ?: "Admin"
        val userName = getCurrentUser()?.name ?: "Someone"
        
        val currentTime = System.currentTimeMillis()
        // Pattern gives day, short month name and 12-hour time with AM/PM, in the device's default
        // locale.
        val sdf = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
        val timeString = sdf.format(Date(currentTime))
        
        // Update current notification on receiver's side
        db.collection("notifications").document(notificationId).update(
            mapOf(
                "isRead" to true,
                "actionStatus" to "ACCEPTED",
                "actionTimestamp" to currentTime,
                "message" to "$userName has joined $creatorName's '$bookName' at $timeString"
            )
        ).await()
        
        // Notify all other members
        triggerNotification(bookId, "Invitation Accepted", "$userName joined '$bookName'", "ACTIVITY")
    }

    /**
     * Only the status changes to DECLINED; the uid stays in memberIds, so the book still matches
     * queries on memberIds. No other members are notified.
     */
    suspend fun declineInvitation(bookId: String, notificationId: String) {
        val user = auth.currentUser ?: return
        db.collection("books").document(bookId)
            .update("memberStatuses.${user.uid}", "DECLINED").await()
        
        db.collection("notifications").document(notificationId).update(
            mapOf(
                "isRead" to true,
                "actionStatus" to "DECLINED",
                "actionTimestamp" to System.currentTimeMillis()
            )
        ).await()
    }

    /**
     * Admin means the book's creator; a missing book gives a null creator id, so the result is
     * false.
     */
    suspend fun isUserAdmin(bookId: String, userId: String): Boolean {
        return getBookCreatorId(bookId) == userId
    }

    suspend fun getBookCreatorId(bookId: String): String? {
        val bookDoc = db.collection("books").document(bookId).get().await()
        return bookDoc.getString("creatorId")
    }

    fun isUserLoggedIn(): Boolean {
        return auth.currentUser != null
    }

    fun logout() {
        auth.signOut()
    }
    
    /**
     * One shared client so email requests reuse its connection pool.
     */
    private val emailClient = OkHttpClient()

    // Where sendEmailViaApi posts; tests point it at a server on this machine.
    var emailApiUrl = "https://app.example/api/send_email.php"

    /**
     * Creates a six-digit code, stores it under verifications/{uid} and emails it. nextInt(900000)
     * yields 0 to 899999, so adding 100000 gives 100000 to 999999 and never a leading zero; for
     * instance 23456 becomes "123456".
     */
    suspend fun generateAndSendOtp(email: String): String {
        // Six-digit code from a cryptographically secure source
        val otp = (100000 + SecureRandom().nextInt(900000)).toString()
        // The code is drawn before this check, but when nobody is signed in nothing is stored or
        // sent and the empty string is returned.
        val user = auth.currentUser ?: return ""
        
        val verificationData = mapOf("otp" to otp, "timestamp" to System.currentTimeMillis())
        // set overwrites the previous document, so only the latest code can verify.
        db.collection("verifications").document(user.uid).set(verificationData).await()
        
        val htmlContent = getOtpTemplate(otp)
        sendEmailViaApi(to = email, subject = "$otp is your PrilaTro Verification Code", htmlContent = htmlContent)
        
        return otp
    }

    /**
     * Compares the input with the stored code as exact strings. A missing document yields null,
     * which never equals the non-null input, so the result is false; a match also sets isVerified
     * on the user's profile.
     */
    suspend fun verifyOtp(inputOtp: String): Boolean {
        val user = auth.currentUser ?: return false
        val verificationDoc = db.collection("verifications").document(user.uid).get().await()
        val savedOtp = verificationDoc.getString("otp")
        
        if (savedOtp == inputOtp) {
            db.collection("users").document(user.uid).update("isVerified", true).await()
            return true
        }
        return false
    }

    /**
     * Unread count emitted whenever the user's notifications change. For each notification
     * snapshot the user document is read once to get lastNotificationViewTime, and a notification
     * counts when its timestamp is strictly later: with a view time of 1000 and timestamps 900,
     * 1000 and 1500, the count is 1.
     */
    fun getUnreadNotificationCount(): Flow<Int> = callbackFlow {
        val user = auth.currentUser ?: run {
            trySend(0)
            close()
            return@callbackFlow
        }
        
        // Counts notifications newer than the user's last view time
        val listener = db.collection("notifications")
            .whereEqualTo("userId", user.uid)
            .addSnapshotListener { nSnapshot, _ ->
                db.collection("users").document(user.uid).get().addOnSuccessListener { uSnapshot ->
                    val viewTime = uSnapshot.getLong("lastNotificationViewTime") ?: 0L
                    // Listener errors arrive as a null snapshot, which counts as 0; notifications
                    // without a timestamp are never counted. A change to the user document alone
                    // does not trigger a recount.
                    val count = nSnapshot?.count { it.getLong("timestamp")?.let { ts -> ts > viewTime } ?: false } ?: 0
                    trySend(count)
                }
            }
        
        awaitClose { listener.remove() }
    }

    /**
     * Moves the view time to now, which zeroes the count in getUnreadNotificationCount, and then
     * flags each unread notification individually.
     */
    suspend fun markNotificationsAsRead() {
        val user = auth.currentUser ?: return
        val now = System.currentTimeMillis()
        db.collection("users").document(user.uid).update("lastNotificationViewTime", now).await()
        
        // Also mark all individual ones as read
        val snapshot = db.collection("notifications")
            .whereEqualTo("userId", user.uid)
            .whereEqualTo("isRead", false)
            .get()
            .await()
        
        // Skipping the empty case avoids committing a batch with no writes.
        if (!snapshot.isEmpty) {
            val batch = db.batch()
            snapshot.documents.forEach { doc ->
                batch.update(db.collection("notifications").document(doc.id), "isRead", true)
            }
            // The batch commits all isRead updates together, so either every one is applied or
            // none is.
            batch.commit().await()
        }
    }

    /**
     * Streams the user's notifications newest first. Each document id is copied into the object's
     * id so callers can pass it to acceptInvitation or declineInvitation.
     */
    fun getNotifications(): Flow<List<AppNotification>> = callbackFlow {
        val user = auth.currentUser ?: run {
            trySend(emptyList())
            close()
            return@callbackFlow
        }
        val listener = db.collection("notifications")
            .whereEqualTo("userId", user.uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                
                val list = snapshot?.documents?.mapNotNull { doc ->
                    val n = doc.toObject(AppNotification::class.java)
                    n?.copy(id = doc.id)
                } ?: emptyList()
                
                // Sorting happens in memory, so the query needs no orderBy and no composite index.
                trySend(list.sortedByDescending { it.timestamp })
            }
        awaitClose { listener.remove() }
    }

    /**
     * Writes one notification per member whose status is ACCEPTED, leaving out the current user.
     * The book is read fresh for every call.
     */
    private suspend fun triggerNotification(bookId: String, title: String, message: String, type: String = "ACTIVITY") {
        val bookDoc = db.collection("books").document(bookId).get().await()
        val memberStatuses = bookDoc.get("memberStatuses") as? Map<String, String> ?: emptyMap()
        // When nobody is signed in, the empty string matches no member key, so every accepted
        // member is notified.
        val me = auth.currentUser?.uid ?: ""
        
        // Send notifications only to ACCEPTED members
        val memberIdsToNotify = memberStatuses.filter { it.key != me && it.value == "ACCEPTED" }.keys
        
        // Writes are awaited one after another, so a failure stops the remaining members from
        // being notified.
        memberIdsToNotify.forEach { userId ->
            val notification = AppNotification(
                title = title,
                message = message,
                timestamp = System.currentTimeMillis(),
                isRead = false,
                userId = userId,
                bookId = bookId,
                type = type
            )
            db.collection("notifications").add(notification).await()
        }
    }

    /**
     * Counts distinct other users across all books listing the caller in memberIds, pending
     * members included. For the caller A with books [A, B, C] and [A, C, D], the set becomes {B,
     * C, D}, giving 3.
     */
    suspend fun getFriendsCount(): Int {
        val user = auth.currentUser ?: return 0
        val snapshot = db.collection("books")
            .whereArrayContains("memberIds", user.uid)
            .get()
            .await()
        
        val uniqueFriends = mutableSetOf<Any?>()
        snapshot.documents.forEach { doc ->
            val ids = doc.get("memberIds") as? List<*> ?: emptyList<Any>()
            uniqueFriends.addAll(ids)
        }
        uniqueFriends.remove(user.uid)
        return uniqueFriends.size
    }

    suspend fun getBooksCount(): Int {
        val user = auth.currentUser ?: return 0
        val snapshot = db.collection("books")
            .whereArrayContains("memberIds", user.uid)
            .get()
            .await()
        // Number of documents returned by the memberIds query, which includes books the caller has
        // only been invited to.
        return snapshot.size()
    }

    /**
     * Resolves invitations left for an email before it had an account: converts each invitedEmails
     * entry into a PENDING membership with an INVITE notification, then tells each referrer that
     * the friend joined.
     */
    suspend fun processPendingInvitations(email: String, userId: String) {
        // 1. Books that invited this email
        val snapshot = db.collection("books")
            .whereArrayContains("invitedEmails", email)
            .get()
            .await()
        
        snapshot.documents.forEach { doc ->
            val bookId = doc.id
            val bookName = doc.getString("name") ?: "Book"
            // One update removes the email, adds the uid and sets its status, so a book never
            // keeps the email after gaining the member.
            db.collection("books").document(bookId).update(
                "invitedEmails", FieldValue.arrayRemove(email),
                "memberIds", FieldValue.arrayUnion(userId),
                "memberStatuses.$userId", "PENDING"
            ).await()
            
            val notification = AppNotification(
                title = "New Invitation",
                message = "You have been invited to join '$bookName'",
                timestamp = System.currentTimeMillis(),
                userId = userId,
                bookId = bookId,
                type = "INVITE"
            )
            db.collection("notifications").add(notification).await()
        }

        // 2. Referrals made for this email
        val referralSnapshot = db.collection("referrals")
            .whereEqualTo("refereeEmail", email)
            .get()
            .await()

        // Referrals are matched by email only, without checking their status. A blank referrerId
        // leaves the referral untouched and unnotified.
        referralSnapshot.documents.forEach { doc ->
            val referrerId = doc.getString("referrerId") ?: ""
            val bookId = doc.getString("bookId") ?: ""
            
            if (referrerId.isNotBlank()) {
                // Notify the person who sent the invite
                val notificationToReferrer = AppNotification(
                    title = "Friend Joined!",
                    message = "Your friend with email $email has joined PrilaTro!",
                    timestamp = System.currentTimeMillis(),
                    userId = referrerId,
                    bookId = bookId,
                    type = "ACTIVITY"
                )
                db.collection("notifications").add(notificationToReferrer).await()
                
                // Update referral status to JOINED
                db.collection("referrals").document(doc.id).update("status", "JOINED").await()
            }
        }
    }

    /**
     * Same membership union as getFriendsCount, but resolved to profiles; an empty set returns
     * before any user query is built.
     */
    suspend fun getFriendsProfiles(): List<User> {
        val user = auth.currentUser ?: return emptyList()
        val snapshot = db.collection("books")
            .whereArrayContains("memberIds", user.uid)
            .get()
            .await()
        
        val uniqueIds = mutableSetOf<Any?>()
        snapshot.documents.forEach { doc ->
            val ids = doc.get("memberIds") as? List<*> ?: emptyList<Any>()
            uniqueIds.addAll(ids)
        }
        uniqueIds.remove(user.uid)
        
        if (uniqueIds.isEmpty()) return emptyList()
        
        return getUsersByIds(uniqueIds.toList())
    }

    /**
     * Posts the message as a form with email, subject and html_content fields to emailApiUrl. The
     * blocking execute runs on the IO dispatcher; the response is closed without reading its
     * status, and any exception is printed and swallowed, so callers continue as if the email was
     * sent.
     */
    private suspend fun sendEmailViaApi(to: String, subject: String, htmlContent: String) {
        val formBody = FormBody.Builder()
            .add("email", to)
            .add("subject", subject)
            .add("html_content", htmlContent)
            .build()

        val request = Request.Builder()
            .url(emailApiUrl)
            .post(formBody)
            .build()

        try {
            withContext(Dispatchers.IO) {
                emailClient.newCall(request).execute().close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps a content fragment in the shared email shell with header, card and footer. content is
     * inserted as raw HTML, so callers must escape user-supplied text first, as the invite
     * templates do with TextUtils.htmlEncode.
     */
    private fun getEmailLayout(content: String, preheader: String = ""): String {
        val logoUrl = "https://app.example/website-data/app-email-images/logo.png"
        val bgImageUrl = "https://app.example/website-data/app-email-images/email-bg.jpg"
        val headerBgUrl = "https://app.example/website-data/app-email-images/email-nav-bg.png"
        val patternBgUrl = "https://app.example/website-data/app-email-images/pattern_bg.png"
        val year = Calendar.getInstance().get(Calendar.YEAR)
        
        // One line of the tagline style starts at column zero, so trimIndent finds no common
        // indent and only drops the first and last blank lines; the leftover spaces are harmless
        // in HTML. The preheader sits in a hidden span that mail clients show as preview text.
        return """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>PrilaTro</title>
                <style>
                    @import url('https://fonts.googleapis.com/css2?family=Urbanist:wght@400;600;700;800;900&display=swap');
                    body { margin: 0; padding: 0; font-family: 'Urbanist', sans-serif; background-color: #ffffff; color: #1B264F; }
                    .wrapper { 
                        width: 100%; 
                        background-color: #ffffff; 
                        background-image: url('$bgImageUrl'); 
                        background-size: cover; 
                        background-position: center; 
                        background-repeat: no-repeat;
                        padding: 60px 0;
                    }
                    .main { 
                        margin: 0 auto; 
                        width: 100%; 
                        max-width: 680px; 
                        background-color: rgba(255, 255, 255, 0.9); 
                        border-spacing: 0; 
                        border-radius: 48px; 
                        overflow: hidden; 
                        box-shadow: 0 40px 100px rgba(27, 38, 79, 0.1);
                        border: 2px solid #1B264F;
                    }
                    .header { 
                        background-color: #1B264F; 
                        background-image: url('$headerBgUrl');
                        background-size: cover;
                        background-position: center;
                        background-repeat: no-repeat;
                        padding: 70px 20px; 
                        text-align: center;
                    }
                    .logo-img { width: 180px; height: auto; }
                    .tagline { margin-top: 20px; color: #ffffff; font-size: 19px; font-weight: 900; letter-spacing: 1px; }
                    .tagline span { font-family: sans-serif; font-weight: 300; color: rgba(255,255,255,0.3); margin: 0 12px; }
                    .content-section { 
                        padding: 60px 40px; 
                        text-align: center; 
                        background-image: url('$patternBgUrl');
                        background-size: 150px;
                        background-repeat: repeat;
                    }
                    .inner-card {
                        background-color: rgba(255, 255, 255, 0.6);
                        border: 2px solid #1B264F;
                        border-radius: 32px;
                        padding: 50px 30px;
                        margin: 10px 0;
                    }
                    .btn { 
                        display: inline-block; 
                        padding: 22px 60px; 
                        background: #1B264F;
                        color: #ffffff !important; 
                        text-decoration: none; 
                        border-radius: 24px; 
                        font-weight: 900; 
                        font-size: 19px; 
                        margin: 35px 0; 
                        text-transform: uppercase; 
                        box-shadow: 0 10px 25px rgba(27, 38, 79, 0.3);
                        letter-spacing: 1px;
                    }
                    .footer { 
                        padding: 60px 20px; 
                        text-align: center; 
                        background-color: rgba(255, 255, 255, 0.85); 
                        border-top: 2px solid #1B264F; 
                    }
                    .powered-by { color: #64748B; font-size: 13px; font-weight: 700; text-transform: uppercase; letter-spacing: 2px; margin-bottom: 8px; }
                    .company-name { color: #1B264F; font-size: 20px; font-weight: 900; margin-bottom: 25px; letter-spacing: 0.5px; }
                    .bottom-line { color: #94A3B8; font-size: 11px; font-weight: 600; line-height: 1.6; }
                    .bottom-line strong { color: #1B264F; font-weight: 800; }
                    .web-url { color: #3b82f6; font-size: 11px; text-decoration: none; font-weight: 700; display: block; margin-top: 15px; }
                    h2 { font-size: 42px; font-weight: 900; color: #1B264F; margin: 0 0 15px 0; letter-spacing: -2px; line-height: 1; }
                </style>
            </head>
            <body>
                <span style="display:none;font-size:1px;color:#fff;line-height:1px;max-height:0px;max-width:0px;opacity:0;overflow:hidden;">$preheader</span>
                <center class="wrapper">
                    <table class="main" cellpadding="0" cellspacing="0" border="0">
                        <tr>
                            <td class="header">
                                <img src="$logoUrl" class="logo-img" alt="PrilaTro">
                                <div class="tagline">PrilaTro <span>|</span><i style="
    font-family: 'Segoe Print', 'Bradley Hand', 'Comic Sans MS', cursive;
    font-style: italic;
    font-weight: 400;
    color: #fc0505;
    text-transform: none;
    text-shadow: 0 0 3px #000, 0 0 6px rgba(0, 0, 0, 0.75);
">Let's go Dutch</i></div>
                            </td>
                        </tr>
                        <tr>
                            <td class="content-section">
                                <div class="inner-card">
                                    $content
                                </div>
                            </td>
                        </tr>
                        <tr>
                            <td class="footer">
                                <div class="powered-by">Powered By</div>
                                <div class="company-name">Example Studio Ltd</div>
                                <div class="bottom-line">
                                    &copy; $year PrilaTro. All rights reserved. <br/> 
                                    <strong>Developed By Example Developer</strong>
                                </div>
                                <a href="https://studio.example" class="web-url">https://studio.example</a>
                            </td>
                        </tr>
                    </table>
                </center>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * The code is interpolated unescaped, which holds because generateAndSendOtp only produces
     * digits; the preheader repeats the code for the inbox preview.
     */
    private fun getOtpTemplate(otp: String): String {
        val content = """
            <h2>Security Code</h2>
            <p style="font-size: 19px; color: #576CA8; line-height: 1.6; margin-bottom: 35px;">Verify your identity to secure your shared expenses.</p>
            
            <div style="background-color: #F8FAFC; border: 3px solid #fc0505; border-radius: 28px; padding: 60px 20px; margin: 25px 0; box-shadow: 0 15px 30px rgba(229, 115, 115, 0.1);">
                <span style="font-size: 68px; font-weight: 900; letter-spacing: 20px; color: #1B264F; font-family: 'Courier New', monospace; padding-left: 20px;">$otp</span>
            </div>
            
            <p style="font-size: 14px; color: #94A3B8; margin-top: 35px; font-style: italic;">Valid for 10 minutes. Please keep this code private.</p>
        """.trimIndent()
        return getEmailLayout(content, "Your PrilaTro security code is $otp")
    }

    /**
     * Inviter and book names are HTML-escaped wherever they appear, in the body and in the
     * preheader, because both come from user-entered text.
     */
    private fun getInviteTemplate(inviter: String, bookName: String): String {
        val content = """
            <h2>You're Invited!</h2>
            <p style="font-size: 19px; color: #576CA8; line-height: 1.8; margin-bottom: 35px;">
                <strong style="color: #1B264F;">${TextUtils.htmlEncode(inviter)}</strong> has invited you to join a new expense book:
            </p>
            
            <div style="margin: 25px 0; padding: 35px; background: rgba(229, 115, 115, 0.05); border: 2px dashed #fc0505; border-radius: 24px;">
                <span style="font-size: 32px; color: #1B264F; font-weight: 900; letter-spacing: -1px;">"${TextUtils.htmlEncode(bookName)}"</span>
            </div>
            
            <a href="https://app.example" class="btn">View Invitation</a>
            
            <p style="font-size: 16px; color: #64748B; line-height: 1.6;">Join now to track shared costs and settle up with friends.</p>
        """.trimIndent()
        return getEmailLayout(content, "${TextUtils.htmlEncode(inviter)} invited you to PrilaTro")
    }

    /**
     * Records an invitation for an email with no account: the email is added to the book's
     * invitedEmails and a referral document is created, then the invitation email is sent.
     * arrayUnion keeps the email unique in the book, but add creates a new referral document on
     * every call.
     */
    suspend fun inviteExternalUser(email: String, bookId: String) {
        val inviter = getCurrentUser()?.name ?: "A friend"
        val bookName = db.collection("books").document(bookId).get().await().getString("name") ?: "Expense Book"
        
        // Add to invitedEmails in the book
        db.collection("books").document(bookId)
            .update("invitedEmails", FieldValue.arrayUnion(email))
            .await()

        // Store a "Pending Referral" so when this email registers, the referrer can be notified
        val referralData = mapOf(
            "refereeEmail" to email,
            "referrerId" to (auth.currentUser?.uid ?: ""),
            "referrerName" to inviter,
            "bookId" to bookId,
            "timestamp" to System.currentTimeMillis(),
            "status" to "INVITED"
        )
        db.collection("referrals").add(referralData).await()

        val htmlContent = getExternalInviteTemplate(inviter, bookName)
        sendEmailViaApi(
            to = email,
            subject = "Join PrilaTro! Your friend invited you.",
            htmlContent = htmlContent
        )
    }

    /**
     * Same escaping rule as getInviteTemplate; this version offers two call-to-action buttons
     * instead of one.
     */
    private fun getExternalInviteTemplate(inviter: String, bookName: String): String {
        val content = """
            <h2>Join the Family!</h2>
            <p style="font-size: 19px; color: #576CA8; line-height: 1.8; margin-bottom: 35px;">
                Hey! Your friend <strong style="color: #1B264F;">${TextUtils.htmlEncode(inviter)}</strong> is using <strong style="color: #1B264F;">PrilaTro</strong> for <strong>"${TextUtils.htmlEncode(bookName)}"</strong> and wants you in!
            </p>
            
            <div style="background-color: rgba(27, 38, 79, 0.03); border-radius: 28px; padding: 35px; margin: 25px 0; border: 2px solid #1B264F;">
                <p style="font-size: 17px; color: #1B264F; margin: 0; line-height: 1.6; font-weight: 600;">
                    Track shared expenses, split bills instantly, and keep your friendships math-free. 
                </p>
            </div>
            
            <div style="margin-top: 50px;">
                <a href="https://app.example" class="btn" style="background: #fc0505; width: 220px; margin: 10px;">Explore Website</a>
                <br/>
                <a href="#" class="btn" style="background: #1B264F; width: 220px; margin: 10px;">Get on Play Store</a>
            </div>
            
            <p style="font-size: 14px; color: #94A3B8; margin-top: 50px; font-weight: 600;">Download PrilaTro & register to claim your invite!</p>
        """.trimIndent()
        return getEmailLayout(content, "Invitation from ${TextUtils.htmlEncode(inviter)} to join PrilaTro")
    }

    /**
     * For a registered email the users query runs again inside inviteMember, so its not-found
     * exception only fires if the user disappears between the two reads.
     */
    suspend fun inviteMemberFlow(bookId: String, email: String) {
        // A registered user is added to the book; anyone else is sent the invitation to join.
        val registered = !db.collection("users").whereEqualTo("email", email).get().await().isEmpty
        if (registered) inviteMember(bookId, email) else inviteExternalUser(email, bookId)
    }
}

/*
 * One stored notification; all-default fields give Firestore a no-argument constructor, and
 * @DocumentId fills id from the document's id.
 */
package com.prilatro.app.data.model

import com.google.firebase.firestore.DocumentId

data class AppNotification(
    @DocumentId val id: String = "",
    val title: String = "",
    val message: String = "",
    val timestamp: Long = 0L,
    val isRead: Boolean = false,
    val userId: String = "",
    val bookId: String = "",
    val type: String = "",
    val actionStatus: String = "",
    val actionTimestamp: Long = 0L
)

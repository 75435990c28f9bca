/*
 * One expense book; defaults give Firestore a no-argument constructor, and memberStatuses maps a
 * user id to a status such as "ACCEPTED", which the book list filters on.
 */
package com.prilatro.app.data.model

import com.google.firebase.firestore.DocumentId

data class Book(
    @DocumentId val id: String = "",
    val name: String = "",
    val description: String = "",
    val createdAt: Long = 0L,
    val creatorId: String = "",
    val currency: String = "INR",
    val memberIds: List<String> = emptyList(),
    val memberStatuses: Map<String, String> = emptyMap(),
    val invitedEmails: List<String> = emptyList()
)

package com.prilatro.app.data.model

import com.google.firebase.firestore.DocumentId

// An expense is never removed: deleteExpense marks it with deletedBy and deletedAt.
data class Expense(
    @DocumentId val id: String = "",
    val bookId: String = "",
    val paidByUserId: String = "",
    val amount: Double = 0.0,
    val description: String = "",
    val date: Long = 0L,
    val deletedBy: String = "",
    val deletedAt: Long = 0L
)

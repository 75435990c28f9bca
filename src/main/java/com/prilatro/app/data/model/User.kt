package com.prilatro.app.data.model

// id is stored as a field rather than taken from the document, because users are looked up by
// whereIn("id", ...).
data class User(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
    val upiId: String = "",
    val instagram: String = "",
    val facebook: String = "",
    val twitter: String = "",
    val youtube: String = "",
    val pinterest: String = "",
    val isVerified: Boolean = false,
    val fcmToken: String = "",
    val lastNotificationViewTime: Long = 0L
)

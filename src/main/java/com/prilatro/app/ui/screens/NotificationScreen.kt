/*
 * Lists the user's notifications as they flow from viewModel.notifications. Unread ones have bold
 * titles, and each shows its time. A header button asks the view model to mark all of them read.
 * Notifications of type "INVITE" offer Accept and Decline, both passing the book id and the
 * notification id. Once the stored actionStatus is non-empty, the buttons give way to that status
 * text.
 */
package com.prilatro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilatro.app.ui.PrilatroViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun NotificationScreen(viewModel: PrilatroViewModel, onBack: () -> Unit) {
    // Repository already sorts them newest first.
    val notifications by viewModel.notifications.collectAsState()
    // Remembered once, so the default locale at first composition fixes the language; it gives
    // day, short month name and 12-hour time with an AM/PM marker.
    val timeFormat = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Notifications", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Titles turn normal weight only when the updated list flows back through
            // notifications.
            TextButton(onClick = { viewModel.markAllNotificationsAsRead() }) {
                Text("Mark all as read")
            }
        }
        // Also shown before the first notifications arrive.
        if (notifications.isEmpty()) Text("No notifications yet")
        notifications.forEach { notification ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Unread titles are bold and read ones normal, the only visual cue of read
                    // state.
                    Text(notification.title, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold)
                    Text(notification.message)
                    // timestamp is milliseconds since the epoch; a missing 0 shows as the epoch's
                    // start in local time.
                    Text(timeFormat.format(Date(notification.timestamp)), style = MaterialTheme.typography.bodySmall)
                    // Matched as the exact string "INVITE"; any other type shows only title,
                    // message and time.
                    if (notification.type == "INVITE") {
                        // An empty actionStatus means the invite is not yet answered, so both
                        // buttons show until the stored status changes.
                        if (notification.actionStatus.isEmpty()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Accept and Decline send the same pair of ids; they differ only
                                // in the view model call.
                                Button(onClick = { viewModel.acceptInvitation(notification.bookId, notification.id) }) {
                                    Text("Accept")
                                }
                                OutlinedButton(onClick = { viewModel.declineInvitation(notification.bookId, notification.id) }) {
                                    Text("Decline")
                                }
                            }
                        } else {
                            // The status is shown as stored text, with no mapping.
                            Text(notification.actionStatus, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

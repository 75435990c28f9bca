/*
 * The home list of the signed-in user's books, limited to those whose memberStatuses entry for
 * that user is "ACCEPTED". Books arrive through viewModel.allBooks, and the unread notification
 * count comes through unreadNotificationCount. No load is started here. Tapping a card hands its
 * id to onBookClick, and the creator also gets a delete icon. The add dialog checks only the name,
 * then passes a trimmed name, description and currency to addBook.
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilatro.app.data.Repository
import com.prilatro.app.ui.PrilatroViewModel

@Composable
fun BookListScreen(viewModel: PrilatroViewModel, onBookClick: (String) -> Unit) {
    val allBooks by viewModel.allBooks.collectAsState()
    val unreadCount by viewModel.unreadNotificationCount.collectAsState()
    // Null when nobody is signed in; then no status matches, so no book is listed and no delete
    // icon shows.
    val me = Repository.getCurrentUser()?.id
    // An invited book waits in the notifications until it is accepted; a declined one stays hidden.
    val books = allBooks.filter { it.memberStatuses[me] == "ACCEPTED" }
    var showAddDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("My Books", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // Shown even at zero, as "0 unread notifications".
                Text("$unreadCount unread notifications", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = { showAddDialog = true }) {
                Text("Add book")
            }
        }
        // Also shown before allBooks arrives and when every book is still pending.
        if (books.isEmpty()) Text("No books yet")
        books.forEach { book ->
            Card(onClick = { onBookClick(book.id) }, modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(book.name, fontWeight = FontWeight.Bold)
                        // A blank description adds no line, so such cards are one line shorter.
                        if (book.description.isNotBlank()) Text(book.description)
                        Text(book.currency, style = MaterialTheme.typography.bodySmall)
                    }
                    // Only the creator may delete a book, as Repository.deleteBook checks.
                    if (book.creatorId == me) {
                        // Deletes at once with no confirmation step.
                        IconButton(onClick = { viewModel.deleteBook(book.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete ${book.name}")
                        }
                    }
                }
            }
        }
    }

    // Fields are remembered inside this branch, so every opening starts blank with currency back
    // at "INR".
    if (showAddDialog) {
        var name by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var currency by remember { mutableStateOf("INR") }
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { Text("New book") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(description, { description = it }, label = { Text("Description") })
                    OutlinedTextField(currency, { currency = it }, label = { Text("Currency") }, singleLine = true)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (name.isBlank()) {
                        // A name of only spaces is rejected as well; description and currency are
                        // not checked.
                        error = "Enter a name for the book"
                    } else {
                        // Currency is free text, trimmed and not upper-cased: " usd " becomes
                        // "usd" and "  " falls back to "INR". The dialog closes without waiting
                        // for the write.
                        viewModel.addBook(name.trim(), description.trim(), currency.trim().ifBlank { "INR" })
                        showAddDialog = false
                    }
                }) { Text("Add") }
            },
            dismissButton = {
                TextButton(onClick = { showAddDialog = false }) { Text("Cancel") }
            }
        )
    }
}

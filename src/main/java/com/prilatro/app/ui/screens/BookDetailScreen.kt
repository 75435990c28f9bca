/*
 * Shows one book's live expenses with their total and lets the user add or delete them. A
 * LaunchedEffect keyed on bookId asks the view model to load the book. The expenses and members
 * then come back through its currentBookExpenses and currentBookMembers flows, while the book
 * itself is found in allBooks. Every figure on screen, the total included, is worked out from the
 * filtered expense list, so deleted or stale rows never count. The add dialog checks the amount
 * and hands the expense to addExpense, then closes without waiting for the write.
 */
package com.prilatro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
fun BookDetailScreen(bookId: String, viewModel: PrilatroViewModel, onBack: () -> Unit, onMemberClick: (String) -> Unit) {
    // Keyed on bookId, so recompositions don't reload; opening another book runs the load again.
    LaunchedEffect(bookId) {
        viewModel.loadBookData(bookId)
    }
    val books by viewModel.allBooks.collectAsState()
    val allExpenses by viewModel.currentBookExpenses.collectAsState()
    val members by viewModel.currentBookMembers.collectAsState()
    // Null until allBooks holds this id; the header is then blank and currency is "", so amounts
    // show with no unit.
    val book = books.find { it.id == bookId }
    val currency = book?.currency ?: ""
    // Empty when nobody is signed in; it is also the payer the add dialog starts with.
    val me = Repository.getCurrentUser()?.id ?: ""
    // Deleted expenses stay stored, marked with deletedBy; the list keeps the previous book's until
    // the new one arrives, hence the bookId check.
    val expenses = allExpenses.filter { it.bookId == bookId && it.deletedBy.isEmpty() }
    var showAddDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            // weight(1f) lets the title take the spare width and pushes the Members button to the
            // row's end.
            Text(book?.name ?: "", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            OutlinedButton(onClick = { onMemberClick(bookId) }) {
                Text("Members")
            }
        }
        // Sums only the visible expenses, e.g. 120.5 and 79.5 in INR give "Total: 200.00 INR";
        // format uses the default locale, so the decimal mark can be a comma.
        Text("Total: %.2f %s".format(expenses.sumOf { it.amount }, currency), style = MaterialTheme.typography.titleMedium)
        Button(onClick = { showAddDialog = true }) {
            Text("Add expense")
        }
        // Also shown before the first load arrives, since the filtered list is empty until then.
        if (expenses.isEmpty()) Text("No expenses yet")
        // The payer's name is looked up among the loaded members; "Unknown" when the id is not
        // among them, as before currentBookMembers fills.
        expenses.forEach { expense ->
            val payer = members.find { it.id == expense.paidByUserId }?.name ?: "Unknown"
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(expense.description, fontWeight = FontWeight.Bold)
                        Text("%.2f %s".format(expense.amount, currency))
                        Text("Paid by $payer", style = MaterialTheme.typography.bodySmall)
                    }
                    // The same rule as Repository.deleteExpense: the book's creator or the payer.
                    if (me == book?.creatorId || me == expense.paidByUserId) {
                        // Passes bookId with the expense id; once the stored expense carries
                        // deletedBy it falls out of the filter above on its own.
                        IconButton(onClick = { viewModel.deleteExpense(expense.id, bookId) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete ${expense.description}")
                        }
                    }
                }
            }
        }
    }

    // The dialog's fields are remembered inside this branch, so they are dropped on close and each
    // opening starts empty with the payer reset to me.
    if (showAddDialog) {
        var amount by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        // Stays empty if nobody is signed in and no member is picked before Add.
        var paidBy by remember { mutableStateOf(me) }
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { Text("New expense") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(amount, { amount = it }, label = { Text("Amount") }, singleLine = true)
                    // Not single-line, so line breaks are allowed; only outer whitespace is
                    // trimmed on save.
                    OutlinedTextField(description, { description = it }, label = { Text("Description") })
                    Text("Paid by", style = MaterialTheme.typography.labelLarge)
                    // The signed-in user comes first, and is the payer until another is picked.
                    members.sortedBy { it.id != me }.forEach { member ->
                        Row(
                            modifier = Modifier.fillMaxWidth().selectable(paidBy == member.id) { paidBy = member.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null because the whole row is selectable, so a tap
                            // anywhere on it picks the member.
                            RadioButton(selected = paidBy == member.id, onClick = null)
                            Text(member.name)
                        }
                    }
                    // The message stays until the next Add press, since typing doesn't clear it.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val value = amount.trim().toDoubleOrNull()
                    if (value == null || value <= 0) {
                        // Blank, non-numeric, zero or negative input lands here, e.g. "abc", "0"
                        // or "-5", and the dialog stays open; " 12.50 " passes as 12.5.
                        error = "Enter an amount above zero"
                    } else {
                        // The description may be empty; the dialog closes at once, so a failed
                        // write is not reported here.
                        viewModel.addExpense(bookId, value, description.trim(), paidBy)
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

/*
 * Shows a book's members with their raw status and an Admin badge, and invites people by e-mail. A
 * LaunchedEffect keyed on bookId and reloads reads the members, then their statuses, then checks
 * each member with Repository.isUserAdmin. The invite button calls viewModel.inviteMember. On
 * success it bumps reloads, so the list is read again. On error it reveals a second button that
 * sends an external e-mail invitation through inviteExternalUser, using the same text field.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilatro.app.data.Repository
import com.prilatro.app.data.model.User
import com.prilatro.app.ui.PrilatroViewModel

@Composable
fun MemberScreen(bookId: String, viewModel: PrilatroViewModel, onBack: () -> Unit) {
    var members by remember { mutableStateOf(emptyList<User>()) }
    var statuses by remember { mutableStateOf(emptyMap<String, String>()) }
    // Ids of members found to be admins; empty until the first load finishes.
    var admins by remember { mutableStateOf(emptySet<String>()) }
    // Bumped after a successful invitation so the list is read again.
    var reloads by remember { mutableIntStateOf(0) }
    var email by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // False until an inviteMember error, and set back to false by either kind of success.
    var canInviteByEmail by remember { mutableStateOf(false) }

    // Members must be read before the admin check, which runs over them; statuses are a separate
    // read, so a member without an entry shows a blank status.
    LaunchedEffect(bookId, reloads) {
        members = viewModel.getMembers(bookId)
        statuses = viewModel.getMemberStatuses(bookId)
        // One isUserAdmin call per member, e.g. three members make three checks.
        admins = members.filter { Repository.isUserAdmin(bookId, it.id) }.map { it.id }.toSet()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Members", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        members.forEach { member ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.name, fontWeight = FontWeight.Bold)
                        Text(member.email, style = MaterialTheme.typography.bodySmall)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        if (member.id in admins) Text("Admin", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        // The stored status text is shown as it is, e.g. "ACCEPTED"; no entry
                        // shows nothing.
                        Text(statuses[member.id] ?: "")
                    }
                }
            }
        }

        // Both buttons read this field when pressed, so editing it after a failed invite sends the
        // e-mail invitation to the new text.
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
        message?.let { Text(it) }
        // Only emptiness is checked after trimming; the e-mail's form is left to inviteMember.
        Button(onClick = {
            val address = email.trim()
            if (address.isEmpty()) {
                message = "Enter an e-mail"
                return@Button
            }
            viewModel.inviteMember(
                bookId, address,
                onSuccess = {
                    message = "Invitation sent"
                    canInviteByEmail = false
                    reloads++
                },
                // The one way inviting fails is that no user has the e-mail, so it can be invited to join.
                onError = {
                    message = it
                    canInviteByEmail = true
                }
            )
        }) {
            Text("Invite")
        }
        // Appears only after inviteMember has failed; its success does not bump reloads, so the
        // member list is not read again.
        if (canInviteByEmail) {
            OutlinedButton(onClick = {
                viewModel.inviteExternalUser(
                    email.trim(), bookId,
                    onSuccess = {
                        message = "Invitation e-mail sent"
                        canInviteByEmail = false
                    },
                    onError = { message = it }
                )
            }) {
                // Errors here only set the message and keep this button visible for another try.
                Text("Send e-mail invitation")
            }
        }
    }
}

/*
 * Lists the signed-in user's friends, each with a name, an e-mail and, where present, a phone. A
 * LaunchedEffect asks viewModel.getFriendsProfiles for them once and stores the result in a
 * remembered nullable list. While that list is null nothing is drawn below the header. An empty
 * result shows a message, and any other result draws one card per friend.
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
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilatro.app.data.model.User
import com.prilatro.app.ui.PrilatroViewModel

@Composable
fun FriendsScreen(viewModel: PrilatroViewModel, onBack: () -> Unit) {
    // Null until the first read finishes, so "No friends yet" does not flash before it.
    var friends by remember { mutableStateOf<List<User>?>(null) }
    // Keyed on Unit, so it runs once each time the screen enters composition and never refreshes
    // while it stays open.
    LaunchedEffect(Unit) {
        friends = viewModel.getFriendsProfiles()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Friends", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // Compared with true because friends is nullable: null (still loading) shows neither this
        // text nor any card.
        if (friends?.isEmpty() == true) Text("No friends yet")
        friends?.forEach { friend ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(friend.name, fontWeight = FontWeight.Bold)
                    Text(friend.email)
                    // The phone line is skipped when blank, while the e-mail line is always drawn,
                    // even if empty.
                    if (friend.phone.isNotBlank()) Text(friend.phone)
                }
            }
        }
    }
}

/*
 * Shows the signed-in user's profile with book and friend counts, and offers editing, e-mail
 * verification and logout. The profile flows from viewModel.currentUserProfile. The two counts are
 * read once from Repository when the screen opens. The edit dialog builds
 * ProfileScreenEditProfileDialogContent from remembered states seeded with the current profile and
 * shows it inside a Dialog. Saving launches Repository.updateUserProfile and closes the dialog
 * only after that call returns. Logout calls the view model and then restarts MainActivity in a
 * cleared task.
 */
package com.prilatro.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.prilatro.app.MainActivity
import com.prilatro.app.data.Repository
import com.prilatro.app.ui.PrilatroViewModel
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(viewModel: PrilatroViewModel, onBack: () -> Unit, onVerificationNeeded: () -> Unit) {
    val user by viewModel.currentUserProfile.collectAsState()
    // Both counts read 0 until the LaunchedEffect has fetched them.
    var booksCount by remember { mutableIntStateOf(0) }
    var friendsCount by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs once per entry into composition; books then friends are read in order, and neither
    // count refreshes after edits elsewhere.
    LaunchedEffect(Unit) {
        booksCount = Repository.getBooksCount()
        friendsCount = Repository.getFriendsCount()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            // Blank while currentUserProfile is still null.
            Text(user?.name ?: "", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        Text(user?.email ?: "")
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Text("$booksCount Books", fontWeight = FontWeight.Bold)
            Text("$friendsCount Friends", fontWeight = FontWeight.Bold)
        }
        // The whole details block is skipped while the profile is null; blank fields are left out,
        // e.g. with only phone and UPI ID set, two lines appear.
        user?.let { profile ->
            listOf(
                "Phone" to profile.phone,
                "Address" to profile.address,
                "UPI ID" to profile.upiId,
                "Instagram" to profile.instagram,
                "Facebook" to profile.facebook,
                "Twitter" to profile.twitter,
                "YouTube" to profile.youtube,
                "Pinterest" to profile.pinterest
            ).filter { it.second.isNotBlank() }.forEach { (label, value) -> Text("$label: $value") }
            // Uses isVerified from the stored profile; the verification flow itself is left to the
            // caller.
            if (!profile.isVerified) {
                Button(onClick = onVerificationNeeded) {
                    Text("Verify e-mail")
                }
            }
        }
        // The dialog opens even when the profile is null; its fields then start empty.
        Button(onClick = { editing = true }) {
            Text("Edit profile")
        }
        // logout is called before the restart intent is sent.
        OutlinedButton(onClick = {
            viewModel.logout()
            // A fresh task of MainActivity starts on the splash, which then picks login, and leaves
            // nothing behind to go back to.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }) {
            Text("Log out")
        }
    }

    if (editing) {
        // A snapshot of the profile at opening; the states below are remembered without keys, so
        // profile updates while the dialog is open don't overwrite the user's edits.
        val profile = user
        // The edited value that onSave receives goes straight to updateUserProfile, and onDismiss
        // only closes the dialog.
        val content = ProfileScreenEditProfileDialogContent(
            name = remember { mutableStateOf(profile?.name ?: "") },
            phone = remember { mutableStateOf(profile?.phone ?: "") },
            address = remember { mutableStateOf(profile?.address ?: "") },
            upiId = remember { mutableStateOf(profile?.upiId ?: "") },
            instagram = remember { mutableStateOf(profile?.instagram ?: "") },
            facebook = remember { mutableStateOf(profile?.facebook ?: "") },
            twitter = remember { mutableStateOf(profile?.twitter ?: "") },
            youtube = remember { mutableStateOf(profile?.youtube ?: "") },
            pinterest = remember { mutableStateOf(profile?.pinterest ?: "") },
            onDismiss = { editing = false },
            user = profile,
            onSave = { edited ->
                scope.launch {
                    // The dialog stays open until this call returns, so a slow save keeps it on
                    // screen.
                    Repository.updateUserProfile(edited)
                    editing = false
                }
            }
        )
        // A tap outside or the back key closes without saving, as onDismiss does.
        Dialog(onDismissRequest = { editing = false }) {
            Surface(shape = RoundedCornerShape(28.dp)) {
                Column {
                    // invoke is called with content as its receiver, inside the Column that the
                    // rounded Surface wraps.
                    with(content) { invoke() }
                }
            }
        }
    }
}

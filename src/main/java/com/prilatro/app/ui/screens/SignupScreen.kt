/*
 * Collects a name, e-mail and password, and on the button creates the auth account, sets its
 * display name, stores the profile and passes the new e-mail and uid to
 * Repository.processPendingInvitations before calling onVerify. The fields and the error line are
 * Compose state remembered across recompositions. The network steps run one after another in a
 * coroutine tied to the screen, and an exception at any step ends in the error text instead of
 * navigating. onBack leaves without touching any of this.
 */
package com.prilatro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.prilatro.app.data.Repository
import com.prilatro.app.data.model.User
import com.prilatro.app.ui.theme.NavyPrimary
import com.prilatro.app.ui.theme.PatternBackground
import com.prilatro.app.ui.theme.closeKeyboardOnTap
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun SignupScreen(onVerify: () -> Unit, onBack: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null shows no error line; a message stays until another one replaces it.
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves composition, so a sign-up still running when
    // the user goes back stops at its next suspension point.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize().closeKeyboardOnTap()) {
        PatternBackground()

        // With no alignment given, this sits at the box's top-left corner.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Create account", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = NavyPrimary)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    if (name.isBlank() || email.isBlank() || password.isBlank()) {
                        error = "Fill in your name, e-mail and password"
                        // This returns from the onClick lambda only, so no coroutine is launched.
                        return@Button
                    }
                    scope.launch {
                        try {
                            // The address is trimmed once, so the account, the profile and the
                            // invitation lookup all use the same string. The password is passed
                            // untrimmed, so spaces in it count.
                            val address = email.trim()
                            // await throws when the task fails, for example on an e-mail already
                            // in use, and the catch turns that into the error text. A null user
                            // would throw here and also end in the catch.
                            val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(address, password).await().user!!
                            // Repository.getCurrentUser names the user by the display name.
                            user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name.trim()).build()).await()
                            // If this step or a later one throws, the auth account already exists,
                            // so pressing again with the same e-mail fails as already in use.
                            Repository.updateUserProfile(User(user.uid, name.trim(), address))
                            // Books and referrals that invited this e-mail before it had an account.
                            Repository.processPendingInvitations(address, user.uid)
                            // This is reached only when every step above succeeded.
                            onVerify()
                        } catch (e: Exception) {
                            // An exception without a message still shows text through this
                            // fallback.
                            error = e.localizedMessage ?: "Sign up failed"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Sign up")
            }
        }
    }
}

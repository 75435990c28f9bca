/*
 * Signs a user in with e-mail and password through Firebase Auth. Both fields are checked for
 * blanks first. A coroutine from the composition's scope then awaits signInWithEmailAndPassword.
 * On success onLogin is called. On failure the exception's message is put in the error state that
 * is shown above the button. Sign-up is only handed to the caller through onSignup.
 */
package com.prilatro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.prilatro.app.ui.theme.NavyPrimary
import com.prilatro.app.ui.theme.PatternBackground
import com.prilatro.app.ui.theme.closeKeyboardOnTap
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun LoginScreen(onLogin: () -> Unit, onSignup: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Tied to this composable: if the screen leaves composition during sign-in, the wait is
    // cancelled and onLogin is not called.
    val scope = rememberCoroutineScope()

    // PatternBackground is drawn first so the Column stacks above it inside the Box.
    Box(modifier = Modifier.fillMaxSize().closeKeyboardOnTap()) {
        PatternBackground()

        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Welcome back", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = NavyPrimary)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            // An error stays shown until the next press replaces it; typing doesn't clear it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    if (email.isBlank() || password.isBlank()) {
                        error = "Enter your e-mail and password"
                        return@Button
                    }
                    scope.launch {
                        // A failed sign-in throws from await(), and its message is shown as it is.
                        try {
                            // The e-mail is trimmed but the password is sent exactly as typed, so
                            // leading or trailing spaces count.
                            FirebaseAuth.getInstance().signInWithEmailAndPassword(email.trim(), password).await()
                            onLogin()
                        } catch (e: Exception) {
                            // localizedMessage can be null, so the fixed text stands in for it.
                            error = e.localizedMessage ?: "Login failed"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Login")
            }
            // Only hands control to the caller; fields typed here are not passed on.
            TextButton(onClick = onSignup) {
                Text("Sign up")
            }
        }
    }
}

/*
 * Shows the address a one-time code was sent to, takes the code and checks it with
 * Repository.verifyOtp. A match calls onDone, and any other result shows "Invalid code". onSkip
 * leaves without any check. The address is read from the signed-in user when the screen is first
 * composed, and a code for it is requested on entry.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilatro.app.data.Repository
import com.prilatro.app.ui.theme.NavyPrimary
import com.prilatro.app.ui.theme.PatternBackground
import com.prilatro.app.ui.theme.closeKeyboardOnTap
import kotlinx.coroutines.launch

@Composable
fun VerificationScreen(onDone: () -> Unit, onSkip: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered without keys, so this is read once; a later change of the signed-in user does not
    // update the prompt or the address the code is requested for.
    val email = remember { Repository.getCurrentUser()?.email ?: "" }

    // A new code is stored and e-mailed each time the screen opens; only the latest one verifies.
    LaunchedEffect(Unit) {
        Repository.generateAndSendOtp(email)
    }

    Box(modifier = Modifier.fillMaxSize().closeKeyboardOnTap()) {
        PatternBackground()

        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Verify your e-mail", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = NavyPrimary)
            Text("Enter the code sent to $email")
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    scope.launch {
                        // The code is trimmed, so spaces pasted around it do not make it fail. A
                        // failed check leaves the field as typed so it can be corrected and tried
                        // again.
                        if (Repository.verifyOtp(code.trim())) onDone() else error = "Invalid code"
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Verify")
            }
            // Leaves without calling verifyOtp, so the profile's verified state is not set here.
            TextButton(onClick = onSkip) {
                Text("Skip")
            }
        }
    }
}

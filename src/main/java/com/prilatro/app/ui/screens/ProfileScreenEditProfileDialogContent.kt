/*
 * Renders an edit-profile form whose text fields read from and write to `MutableState` holders
 * owned by the caller. Each edit goes straight into its holder. Save builds an updated copy of
 * `user` from the current holder values and passes it to `onSave`; Cancel only calls `onDismiss`.
 * The scrolling field area is weighted inside the dialog's column so the title and button row stay
 * in place around it. `invoke` is a `ColumnScope` extension, so it can only be called with a
 * `ColumnScope` receiver.
 */
package com.prilatro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilatro.app.R
import com.prilatro.app.data.model.User

/**
 * Holds no state of its own. The caller creates every holder passed in, so the caller also
 * controls their lifetime and can still read the edited values after the dialog closes.
 */
class ProfileScreenEditProfileDialogContent(
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val address: MutableState<String>,
    private val upiId: MutableState<String>,
    private val instagram: MutableState<String>,
    private val facebook: MutableState<String>,
    private val twitter: MutableState<String>,
    private val youtube: MutableState<String>,
    private val pinterest: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val user: User?,
    private val onSave: (User) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The bottom padding is zero because the button row below adds its own 24dp of vertical
        // padding.
        Column(modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 0.dp)) {
            Text(
                "Edit Profile",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(24.dp))
            
            // The scroll state is remembered, so the scroll position survives the recomposition
            // that each keystroke causes.
            val scrollState = rememberScrollState()
            // `weight(1f, fill = false)` lets this box shrink to the height left after the title
            // and button row, and keeps it no taller than its content when all fields fit.
            Box(modifier = Modifier.weight(1f, fill = false)) {
                Column(
                    modifier = Modifier
                        .verticalScroll(scrollState)
                        .padding(end = 12.dp)
                ) {
                    // Each field shows its holder's current value and writes new text back into
                    // the holder. That write triggers recomposition, which passes the updated
                    // value back into the field.
                    EditField("Name", name.value, 0, false, Icons.Default.Person) { name.value = it }
                    EditField("Phone", phone.value, 0, false, Icons.Default.Call) { phone.value = it }
                    EditField("Address", address.value, 0, false, Icons.Default.Home) { address.value = it }
                    
                    Spacer(Modifier.height(16.dp))
                    Text("Payment Information", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(8.dp))
                    EditField("UPI ID (e.g. name@bank)", upiId.value, 0, false, Icons.Default.Payments) { upiId.value = it }
                    
                    Spacer(Modifier.height(16.dp))
                    Text("Social Links (URLs)", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(8.dp))
                    // These social link fields call the `EditField` form that takes a drawable
                    // resource id for the icon, instead of the form with an `ImageVector` used
                    // above.
                    EditField("Instagram", instagram.value, R.drawable.ic_instagram) { instagram.value = it }
                    EditField("Facebook", facebook.value, R.drawable.ic_facebook) { facebook.value = it }
                    EditField("Twitter", twitter.value, R.drawable.ic_twitter) { twitter.value = it }
                    EditField("YouTube", youtube.value, R.drawable.ic_youtube) { youtube.value = it }
                    EditField("Pinterest", pinterest.value, R.drawable.ic_pinterest) { pinterest.value = it }
                    Spacer(Modifier.height(24.dp))
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel does not revert the holders, so text already typed stays in them after
                // the dialog is dismissed.
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.width(12.dp))
                // On click, `copy` replaces these nine fields with the current texts, exactly as
                // typed, and keeps every other field of `user`. If `user` is null, `?.` stops the
                // chain and `onSave` is never called.
                Button(
                    onClick = {
                        user?.copy(
                            name = name.value,
                            phone = phone.value,
                            address = address.value,
                            upiId = upiId.value,
                            instagram = instagram.value,
                            facebook = facebook.value,
                            twitter = twitter.value,
                            youtube = youtube.value,
                            pinterest = pinterest.value
                        )?.let(onSave)
                    },
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    // The save button's label; its click handling is in the `onClick` above.
                    Text("Save Changes")
                }
            }
        }
    }
}

package com.prilatro.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * A labelled text field whose leading icon is the drawable iconRes where it isn't 0, else icon.
 * Drawables keep their own colours, since each one tells its network apart.
 */
@Composable
fun EditField(
    label: String,
    value: String,
    iconRes: Int = 0,
    readOnly: Boolean = false,
    icon: ImageVector? = null,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        readOnly = readOnly,
        singleLine = true,
        leadingIcon = when {
            iconRes != 0 -> { { Icon(painterResource(iconRes), contentDescription = null, tint = Color.Unspecified) } }
            icon != null -> { { Icon(icon, contentDescription = null) } }
            else -> null
        }
    )
}

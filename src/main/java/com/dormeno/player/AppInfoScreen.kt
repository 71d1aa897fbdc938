/*
 * Lays out a support page in one padded column: a title, three labelled values carrying test tags,
 * and a version label.
 */
package com.dormeno.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dormeno.data.formatExpiryDate

/**
 * "Informações da aplicação": subscription expiry, MAC and device key, for support. A missing
 * expiry or MAC shows "—".
 */
@Composable
fun AppInfoScreen(
    expiresAt: String?,
    macAddress: String?,
    serialKey: String,
) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Text("Informações da aplicação", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(24.dp))
        // Only the three values can be selected; the title and the version label sit outside the
        // container.
        SelectionContainer {
            Column {
                LabeledValue("Assinatura válida até", formatExpiryDate(expiresAt) ?: "—", "app_info_expires_at")
                Spacer(Modifier.height(16.dp))
                // A blank MAC shows the dash too, not only a null one.
                LabeledValue("MAC", macAddress?.takeIf { it.isNotBlank() } ?: "—", "app_info_mac_address")
                Spacer(Modifier.height(16.dp))
                // The key has no fallback and is shown exactly as passed.
                LabeledValue("Key", serialKey, "app_info_device_key")
            }
        }
        // The version text is a literal in this file, so changing the shown version means editing
        // it here.
        Text(
            "v1.1.0",
            modifier = Modifier.padding(top = 24.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

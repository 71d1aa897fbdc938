/*
 * Decides whether a category name counts as adult content and gates access with a four-digit PIN
 * dialog. isAdultCategory matches the lowercased name against a keyword list.
 * AdultContentPinDialog keeps the typed PIN and an error flag in remembered state and compares the
 * PIN with DEFAULT_ADULT_CONTENT_PIN on confirm. It reports only through onConfirm and onDismiss
 * and has no visibility flag, so the caller decides when to stop composing it.
 */
package com.dormeno.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Keywords are matched as literal substrings, so "Filmes Adultos" counts via "adult"; both "+18"
 * and "18+" are listed because order matters.
 */
private val ADULT_CATEGORY_KEYWORDS = listOf("adulto", "adult", "xxx", "+18", "18+", "porn")
/** Senha padrão para conteúdo adulto. */
const val DEFAULT_ADULT_CONTENT_PIN = "0000"

fun isAdultCategory(category: String): Boolean {
    // lowercase() uses the invariant locale, so matching does not depend on device language.
    val name = category.lowercase()
    return ADULT_CATEGORY_KEYWORDS.any { name.contains(it) }
}

/**
 * Gate de PIN para conteúdo adulto. [onConfirm] é chamado quando a senha está correta;
 * [onDismiss] se o usuário cancelar.
 */
@Composable
fun AdultContentPinDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Survives recomposition only while the dialog stays composed; showing it again starts with an
    // empty PIN.
    var pin by remember { mutableStateOf("") }
    var showError by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Conteúdo adulto") },
        text = {
            Column {
                Text("Este conteúdo é destinado a maiores de 18 anos. Informe a senha para continuar.")
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                            // Edits longer than four characters or with a non-digit are dropped,
                            // so pasting "12a4" keeps the previous value.
                            pin = it
                            // Any accepted edit hides a previous error.
                            showError = false
                        }
                    },
                    label = { Text("Senha") },
                    isError = showError,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("adult_content_pin_field"),
                )
                // Visible only after a failed confirm and until the next accepted edit.
                if (showError) {
                    Text(
                        text = "Senha incorreta",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 4.dp).testTag("adult_content_pin_error"),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (pin == DEFAULT_ADULT_CONTENT_PIN) {
                        // State is neither reset nor the dialog closed here.
                        onConfirm()
                    } else {
                        // The wrong PIN is kept in the field so the user can correct it.
                        showError = true
                    }
                },
                modifier = Modifier.testTag("adult_content_pin_confirm"),
            ) { Text("Continuar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("adult_content_pin_cancel")) {
                // Cancel and an outside or back dismissal both call onDismiss, so the caller
                // cannot tell them apart.
                Text("Cancelar")
            }
        },
    )
}

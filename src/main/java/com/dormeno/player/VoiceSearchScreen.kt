package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Voice search: a field whose keyboard (with its microphone) opens on every new
 * [keyboardRequestId]. A submitted phrase such as "filme matrix" is parsed with
 * [parseVoiceSearchCommand]; a phrase with no query is ignored.
 */
@Composable
fun VoiceSearchScreen(
    keyboardRequestId: Int,
    onCommandReady: (VoiceSearchCommand) -> Unit,
) {
    var phrase by remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    LaunchedEffect(keyboardRequestId) {
        fieldFocus.requestFocusWithRetry()
        keyboardController?.show()
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Text("Pesquisa por voz", style = MaterialTheme.typography.titleLarge)
        Text(
            "Diga, por exemplo: \"filme matrix\", \"série friends\" ou \"canal globo\".",
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = { parseVoiceSearchCommand(phrase)?.let(onCommandReady) },
            ),
            modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus).testTag("voice_search_field"),
        )
    }
}

/** Covers the screen and takes every touch while voice search blocks input. */
@Composable
fun VoiceSearchBlockingOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .testTag("voice_search_blocking_overlay")
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
    )
}

/*
 * Builds a TV search row (a hint label, a single-line text field and a round magnifier card) plus
 * two small status composables. The field and the card share three remembered states: a flag for
 * field focus that drives its highlight, a flag marking that the next focus loss comes from a
 * submit, and the pending keyboard-show job. When the field loses focus without a submit, a
 * coroutine asks the magnifier card to take focus. When the field gains focus outside touch mode,
 * the keyboard is shown one frame later. Key events on both controls go to handler objects built
 * from the same requesters, callbacks and job state.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.LocalContentColor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun PlayerAppSearchBar(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSubmit: () -> Unit,
    hint: String,
    placeholder: String,
    contentDescription: String,
    testTagPrefix: String,
    searchFocusRequester: FocusRequester? = null,
    toggleFocusRequester: FocusRequester? = null,
    onToggleFilter: (() -> Unit)? = null,
    onClearSearch: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Local requesters are remembered so that callers who pass none still get the same requester
    // across recompositions. A requester passed by the caller takes precedence over the local one.
    val localSearchFocusRequester = remember { FocusRequester() }
    val resolvedSearchFocusRequester = searchFocusRequester ?: localSearchFocusRequester
    val localToggleFocusRequester = remember { FocusRequester() }
    val resolvedToggleFocusRequester = toggleFocusRequester ?: localToggleFocusRequester
    val scope = rememberCoroutineScope()
    val searchKeyboardController = LocalSoftwareKeyboardController.current
    val inputModeManager = LocalInputModeManager.current
    val bodySmall = MaterialTheme.typography.bodySmall
    // Holds the latest keyboard-show job so that a new focus gain can cancel a show that is still
    // waiting for its frame before it launches another. The same state object is handed to both
    // key handlers.
    val searchKeyboardJob = remember { mutableStateOf<Job?>(null) }
    // Mirrors whether the text field has focus. It switches the box background, the border width
    // and colour, and the placeholder colour.
    val searchFieldFocused = remember { mutableStateOf(false) }
    // Set to true just before a submit and read by the focus handler, so that losing focus after a
    // submit does not push focus to the magnifier. The focus handler resets it to false on every
    // focus change, so it covers one change only.
    val searchSubmitted = remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            hint,
            modifier = Modifier
                .padding(bottom = 2.dp)
                .testTag("${testTagPrefix}_hint"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Rebuilt whenever the scope, a callback, the field requester or the keyboard
            // controller changes, so the handler never calls a stale lambda. The job state needs
            // no key because its holder is itself remembered.
            val searchToggleKeyEvent = remember(
                scope,
                onToggleFilter,
                onClearSearch,
                resolvedSearchFocusRequester,
                searchKeyboardController,
            ) {
                SearchToggleKeyHandler(
                    coroutineScope = scope,
                    onNavigateRightFromMagnifier = onToggleFilter,
                    onNavigateDownFromSearchArea = onClearSearch,
                    hideKeyboardJob = searchKeyboardJob,
                    resolvedFieldFocusRequester = resolvedSearchFocusRequester,
                    keyboardController = searchKeyboardController,
                )
            }
            // Used for taps on the magnifier. It submits and hides the keyboard but, unlike
            // searchToggleAction, leaves searchSubmitted unchanged.
            val searchToggleTapAction: () -> Unit = remember(onSubmit, searchKeyboardController) {
                {
                    onSubmit()
                    searchKeyboardController?.hide()
                }
            }
            // The flag is set before onSubmit runs, so any focus change that onSubmit causes
            // already sees it and does not redirect focus to the magnifier.
            val searchToggleAction: () -> Unit = remember(onSubmit, searchKeyboardController) {
                {
                    searchSubmitted.value = true
                    onSubmit()
                    searchKeyboardController?.hide()
                }
            }
            // One shape serves both the clip and the border, so the highlight fill and the outline
            // share the same 6dp corners.
            val searchFieldShape = RoundedCornerShape(6.dp)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(searchFieldShape)
                    .background(
                        if (searchFieldFocused.value) {
                            MaterialTheme.colorScheme.secondary.copy(alpha = 0.14f)
                        } else {
                            Color.Transparent
                        }
                    )
                    .border(
                        width = if (searchFieldFocused.value) 2.dp else 1.dp,
                        color = if (searchFieldFocused.value) {
                            MaterialTheme.colorScheme.secondary
                        } else {
                            MaterialTheme.colorScheme.outline
                        },
                        shape = searchFieldShape
                    )
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder is drawn in the same TopStart box beneath the field. It appears
                // only while the query is empty, so it disappears with the first typed character.
                if (searchQuery.isEmpty()) {
                    Text(
                        placeholder,
                        color = if (searchFieldFocused.value) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Example: the user presses the IME search key, so the flag becomes true and then
                // the field loses focus. wasFocused is true, isFocused is false and the flag is
                // true, so no focus move happens and the flag returns to false. A plain loss of
                // focus with the flag false launches the retrying focus request on the magnifier
                // instead.
                val searchFieldHandleFocus = remember(
                    scope,
                    resolvedToggleFocusRequester,
                    inputModeManager,
                    searchKeyboardController,
                ) {
                    { focusState: FocusState ->
                        val wasFocused = searchFieldFocused.value
                        searchFieldFocused.value = focusState.isFocused
                        if (wasFocused && !focusState.isFocused && !searchSubmitted.value) {
                            scope.launch { resolvedToggleFocusRequester.requestFocusWithRetry() }
                        }
                        // Only the transition from unfocused to focused counts. Repeated focused
                        // events do not relaunch the keyboard, and touch mode is skipped.
                        if (!wasFocused &&
                            focusState.isFocused &&
                            inputModeManager.inputMode != InputMode.Touch
                        ) {
                            // Cancelling first means two quick focus gains leave at most one
                            // pending show job.
                            searchKeyboardJob.value?.cancel()
                            searchKeyboardJob.value = scope.launch { searchKeyboardController.showKeyboardCoroutine() }
                        }
                        searchSubmitted.value = false
                    }
                }
                // Runs for the ImeAction.Search button set in keyboardOptions. It follows the same
                // sequence as searchToggleAction: set the flag, submit, then hide the keyboard.
                val searchFieldActions = remember(searchKeyboardController, onSubmit) {
                    KeyboardActions(
                        onSearch = {
                            searchSubmitted.value = true
                            onSubmit()
                            searchKeyboardController?.hide()
                        }
                    )
                }
                // Receives searchSubmitted as expectingFieldFocusLoss and the toggle requester as
                // the magnifier target. It is rebuilt when any keyed input changes, so it keeps
                // the current callback and controller.
                val searchFieldKeyEvent = remember(
                    scope,
                    searchKeyboardController,
                    onClearSearch,
                    resolvedToggleFocusRequester,
                ) {
                    SearchFieldKeyHandler(
                        onNavigateDownFromSearchArea = onClearSearch,
                        coroutineScope = scope,
                        keyboardController = searchKeyboardController,
                        expectingFieldFocusLoss = searchSubmitted,
                        resolvedMagnifierFocusRequester = resolvedToggleFocusRequester,
                        hideKeyboardJob = searchKeyboardJob,
                    )
                }
                // Preview key events reach searchFieldKeyEvent before the text field handles the
                // key itself. The focus requester is attached here so that the toggle's key
                // handler can return focus to this field.
                BasicTextField(
                    searchQuery,
                    onSearchQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(resolvedSearchFocusRequester)
                        .onFocusChanged(searchFieldHandleFocus)
                        .onPreviewKeyEvent(searchFieldKeyEvent)
                        .testTag("${testTagPrefix}_field"),
                    textStyle = bodySmall.copy(color = MaterialTheme.colorScheme.onSurface),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = searchFieldActions,
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                )
            }
            // The card submits through onClick with the flag set, and through tapToActivate
            // without it. A focusedScale of 1f keeps the 22dp circle from growing when it is
            // focused, so only the colours change.
            Card(
                onClick = searchToggleAction,
                modifier = Modifier
                    .focusRequester(resolvedToggleFocusRequester)
                    .onPreviewKeyEvent(searchToggleKeyEvent)
                    .testTag("${testTagPrefix}_toggle")
                    .tapToActivate(searchToggleTapAction)
                    .size(22.dp),
                shape = CardDefaults.shape(shape = CircleShape),
                colors = CardDefaults.colors(
                    containerColor = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onBackground,
                    focusedContainerColor = MaterialTheme.colorScheme.secondary,
                    focusedContentColor = MaterialTheme.colorScheme.onSecondary
                ),
                scale = CardDefaults.scale(
                    focusedScale = 1f
                )
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = contentDescription,
                        modifier = Modifier.size(14.dp),
                        tint = LocalContentColor.current
                    )
                }
            }
        }
    }
}

/**
 * Shows a spinner and the searching text while searching is true, and the no-result text
 * otherwise. The test tag suffix switches between searching_state and empty_state in step with the
 * text.
 */
@Composable
fun SearchStatusMessage(searching: Boolean, query: String, testTagPrefix: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(top = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (searching) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp
            )
        }
        Text(
            if (searching) "Pesquisando \"$query\"..." else "Nenhum resultado encontrado para \"$query\"",
            modifier = Modifier.testTag("${testTagPrefix}_${if (searching) "searching_state" else "empty_state"}"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * Shows the active filter query together with instructions for removing it. Its test tag is fixed
 * and takes no prefix, unlike the search bar's tags.
 */
@Composable
fun FilteredBadge(query: String, modifier: Modifier = Modifier) {
    Text(
        "Filtrado \"$query\" -- para tirar o filtro, limpe a busca e clique na lupa.",
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.secondary)
            .testTag("filtered_badge")
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSecondary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Shows the soft keyboard one frame after the field took focus, once the field is attached to the
 * input session. A null controller does nothing.
 */
private suspend fun SoftwareKeyboardController?.showKeyboardCoroutine() {
    // The empty block matters only for the wait. If the job is cancelled during this frame, show
    // is never reached.
    withFrameNanos { }
    this?.show()
}

/*
 * Renders a selectable category pill on a TV Surface whose label scrolls on a single line while
 * focused and wraps up to maxLines otherwise. Focus changes are written into the isFocused state
 * passed in by the caller. The label reads that state on recomposition to pick both its marquee
 * modifier and its line limit, so whoever creates the pill must hold that state and share it.
 */
package com.dormeno.player

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

class CategoryPillContent(
    private val modifier: Modifier,
    private val category: String,
    private val onSelected: () -> Unit,
    private val isSelected: Boolean,
    private val isFocused: MutableState<Boolean>,
    private val maxLines: Int,
    private val label: String
) {

    @Composable
    operator fun CategoryPillContent.invoke() {
        Surface(
            selected = isSelected,
            onClick = onSelected,
            modifier = modifier
                .testTag("category_item_$category")
                .tapToActivate(onSelected)
                .onFocusChanged(remember {
                    // The listener lambda is remembered, so the same instance reaches
                    // onFocusChanged on every recomposition. It only writes the shared state and
                    // never calls onSelected.
                    return@remember { state: FocusState -> isFocused.value = state.isFocused }
                }),
            colors = playerAppSelectableSurfaceColors()
        ) {
            // Con il focus il testo scorre su una sola riga invece di andare a capo
            Text(
                text = label,
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .then(
                        if (isFocused.value) {
                            // basicMarquee animates only when the text is wider than its bounds,
                            // so short labels stay still even when focused.
                            Modifier.basicMarquee()
                        } else {
                            Modifier
                        }
                    ),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 12.sp,
                    lineHeight = 14.sp
                ),
                maxLines = if (isFocused.value) 1 else maxLines,
                overflow = TextOverflow.Ellipsis
            )
            }
    }
}

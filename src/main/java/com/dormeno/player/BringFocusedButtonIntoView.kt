/*
 * Suspends until the element attached to the requester has been scrolled into view by its
 * scrollable ancestors.
 */
package com.dormeno.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
suspend fun bringFocusedButtonIntoView(bringIntoViewRequester: BringIntoViewRequester) {
    bringIntoViewRequester.bringIntoView()
}

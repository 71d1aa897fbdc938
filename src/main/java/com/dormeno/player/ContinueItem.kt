/*
 * Holds one row's text, optional logo URL, and select and remove callbacks.
 */
package com.dormeno.player

data class ContinueItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val logoUrl: String?,
    val onSelected: () -> Unit,
    val onRemove: () -> Unit
)

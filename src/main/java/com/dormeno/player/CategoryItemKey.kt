/*
 * Keys each list item by its category name, ignoring the index.
 */
package com.dormeno.player

internal val categoryItemKey: (index: Int, category: String) -> Any = { _, category -> category }

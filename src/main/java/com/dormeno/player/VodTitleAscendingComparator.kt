/*
 * Orders items by title from A to Z, ignoring case by comparing lowercase() copies.
 */
package com.dormeno.player

class VodTitleAscendingComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}

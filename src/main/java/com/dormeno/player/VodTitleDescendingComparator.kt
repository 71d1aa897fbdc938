/*
 * Reverses the title order by swapping arguments, so Z sorts before A.
 */
package com.dormeno.player

class VodTitleDescendingComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int =
        compareValues(b.title.lowercase(), a.title.lowercase())
}

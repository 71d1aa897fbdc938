package com.dormeno.player

class VodTitleDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped for Z-to-A order after lowercasing both titles.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as VodItem).title.lowercase(), (a as VodItem).title.lowercase())
}

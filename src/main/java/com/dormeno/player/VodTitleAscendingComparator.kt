package com.dormeno.player

class VodTitleAscendingComparator<T> : Comparator<T> {
    /**
     * Both titles are lowercased, so "Apple" and "apple" compare equal.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as VodItem).title.lowercase(), (b as VodItem).title.lowercase())
}

package com.dormeno.player

class VodAddedAtDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so the newest comes first; a non-VodItem argument throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as VodItem).addedAt, (a as VodItem).addedAt)
}

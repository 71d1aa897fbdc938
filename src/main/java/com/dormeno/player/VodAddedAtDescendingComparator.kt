package com.dormeno.player

class VodAddedAtDescendingComparator : Comparator<VodItem> {
    /**
     * Arguments are swapped so the newest comes first.
     */
    override fun compare(a: VodItem, b: VodItem): Int =
        compareValues(b.addedAt, a.addedAt)
}

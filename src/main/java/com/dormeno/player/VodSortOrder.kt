package com.dormeno.player

/** Opções de ordenação da lista de VOD. */
enum class VodSortOrder(val label: String) {
    /**
     * Each label is the user-facing text for that order.
     */
    RECENTLY_ADDED("Últimos adicionados"),
    A_Z("A ~ Z"),
    Z_A("Z ~ A");
}

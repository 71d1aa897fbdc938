package com.dormeno.player

/** Serie unificata: titolo + stagioni -> episodi */
data class SeriesShow(
    val key: String,
    val title: String,
    val category: String,
    val logoUrl: String?,
    val seasons: Map<Int, List<Episode>>,
    val addedAt: Long? = null,
    /** Trama/descrizione della serie */
    val synopsis: String? = null,
    /** Durata episodio in minuti */
    val durationMinutes: Int? = null,
)

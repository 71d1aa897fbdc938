/*
 * Turns a spoken phrase into a screen route and a search query, based on the first content-type
 * word found.
 */
package com.dormeno.player

import com.dormeno.data.normalizeForSearch

/** Resultado de parsear comando de voz pra navegar + pesquisar. */
data class VoiceSearchCommand(
    val route: String,   // "channels" | "movies" | "series"
    val query: String,
)

private val CONTENT_TYPE = Regex(
    """(?i)(?<!\p{L})(canal|canais|filme|filmes|série|séries|serie|series)(?!\p{L})"""
)

fun parseVoiceSearchCommand(input: String): VoiceSearchCommand? {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) return null
    val match = CONTENT_TYPE.find(trimmed)
    val route = when (match?.value?.let(::normalizeForSearch)) {
        "filme", "filmes" -> "movies"
        "serie", "series", "série", "séries" -> "series"
        else -> "channels"
    }
    /**
     * Text before the keyword is dropped: "ver filmes de ação" gives movies with "de ação", and
     * with no keyword the whole phrase searches channels.
     */
    val query = match?.let { trimmed.substring(it.range.last + 1).trim() } ?: trimmed
    if (query.isBlank()) return null
    return VoiceSearchCommand(route, query)
}

/*
 * Tabs for series, movies and TV, each with its displayed label.
 */
package com.dormeno.player

enum class ContinueTab(val label: String) {
    SERIES("Séries"),
    MOVIES("Filmes"),
    TV("Tv")
}

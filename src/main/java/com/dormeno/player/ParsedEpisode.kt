/*
 * Holds a show title with its season and episode numbers.
 */
package com.dormeno.player

data class ParsedEpisode(val showTitle: String, val season: Int, val episodeNumber: Int)

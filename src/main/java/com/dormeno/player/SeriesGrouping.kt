package com.dormeno.player

/**
 * Regex per riconoscere stagione ed episodio nel titolo (S01E02, T1 E2, 1x2).
 */
private val EPISODE_REGEX = Regex(
    """\s*[-|]?\s*(?:[Ss](\d{1,2})\s*[Ee](\d{1,3})|[Tt](\d{1,2})\s*[Ee](\d{1,3})|(\d{1,2})[xX](\d{1,3}))"""
)

/**
 * Normalizza il titolo della serie per confronto (trim, spazi, minuscolo).
 */
private fun normalizedShowKey(showTitle: String): String =
    showTitle.trim().replace("\\s+".toRegex(), " ").lowercase()

/**
 * Chiave stabile per una serie (stessa serie nella stessa categoria).
 */
fun seriesShowKey(category: String, episodeTitle: String): String {
    val key = normalizedShowKey(parseEpisodeOrSingle(episodeTitle).showTitle)
    // This uses the same format as SeriesShow.key in groupSeriesShows, so it can look a series up.
    return "$category::$key"
}

/**
 * Estrae showTitle, season e episode dal titolo. Titoli taggati S\d+E\d+ / T\d+E\d+ / N x N;
 * altrimenti stagione 1, episodio 1.
 */
fun parseEpisodeOrSingle(title: String): ParsedEpisode = parseEpisode(title) ?: ParsedEpisode(title, 1, 1)

private fun parseEpisode(title: String): ParsedEpisode? {
    val match = EPISODE_REGEX.find(title) ?: return null
    // Only one regex alternative matches, and the other groups are empty strings. "Show 2x05"
    // fills groups 5 and 6, giving season 2, episode 5.
    val season = (match.groupValues[1].takeIf { it.isNotBlank() } ?: match.groupValues[3].takeIf { it.isNotBlank() } ?: match.groupValues[5])
        .toInt()
    val episodeNumber = (match.groupValues[2].takeIf { it.isNotBlank() } ?: match.groupValues[4].takeIf { it.isNotBlank() } ?: match.groupValues[6])
        .toInt()
    // The show title is the text before the tag. "Show - S01E02" becomes "Show". A title that
    // starts with the tag keeps the whole title.
    val showTitle = title.substring(0, match.range.first)
        .trim()
        .trimEnd('-', '|')
        .trim()
        .ifBlank { title }
    return ParsedEpisode(showTitle, season, episodeNumber)
}

/**
 * Trova l'episodio successivo dopo [currentMediaId] in ordine stagione/episodio, passando alla stagione seguente.
 * Restituisce null se è l'ultimo episodio della serie o se mediaId non trovato.
 */
fun findNextEpisode(shows: List<SeriesShow>, currentMediaId: String): Episode? {
    for (show in shows) {
        // Map order isn't relied on, so seasons are sorted here.
        val sortedSeasons = show.seasons.keys.sorted()
        for ((idx, season) in sortedSeasons.withIndex()) {
            val episodes = show.seasons[season] ?: continue
            val indexInSeason = episodes.indexOfFirst { it.mediaId == currentMediaId }
            if (indexInSeason >= 0) {
                val nextInSeason = episodes.getOrNull(indexInSeason + 1)
                if (nextInSeason != null) return nextInSeason
                // After the last episode of the last season the result is null. An empty next
                // season also gives null and isn't skipped.
                val nextSeason = sortedSeasons.getOrNull(idx + 1) ?: return null
                return show.seasons[nextSeason]?.firstOrNull()
            }
        }
    }
    return null
}

/**
 * Raggruppa gli item VOD in serie per stagione (S01/S02, 1x1, T1 E1, ecc.).
 * Serie per category + showKey; stagioni in ordine crescente, episodi ordinati per episodeNumber asc.
 */
fun groupSeriesShows(items: List<VodItem>): List<SeriesShow> {
    // Untagged titles become season 1, episode 1. Untagged items with the same normalized title
    // merge into one show.
    val withParsed = items.map { item -> item to (parseEpisode(item.title) ?: ParsedEpisode(item.title, 1, 1)) }
    val grouped = withParsed.groupBy { (item, parsed) ->
        "${item.category}::${normalizedShowKey(parsed.showTitle)}"
    }
    return grouped.map { (key, entries) ->
        val firstItem = entries.first().first
        // The display title, category and logo come from the first entry only. Other entries may
        // differ in case or spacing.
        val parsed = entries.first().second
        val seasons = entries
            .map { (vodItem, p) ->
                val episode = Episode(
                    mediaId = vodItem.mediaId,
                    url = vodItem.url,
                    season = p.season,
                    episodeNumber = p.episodeNumber,
                    title = vodItem.title,
                    addedAt = vodItem.addedAt,
                )
                p.season to episode
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, eps) -> eps.sortedBy { it.episodeNumber } }
            .toSortedMap()
        // This is the newest addedAt among the episodes, or null if none has one.
        val seriesAddedAt = seasons.values.flatten().mapNotNull { it.addedAt }.maxOrNull()
        SeriesShow(
            key = key,
            title = parsed.showTitle,
            category = firstItem.category,
            logoUrl = firstItem.logoUrl,
            seasons = seasons,
            addedAt = seriesAddedAt,
        )
    }
}

/*
 * Turns M3U playlist text into Channel objects by reading lines in order. Each #EXTINF line stores
 * a pending name, group-title and tvg-logo. The next line that is not a directive becomes the URL
 * of a channel built from those pending values, and then they are cleared. A URL line with no
 * pending name is dropped.
 */
package com.dormeno.parser

import kotlin.text.Regex

class M3UParser {
    fun parse(content: String): List<Channel> = parse(content.lineSequence())

    fun parse(lines: Sequence<String>): List<Channel> {
        val channels = ArrayList<Channel>(INITIAL_CAPACITY)
        var pendingName: String? = null
        var pendingGroup: String? = null
        var pendingLogo: String? = null

        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#EXTM3U")) {
                continue
            }

            when {
                line.startsWith("#EXTINF") -> {
                    // The last comma separates the attributes from the name, so
                    // `group-title="A",News, Sports` gives the name "Sports".
                    val commaIndex = line.lastIndexOf(',')
                    // Without a comma the entry is discarded, so the URL line that follows is
                    // skipped.
                    if (commaIndex == -1) {
                        pendingName = null
                        pendingGroup = null
                        pendingLogo = null
                        continue
                    }

                    val attributesSegment = line.substring(0, commaIndex)
                    val rawName = line.substring(commaIndex + 1).trim()
                    pendingName = rawName.ifBlank { null }
                    pendingGroup = attributesSegment.extractAttribute(GROUP_TITLE_REGEX)
                    pendingLogo = attributesSegment.extractAttribute(TVG_LOGO_REGEX)
                }

                line.startsWith("#") -> {
                    // Ignore other directives.
                }

                else -> {
                    // URL lines with no valid #EXTINF before them, or whose name was blank,
                    // produce no channel.
                    val name = pendingName ?: continue
                    channels += Channel(
                        name = name,
                        url = line,
                        group = pendingGroup,
                        logoUrl = pendingLogo
                    )
                    pendingName = null
                    pendingGroup = null
                    pendingLogo = null
                }
            }
        }

        return channels
    }

    private fun String.extractAttribute(regex: Regex): String? {
        val match = regex.find(this) ?: return null
        // Empty or whitespace-only attribute values become null rather than empty strings.
        return match.groupValues[1].trim().ifBlank { null }
    }

    private companion object {
        const val INITIAL_CAPACITY = 8 * 1024
    }
}

internal val GROUP_TITLE_REGEX = Regex("group-title=\"([^\"]*)\"")

internal val TVG_LOGO_REGEX = Regex("tvg-logo=\"([^\"]*)\"")

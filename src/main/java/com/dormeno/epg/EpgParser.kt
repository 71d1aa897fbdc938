/*
 * Turns an XML string into Programme records by building a DOM and walking every programme element
 * in document order. Elements lacking a channel, start, stop or non-blank title are skipped, and
 * the description is optional. Any failure yields an empty list instead of throwing.
 */
package com.dormeno.epg

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Parses XMLTV-style EPG XML into [Programme] entries.
 */
class EpgParser {

    /**
     * Any exception, including malformed XML, empties the whole result, so one bad document drops
     * every entry.
     */
    fun parse(xml: String): List<Programme> = try {
        val factory = DocumentBuilderFactory.newInstance()
        // Keep external entities and external DTDs out of the parse; not every parser supports these features
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        val builder = factory.newDocumentBuilder()
        // The string is encoded as UTF-8 bytes before parsing.
        val document = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        val nodes = document.getElementsByTagName("programme")
        val programmes = mutableListOf<Programme>()
        for (index in 0 until nodes.length) {
            val element = nodes.item(index) as? Element ?: continue
            val channelId = element.getAttribute("channel").ifBlank { null } ?: continue
            val start = element.getAttribute("start").ifBlank { null } ?: continue
            val stop = element.getAttribute("stop").ifBlank { null } ?: continue
            // The tag search covers all descendants, so item(0) takes the first title at any depth
            // and gives null when none exists.
            val titleElement = element.getElementsByTagName("title").item(0)
            // A whitespace-only title becomes null, which skips the entry.
            val title = titleElement?.textContent?.trim().orEmpty().ifBlank { null } ?: continue
            val descElement = element.getElementsByTagName("desc").item(0)
            val desc = descElement?.textContent?.trim()?.takeIf { it.isNotBlank() }
            programmes += Programme(
                channelId = channelId,
                title = title,
                start = start,
                stop = stop,
                description = desc,
            )
        }
        programmes
    } catch (e: Exception) {
        emptyList()
    }
}

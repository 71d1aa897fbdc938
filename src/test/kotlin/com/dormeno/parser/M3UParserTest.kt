/*
 * Feeds a small M3U text to M3UParser and compares the channels it returns.
 */
package com.dormeno.parser

import org.junit.Assert.assertEquals
import org.junit.Test

class M3UParserTest {
    @Test
    fun parsesEntriesAndDropsOneWithoutName() {
        // As the expected list shows, the name comes from after the line's last comma ("Canal, Um"
        // gives "Um") while the quoted group-title keeps its own comma. The empty-named entry is
        // dropped, and the #EXTVLCOPT line between #EXTINF and the URL is skipped.
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://logo/1.png" group-title="Notícias, 24h",Canal, Um
            http://tv/1.ts
            #EXTINF:-1 group-title="Filmes",
            http://tv/2.ts
            #EXTINF:-1,Dois
            #EXTVLCOPT:http-user-agent=x
            http://tv/3.ts
        """.trimIndent()

        assertEquals(
            listOf(
                Channel("Um", "http://tv/1.ts", "Notícias, 24h", "http://logo/1.png"),
                Channel("Dois", "http://tv/3.ts", null, null),
            ),
            M3UParser().parse(text),
        )
    }
}

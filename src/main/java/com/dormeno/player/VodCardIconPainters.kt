/*
 * Holds the four painters for a VOD card's watched and favorite icons.
 */
package com.dormeno.player

import androidx.compose.ui.graphics.painter.Painter

class VodCardIconPainters(
    val watched: Painter,
    val unwatched: Painter,
    val favorite: Painter,
    val notFavorite: Painter,
)

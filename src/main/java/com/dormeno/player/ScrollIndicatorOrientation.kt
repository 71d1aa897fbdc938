/*
 * Lists the two axes, vertical and horizontal, for a scroll indicator.
 */
package com.dormeno.player

enum class ScrollIndicatorOrientation {
    Vertical,
    Horizontal
}

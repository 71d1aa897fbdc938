/*
 * Sets the channel preview player's background and active state from the current route, and does
 * nothing without a player.
 */
package com.dormeno

import com.dormeno.player.ExoChannelPreviewPlayer

internal fun syncPreviewPlayerActive(
    player: ExoChannelPreviewPlayer?,
    currentRoute: String?,
    channelsCatalogLoading: Boolean,
    fullscreenUrl: String?
) {
    if (player == null) return
    val isOnChannelsRoute = currentRoute == "channels" && !channelsCatalogLoading
    // True only when the preview already plays the URL that is shown fullscreen.
    val isOnPlayerRouteWithUrl = fullscreenUrl != null && player.currentPlayingUrl == fullscreenUrl

    // Outside the channels list and the fullscreen player, the preview goes to background.
    if (!isOnChannelsRoute && currentRoute != "player/{url}") {
        player.pauseForBackground()
    } else {
        if (isOnChannelsRoute) {
            player.resumeFromBackground()
        }
        // For example, on "player/{url}" with a different URL the player is not paused, only set
        // inactive.
        player.setActive(isOnChannelsRoute || isOnPlayerRouteWithUrl)
    }
}

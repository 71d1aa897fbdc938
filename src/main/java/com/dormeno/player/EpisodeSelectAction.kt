/*
 * Binds one episode to the selection callback, so invoking it reports that episode.
 */
package com.dormeno.player

private class EpisodeSelectAction(
    private val onEpisodeSelected: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        onEpisodeSelected(episode)
    }
}

package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.cast.DeviceType
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodPlayerScreen
import com.dormeno.player.findNextEpisode
import kotlinx.coroutines.CoroutineScope

/**
 * VOD player route body for the `NavHost`.
 */
class VodPlayerRouteContent(
    private val deviceType: DeviceType,
    private val navController: NavHostController,
    private val playerZoomPreferenceStore: PlayerZoomPreferenceStore,
    private val progressRepository: PlaybackProgressRepository,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val coroutineScope: CoroutineScope,
    private val playerZoomMode: PlayerZoomMode,
    private val isInPictureInPictureMode: Boolean,
    private val onPipMediaStateChanged: (PipMediaState) -> Unit,
    private val registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    private val currentVodPlaybackTitle: MutableState<Pair<String, String?>?>,
    private val effectiveSeriesShows: MutableState<List<SeriesShow>>,
    private val zoomMode: MutableState<PlayerZoomMode>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // A missing argument becomes an empty string, not null. Navigation has already undone the
            // Uri.encode applied when the route was built.
            val mediaId = backStackEntry.arguments?.getString("mediaId").orEmpty()
            val url = backStackEntry.arguments?.getString("url").orEmpty()
            // A stored title is shown only if it was recorded for this mediaId. A title left over
            // from another item yields null.
            val playingTitle = currentVodPlaybackTitle.value?.takeIf { it.first == mediaId }?.second
            // The callbacks below read effectiveSeriesShows.value when invoked, so the
            // series list is not one of their remember keys.
            val currentSeries = effectiveSeriesShows.value
            // This is recomputed on every recomposition from the current series list, so the
            // next-episode affordance follows list updates.
            val hasNextEpisode = findNextEpisode(currentSeries, mediaId) != null
            // Phone-only exit: pops the current back stack entry.
            val onExitPlayer: (() -> Unit)? =
                if (deviceType == DeviceType.PHONE) {
                    // Keyed on navController only, so the same lambda is reused across
                    // recompositions. The trailing Unit discards popBackStack's Boolean to fit ()
                    // -> Unit.
                    remember(navController) {
                        {
                            navController.popBackStack()
                            Unit
                        }
                    }
                } else {
                    null
                }
            // Phone-only zoom-mode cycler; other device types get no listener.
            val onZoomModeClick: (() -> Unit)? =
                if (deviceType == DeviceType.PHONE) {
                    // zoomMode is read through .value when clicked, not captured, so each click
                    // starts from the latest mode even though it is not a key.
                    remember(playerZoomPreferenceStore) {
                        {
                            val nextMode = zoomMode.value.next()
                            zoomMode.setZoomMode(playerZoomPreferenceStore, nextMode)
                        }
                    }
                } else {
                    null
                }
            // Keyed on mediaId so each player entry gets a lambda bound to its own episode. If
            // there is no next episode the click does nothing. The order is: persist the URL,
            // record progress metadata, then navigate.
            val onVodNextEpisode =
                remember(mediaId, lastWatchedUrlStore, coroutineScope, progressRepository, navController) {
                    {
                        val series = effectiveSeriesShows.value
                        findNextEpisode(series, mediaId)?.let { next ->
                            lastWatchedUrlStore.writeUrl("series", next.url)
                            recordSeriesEpisodeProgressMeta(
                                scope = coroutineScope,
                                currentVodPlaybackTitle = currentVodPlaybackTitle,
                                progressRepository = progressRepository,
                                effectiveSeriesShows = effectiveSeriesShows.value,
                                meta = next,
                            )
                            // Both segments are encoded because a stream URL contains slashes and
                            // other reserved characters that would otherwise split or break the
                            // route.
                            navController.navigate("vod-player/${android.net.Uri.encode(next.mediaId)}/${android.net.Uri.encode(next.url)}") {
                                // popUpTo the route pattern with inclusive removes the current
                                // player entry. Chaining episodes therefore leaves one player
                                // entry on the back stack, and Back leaves the series.
                                popUpTo("vod-player/{mediaId}/{url}") { inclusive = true }
                            }
                        }
                    }
                }
            // This is the callback passed as onPlayNextEpisode. It does the same steps as
            // onVodNextEpisode, keyed the same way.
            val onPlayNextEpisode =
                remember(mediaId, lastWatchedUrlStore, coroutineScope, progressRepository, navController) {
                    {
                        val series = effectiveSeriesShows.value
                        findNextEpisode(series, mediaId)?.let { next ->
                            lastWatchedUrlStore.writeUrl("series", next.url)
                            recordSeriesEpisodeProgressMeta(
                                scope = coroutineScope,
                                currentVodPlaybackTitle = currentVodPlaybackTitle,
                                progressRepository = progressRepository,
                                effectiveSeriesShows = effectiveSeriesShows.value,
                                meta = next,
                            )
                            // Replace the current player entry with the next episode.
                            navController.navigate("vod-player/${android.net.Uri.encode(next.mediaId)}/${android.net.Uri.encode(next.url)}") {
                                popUpTo("vod-player/{mediaId}/{url}") { inclusive = true }
                            }
                        }
                    }
                }
            VodPlayerScreen(
                vodUrl = url,
                mediaId = mediaId,
                progressRepository = progressRepository,
                trackedTitle = playingTitle,
                onNextEpisode = onVodNextEpisode,
                zoomMode = zoomMode.value,
                hasNextEpisode = hasNextEpisode,
                onPlayNextEpisode = onPlayNextEpisode,
                onExit = onExitPlayer,
                onZoomModeClick = onZoomModeClick,
                isInPictureInPictureMode = isInPictureInPictureMode,
                onPipMediaStateChanged = onPipMediaStateChanged,
                registerPipMediaHandlers = registerPipMediaHandlers,
            )
        }
    }

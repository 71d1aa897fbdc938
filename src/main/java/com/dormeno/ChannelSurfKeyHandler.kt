/*
 * Turns remote-control key presses into actions on the channel-surf carousel and acts only on
 * KeyDown. As a (KeyEvent) -> Boolean it can be handed straight to a key listener, where true
 * means the event is consumed and false lets it go on to other handlers. Left and right always
 * move the highlight and are always consumed, whether or not the carousel is shown. Center, Enter
 * and Back act only while the carousel is visible. The work is passed to moveHighlight,
 * confirmHighlight and cancelHighlight, which get the mutable state holders for the highlight URL,
 * the visibility and the hide job.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavHostController
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.PlaybackProgressRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Trata teclas específicas do carrossel do ChannelSurf (só no KeyDown):
 *   - DPAD_LEFT / DPAD_RIGHT → move o destaque no carrossel;
 *   - DPAD_CENTER / ENTER    → confirma o canal destacado, se o carrossel estiver visível;
 *   - BACK                   → cancela o carrossel sem confirmar, se estiver visível.
 * Retorna `false` para qualquer outra tecla, deixando o fluxo normal seguir.
 */
internal class ChannelSurfKeyHandler(
    private val channelSurfHighlightUrl: MutableState<String?>,
    private val currentChannel: MutableState<Channel?>,
    private val channelSurfCategoryChannels: MutableState<List<Channel>>,
    private val channelSurfCarouselVisible: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val channelSurfHideJob: MutableState<Job?>,
    private val highlightedChannel: Channel?,
    private val previewPlayer: ExoChannelPreviewPlayer,
    private val navController: NavHostController,
    private val standaloneRoutePlayer: MutableState<ExoPlayer?>,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val selectedChannelUrl: MutableState<String?>,
    private val progressRepository: PlaybackProgressRepository,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key releases and other event types return false. Without this check, one press would
        // fire on both down and up and move the highlight twice.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionLeft -> {
                // The offset is the step through the category list: -1 moves to the previous
                // channel and +1 to the next. This step runs even while the carousel is hidden.
                moveHighlight(
                    highlightUrl = channelSurfHighlightUrl,
                    confirmedChannel = currentChannel,
                    categoryChannels = channelSurfCategoryChannels,
                    carouselVisible = channelSurfCarouselVisible,
                    scope = coroutineScope,
                    hideJob = channelSurfHideJob,
                    offset = -1,
                )
                // Arrow keys are consumed in every case, so no other handler receives them while
                // this one is installed.
                true
            }
            Key.DirectionRight -> {
                moveHighlight(
                    highlightUrl = channelSurfHighlightUrl,
                    confirmedChannel = currentChannel,
                    categoryChannels = channelSurfCategoryChannels,
                    carouselVisible = channelSurfCarouselVisible,
                    scope = coroutineScope,
                    hideJob = channelSurfHideJob,
                    offset = 1,
                )
                true
            }
            Key.DirectionCenter,
            Key.Enter,
            -> {
                // If the carousel is hidden, Enter is not consumed and passes on to other
                // handlers.
                if (!channelSurfCarouselVisible.value) {
                    false
                } else {
                    // highlightedChannel is a plain value fixed when the handler was built, not a
                    // state read. Enter therefore confirms the channel that was highlighted when
                    // this handler instance was created.
                    confirmHighlight(
                        channel = highlightedChannel,
                        previewPlayer = previewPlayer,
                        navController = navController,
                        hideJob = channelSurfHideJob,
                        carouselVisible = channelSurfCarouselVisible,
                        highlightUrl = channelSurfHighlightUrl,
                        confirmedChannel = currentChannel,
                        internalPlayerForUrl = standaloneRoutePlayer,
                        lastWatchedUrlStore = lastWatchedUrlStore,
                        lastMainDestinationStore = lastMainDestinationStore,
                        scope = coroutineScope,
                        selectedChannelUrl = selectedChannelUrl,
                        progressRepository = progressRepository,
                    )
                    true
                }
            }
            Key.Back -> {
                // Back is consumed only to close a visible carousel. Otherwise it passes on to
                // other handlers.
                if (!channelSurfCarouselVisible.value) {
                    false
                } else {
                    // Cancelling gets no channel, navigation controller or stores, so this call
                    // can only clear the carousel state and cannot save a selection.
                    cancelHighlight(
                        hideJob = channelSurfHideJob,
                        carouselVisible = channelSurfCarouselVisible,
                        highlightUrl = channelSurfHighlightUrl,
                    )
                    true
                }
            }
            else -> false
        }
    }
}

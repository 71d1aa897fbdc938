/*
 * Composes one channel row of a lazy list from the item scope and index. It looks up the channel's
 * current programme and its favourite, selected and preview status, then passes these to
 * ChannelRow with remembered callbacks and a key handler. Focus requesters are created on demand
 * and stored by index in the shared mutable map, so each position keeps one requester across
 * recompositions. The shared MutableState holders are passed through to the helper objects rather
 * than read here, except the preview channel.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.dormeno.epg.Programme
import com.dormeno.epg.currentProgrammeFor
import com.dormeno.parser.Channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ItemsIndexedContent(
    private val items: List<Channel>,
    private val focusRequesters: MutableMap<Int, FocusRequester>,
    private val programmesByChannelUrl: Map<String, List<Programme>>,
    private val favoriteUrls: Set<String>,
    private val selectedChannelUrl: String?,
    private val visibleChannels: List<Channel>,
    private val channelListState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val isContentLocked: (Channel) -> Boolean,
    private val onCategorySelectedGate: (String, () -> Unit) -> Unit,
    private val onChannelSelected: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
    private val previewChannel: MutableState<Channel?>,
    private val previewFocusRequester: FocusRequester,
    private val focusCategoryRequestId: MutableState<Int>,
    private val pendingFocusJob: MutableState<Job?>,
    private val realFocusedUrl: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // getOrPut keeps one requester per position; because entries are keyed by index rather
        // than channel, after the list changes an index refers to whichever channel now sits
        // there.
        val requester = focusRequesters.getOrPut(index) { FocusRequester() }
        // orEmpty turns a channel with no schedule into an empty list before the lookup; the clock
        // is read only when the row recomposes, so the shown programme changes only then.
        val prog = programmesByChannelUrl[ch.url].orEmpty()
            .currentProgrammeFor(ch.url, System.currentTimeMillis())
        val isFav = ch.url in favoriteUrls
        val isSel = ch.url == selectedChannelUrl
        // The selected channel always counts as a preview row; otherwise the row matches the
        // preview holder by url, and reading the state here makes the row recompose when the
        // preview changes.
        val isPrev = isSel || ch.url == readPreviewChannel(previewChannel)?.url
        // Only these values are keys, so a different previewFocusRequester, focusCategoryRequestId
        // or pendingFocusJob holder passed later is ignored until one of the keys changes.
        val keyHandler = remember(visibleChannels, index, focusRequesters, channelListState, coroutineScope) {
            ChannelListKeyHandler(
                previewFocusRequester = previewFocusRequester,
                index = index,
                visibleChannels = visibleChannels,
                focusRequesters = focusRequesters,
                channelListState = channelListState,
                coroutineScope = coroutineScope,
                focusCategoryRequestIdState = focusCategoryRequestId,
                pendingFocusJobState = pendingFocusJob
            )
        }
        val focusedModifier = Modifier
            .focusRequester(requester)
            .onPreviewKeyEvent(keyHandler)
        // Rebuilt only when the channel changes; a new realFocusedUrl holder is not picked up on
        // its own.
        val onRealFocus = remember(ch) { UpdateRealFocusedUrl(ch, realFocusedUrl) }
        // previewChannel is not a key, so the holder captured first stays in use here and in
        // onPreviewRequested.
        val onSelect = remember(isContentLocked, ch, onCategorySelectedGate, onChannelSelected) {
            SelectChannelAction(
                isContentLocked = isContentLocked,
                channel = ch,
                onCategorySelectedGate = onCategorySelectedGate,
                onChannelSelected = onChannelSelected,
                previewChannelState = previewChannel
            )
        }
        val onToggleFav = remember(onToggleFavorite, ch) { ToggleFavoriteAction(onToggleFavorite, ch) }
        val onPreviewRequested = remember(isContentLocked, ch, onCategorySelectedGate) {
            PreviewChannelAction(isContentLocked, ch, onCategorySelectedGate, previewChannel)
        }
        ChannelRow(
            channel = ch, currentProgram = prog, isFavorite = isFav,
            onFocused = onRealFocus, onSelect = onSelect, onToggleFavorite = onToggleFav,
            showCategoryHint = true, isPreviewChannel = isPrev, onPreviewRequested = onPreviewRequested,
            modifier = focusedModifier
        )
    }
}

/**
 * Called during composition, so this read subscribes the row to changes of the preview channel.
 */
private fun readPreviewChannel(previewChannel: MutableState<Channel?>): Channel? = previewChannel.value

/*
 * Builds the channel-list destination by reading the shared navigation state and handing snapshot
 * values, plus a set of remembered callbacks, to ChannelListScreen. Values read with `.value` at
 * the top decide what this composition renders, while the callbacks capture the state holders
 * themselves, so they read and write current values only when invoked. Choosing a channel passes
 * the adult-category gate, records the access, then either casts or navigates to the player route.
 * The category loader, prefetcher and search objects all receive the same mutex, job map and
 * snapshot lists, so they work on one shared set of category state.
 */
package com.dormeno

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.dormeno.cast.DeviceType
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ChannelListScreen
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.categoryOrDefault
import com.dormeno.player.isAdultCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

/**
 * Conteúdo do destino da lista de canais do [PlayerAppNavHost].
 *
 * Os callbacks repassados a [ChannelListScreen] são memorizados com `remember(...)`.
 */
@Composable
internal fun ChannelListDestination(
    deviceType: DeviceType,
    liveChannels: List<Channel>,
    bootstrapCategories: MutableState<List<String>>,
    categoryChannels: MutableState<List<Channel>>,
    orderedAllChannels: State<List<Channel>>,
    channelsVoiceSearchQuery: MutableState<String>,
    voiceSearchBlocking: MutableState<Boolean>,
    lastBrowsedChannelCategory: MutableState<String?>,
    allChannelsLoading: Boolean,
    unlockedAdultContent: MutableState<Boolean>,
    pendingAdultContentAction: MutableState<(() -> Unit)?>,
    channelCategoryLoadMutex: Mutex,
    channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    coroutineScope: CoroutineScope,
    favoriteMediaIds: MutableState<Set<String>>,
    favoritesDao: FavoritesDao,
    channelSurfSourceCategory: MutableState<String?>,
    lastChannelCategoryStore: LastChannelCategoryStore,
    lastWatchedUrlStore: LastWatchedUrlStore,
    lastMainDestinationStore: LastMainDestinationStore,
    selectedChannelUrl: MutableState<String?>,
    progressRepository: PlaybackProgressRepository,
    castController: GoogleCastController?,
    navController: NavHostController,
    previewFailed: MutableState<Boolean>,
    previewPlayer: ExoChannelPreviewPlayer?,
    previewSurface: @Composable (Modifier) -> Unit,
    activationFlowController: ActivationFlowController,
    programmesByChannelUrl: MutableState<Map<String, List<Programme>>>,
    favoriteEntities: MutableState<List<FavoriteEntity>>,
    lastWatchedChannelUrlResolved: MutableState<Boolean>,
    unresolvedChannel: MutableState<Channel?>,
    railVoiceFocusRequester: FocusRequester,
    loadedCategories: SnapshotStateList<String>,
    unavailableCategories: SnapshotStateList<String>,
) {
    // Reading each `.value` here, during composition, subscribes this destination to that state,
    // so a change to any of them recomposes it with fresh arguments for ChannelListScreen.
    val voiceSearchQuery = channelsVoiceSearchQuery.value
    // Com categorias de bootstrap, a lista exibida vem dos canais da categoria carregada.
    val effectiveLiveChannels = if (bootstrapCategories.value.isNotEmpty()) categoryChannels.value else liveChannels
    val allNonAdultChannels = orderedAllChannels.value
    // `null` quando `liveChannels` está vazio.
    val catalogChannels = liveChannels.takeUnless { it.isEmpty() }
    val currentMediaIds = favoriteMediaIds.value
    val showPreviewFailed = previewFailed.value
    val activeChannelUrl = selectedChannelUrl.value
    val surfSourceCategory = channelSurfSourceCategory.value
    val resolveWatchedUrl = lastWatchedChannelUrlResolved.value
    val unresolvedEntity = unresolvedChannel.value
    val currentProgrammes = programmesByChannelUrl.value
    // Any DeviceType other than PHONE gets the wider 368.dp rail.
    val railWidth = if (deviceType == DeviceType.PHONE) 220.dp else 368.dp

    // Only the blocking flag is reset; channelsVoiceSearchQuery keeps its text. With no keys, the
    // same lambda is reused across recompositions.
    val clearVoiceBlocker = remember { { voiceSearchBlocking.value = false } }

    // The keys list only the injected collaborators; the MutableState holders are captured
    // directly, so the lambda is rebuilt only when a store, controller or scope instance changes,
    // yet still sees the latest state values.
    val onSelectChannel = remember(
        lastWatchedUrlStore,
        lastMainDestinationStore,
        progressRepository,
        castController,
        navController,
        lastChannelCategoryStore,
        coroutineScope,
    ) {
        { channel: Channel ->
            openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, channel.categoryOrDefault()) {
                // The category being browsed at the moment of selection is copied into
                // channelSurfSourceCategory before any navigation happens.
                channelSurfSourceCategory.value = lastBrowsedChannelCategory.value
                lastChannelCategoryStore.writeSourceCategory(
                    lastBrowsedChannelCategory.value?.takeIf { it == "Todos" },
                )
                // onPreviewChannel makes the same call with the same arguments, so selecting and
                // previewing update the last-accessed channel the same way.
                recordChannelAccess(
                    lastWatchedUrlStore,
                    lastMainDestinationStore,
                    coroutineScope,
                    selectedChannelUrl,
                    progressRepository,
                    channel,
                )
                // With an active cast session the channel is loaded on the receiver as live media,
                // and this destination stays on screen; otherwise the app navigates to its own
                // player.
                if (castController != null && castController.hasActiveSession()) {
                    castController.loadMedia(channel.url, channel.name, isLive = true)
                } else {
                    navController.navigate("player/${Uri.encode(channel.url)}")
                }
            }
        }
    }

    // Channels are stored as favorites with the media type "channel", keyed by URL, with
    // categoryOrDefault filling in a missing category.
    val onToggleFavorite = remember(favoritesDao, coroutineScope) {
        { channel: Channel ->
            toggleFavorite(
                coroutineScope,
                favoritesDao,
                favoriteMediaIds,
                favoriteEntities,
                channel.url,
                channel.name,
                "channel", channel.categoryOrDefault(), channel.logoUrl,
            )
        }
    }

    // Unlike onSelectChannel, this path calls no gate and does not cast or navigate. It records
    // the access, sets the surf source and requests the channel's programmes.
    val onPreviewChannel = remember(
        lastWatchedUrlStore,
        lastMainDestinationStore,
        progressRepository,
        lastChannelCategoryStore,
        activationFlowController,
        coroutineScope,
    ) {
        { channel: Channel ->
            // Registra o canal pré-visualizado como último acessado.
            recordChannelAccess(
                lastWatchedUrlStore,
                lastMainDestinationStore,
                coroutineScope,
                selectedChannelUrl,
                progressRepository,
                channel,
            )
            channelSurfSourceCategory.value = lastBrowsedChannelCategory.value
            // A categoria de origem só é gravada quando é a aba Todos; nas demais, limpa.
            lastChannelCategoryStore.writeSourceCategory(
                lastBrowsedChannelCategory.value?.takeIf { it == "Todos" },
            )
            // Programmes are requested when a channel is previewed, so the guide data for the
            // focused channel lands in programmesByChannelUrl.
            ensureProgrammesLoaded(
                activationFlowController,
                coroutineScope,
                programmesByChannelUrl,
                channel,
            )
        }
    }

    // Lets the screen request programmes for a channel without recording access or changing the
    // source category.
    val onLoadProgrammes = remember(activationFlowController, coroutineScope) {
        { channel: Channel ->
            ensureProgrammesLoaded(
                activationFlowController,
                coroutineScope,
                programmesByChannelUrl,
                channel,
            )
        }
    }

    // unlockedAdultContent is read on each call, so once content is unlocked the same lambda
    // reports adult channels as not gated.
    val isChannelGated = remember {
        { channel: Channel -> isAdultCategory(channel.categoryOrDefault()) && !unlockedAdultContent.value }
    }

    // Routes any category-scoped action through openGatedByCategory, the same call onSelectChannel
    // uses, with the shared unlock flag and pending-action holder.
    val openUngated = remember {
        { category: String, action: () -> Unit ->
            openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, category, action)
        }
    }

    val focusVoiceSearch = remember {
        {
            // O FocusRequester pode ainda não estar anexado.
            try {
                // requestFocus throws IllegalStateException when the requester is not yet attached
                // to a focusable node; the exception is swallowed, so the call then does nothing.
                railVoiceFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
            }
            // The explicit Unit fixes the lambda's result type to Unit, whatever the try
            // expression evaluates to.
            Unit
        }
    }

    // Carga sob demanda dos canais de cada categoria.
    val loadCategory = remember(
        channelCategoryLoadMutex,
        channelCategoryLoadJobs,
        coroutineScope,
        activationFlowController,
    ) {
        // The loader is handed categoryChannels and bootstrapCategories as well, the same state
        // that decides effectiveLiveChannels above.
        ChannelCategoryLoader(
            loadedCategories = loadedCategories,
            channelCategoryLoadMutex = channelCategoryLoadMutex,
            channelCategoryLoadJobs = channelCategoryLoadJobs,
            coroutineScope = coroutineScope,
            activationFlowController = activationFlowController,
            unavailableCategories = unavailableCategories,
            categoryChannels = categoryChannels,
            bootstrapCategories = bootstrapCategories,
        )
    }

    // loadedCategories and unavailableCategories are passed in but are not remember keys; the
    // prefetcher keeps the list instances from the composition that created it.
    val prefetchChannelCategories = remember(
        activationFlowController,
        channelCategoryLoadMutex,
        channelCategoryLoadJobs,
        coroutineScope,
    ) {
        CategoryPrefetcher(
            activationFlowController = activationFlowController,
            bootstrapCategories = bootstrapCategories,
            loadedCategories = loadedCategories,
            mutex = channelCategoryLoadMutex,
            jobs = channelCategoryLoadJobs,
            scope = coroutineScope,
            unavailableCategories = unavailableCategories,
            categoryChannels = categoryChannels,
        )
    }

    // Busca de canais: no modo m3u consulta o cache; no Xtream carrega as categorias e filtra.
    val searchChannels = remember(
        channelCategoryLoadMutex,
        channelCategoryLoadJobs,
        coroutineScope,
        activationFlowController,
    ) {
        // The search receives the same mutex, job map and category lists as the loader and the
        // prefetcher.
        CategoryChannelSearch(
            activationFlowController = activationFlowController,
            bootstrapCategories = bootstrapCategories,
            loadedCategories = loadedCategories,
            channelCategoryLoadMutex = channelCategoryLoadMutex,
            channelCategoryLoadJobs = channelCategoryLoadJobs,
            coroutineScope = coroutineScope,
            unavailableCategories = unavailableCategories,
            categoryChannels = categoryChannels,
        )
    }

    // Each category the screen reports as shown becomes lastBrowsedChannelCategory, which
    // onSelectChannel and onPreviewChannel later copy into the surf source and the category store.
    val recordBrowsedCategory = remember { { category: String -> lastBrowsedChannelCategory.value = category } }

    // fullPlaylistChannels receives catalogChannels, which is null rather than an empty list when
    // liveChannels is empty.
    ChannelListScreen(
        channels = effectiveLiveChannels,
        voiceSearchQuery = voiceSearchQuery,
        onClearVoiceSearch = clearVoiceBlocker,
        allNonAdultChannels = allNonAdultChannels,
        hasLoadedChannels = allChannelsLoading,
        onSelectChannel = onSelectChannel,
        programmesByChannelUrl = currentProgrammes,
        favoriteMediaIds = currentMediaIds,
        onToggleFavorite = onToggleFavorite,
        selectedChannelUrl = activeChannelUrl,
        channelSurfSourceCategory = surfSourceCategory,
        lastWatchedChannelUrlResolved = resolveWatchedUrl,
        lastWatchedChannel = unresolvedEntity,
        previewPlayer = previewPlayer,
        previewSurface = previewSurface,
        showPreviewFailed = showPreviewFailed,
        onPreviewChannel = onPreviewChannel,
        onLoadProgrammes = onLoadProgrammes,
        isChannelGated = isChannelGated,
        onGatedAction = openUngated,
        onFocusVoiceSearch = focusVoiceSearch,
        bootstrapCategories = bootstrapCategories.value,
        onSelectCategory = loadCategory,
        fullPlaylistChannels = catalogChannels,
        onPrefetchCategory = prefetchChannelCategories,
        railWidth = railWidth,
        onCategoryShown = recordBrowsedCategory,
        onSearchChannels = searchChannels,
    )
}

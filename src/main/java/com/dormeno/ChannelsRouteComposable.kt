/*
 * Routes the channel screen by holding its inputs in one object and, when invoked as a composable,
 * showing either a full-screen spinner or the channel list. The constructor captures plain values
 * along with the caller's state holders, lists, mutex and job map. invoke hands the
 * catalogue-loading flag to ChannelsRouteContent, which picks the branch. The list branch forwards
 * every held value unchanged to ChannelListDestination, so no state is copied or reset on the way
 * through.
 */
package com.dormeno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavBackStackEntry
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
import com.dormeno.player.ExoChannelPreviewPlayer
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PlaybackProgressRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex

/**
 * The Boolean, List and DeviceType parameters are read once at construction and cannot change
 * afterwards, so the caller must build a new instance to show new values. The MutableState
 * holders, snapshot lists, mutex and map are shared by reference, so writes through them are seen
 * by the caller and by any other holder of the same objects.
 */
internal class ChannelsRouteComposable(
    private val channelsCatalogLoading: Boolean,
    private val liveChannels: List<Channel>,
    private val deviceType: DeviceType,
    private val allChannelsLoading: Boolean,
    private val lastChannelCategoryStore: LastChannelCategoryStore,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val coroutineScope: CoroutineScope,
    private val progressRepository: PlaybackProgressRepository,
    private val castController: GoogleCastController,
    private val navController: NavHostController,
    private val favoritesDao: FavoritesDao,
    private val previewPlayer: ExoChannelPreviewPlayer?,
    private val previewSurface: @Composable (Modifier) -> Unit,
    private val activationFlowController: ActivationFlowController,
    private val channelCategoryLoadMutex: Mutex,
    private val channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val channelsVoiceSearchQuery: MutableState<String>,
    private val bootstrapCategories: MutableState<List<String>>,
    private val categoryChannels: MutableState<List<Channel>>,
    private val orderedAllChannels: State<List<Channel>>,
    private val favoriteMediaIds: MutableState<Set<String>>,
    private val previewFailed: MutableState<Boolean>,
    private val selectedChannelUrl: MutableState<String?>,
    private val channelSurfSourceCategory: MutableState<String?>,
    private val lastWatchedChannelUrlResolved: MutableState<Boolean>,
    private val unresolvedChannel: MutableState<Channel?>,
    private val programmesByChannelUrl: MutableState<Map<String, List<Programme>>>,
    private val voiceSearchBlocking: MutableState<Boolean>,
    private val lastBrowsedChannelCategory: MutableState<String?>,
    private val unlockedAdultContent: MutableState<Boolean>,
    private val pendingAdultContentAction: MutableState<(() -> Unit)?>,
    private val favoriteEntities: MutableState<List<FavoriteEntity>>,
    private val railVoiceFocusRequester: FocusRequester,
    private val loadedCategories: SnapshotStateList<String>,
    private val unavailableCategories: SnapshotStateList<String>
) {
    // Being an operator invoke, an instance is called like a composable function, for example
    // route(animatedContentScope, backStackEntry), from a navigation graph entry.
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The flag passed here is the constructor value, so an instance built with
        // channelsCatalogLoading true shows the spinner for as long as that instance is used. The
        // list appears only after the caller supplies an instance built with false.
        ChannelsRouteContent(channelsCatalogLoading) {
            // ChannelListDestination is called again each time this lambda composes. The
            // state holders, mutex and job map are passed as the same references. Whatever the
            // body writes therefore lands in the caller's holders and outlives each rebuild.
            ChannelListDestination(
                liveChannels = liveChannels,
                deviceType = deviceType,
                allChannelsLoading = allChannelsLoading,
                lastChannelCategoryStore = lastChannelCategoryStore,
                lastWatchedUrlStore = lastWatchedUrlStore,
                lastMainDestinationStore = lastMainDestinationStore,
                coroutineScope = coroutineScope,
                progressRepository = progressRepository,
                castController = castController,
                navController = navController,
                favoritesDao = favoritesDao,
                previewPlayer = previewPlayer,
                previewSurface = previewSurface,
                activationFlowController = activationFlowController,
                channelCategoryLoadMutex = channelCategoryLoadMutex,
                channelCategoryLoadJobs = channelCategoryLoadJobs,
                channelsVoiceSearchQuery = channelsVoiceSearchQuery,
                bootstrapCategories = bootstrapCategories,
                categoryChannels = categoryChannels,
                orderedAllChannels = orderedAllChannels,
                favoriteMediaIds = favoriteMediaIds,
                previewFailed = previewFailed,
                selectedChannelUrl = selectedChannelUrl,
                channelSurfSourceCategory = channelSurfSourceCategory,
                lastWatchedChannelUrlResolved = lastWatchedChannelUrlResolved,
                unresolvedChannel = unresolvedChannel,
                programmesByChannelUrl = programmesByChannelUrl,
                voiceSearchBlocking = voiceSearchBlocking,
                lastBrowsedChannelCategory = lastBrowsedChannelCategory,
                unlockedAdultContent = unlockedAdultContent,
                pendingAdultContentAction = pendingAdultContentAction,
                favoriteEntities = favoriteEntities,
                railVoiceFocusRequester = railVoiceFocusRequester,
                loadedCategories = loadedCategories,
                unavailableCategories = unavailableCategories
            )
        }
    }
}

/** A spinner fills the route while the channel catalogue loads; then [content] shows. */
@Composable
private fun ChannelsRouteContent(loading: Boolean, content: @Composable () -> Unit) {
    // While loading is true, content is never called, so nothing inside it composes and any
    // remember state it holds is not kept. When the flag flips to false, content composes from
    // scratch, and only the state held outside it carries over.
    if (loading) {
        // fillMaxSize with Center alignment puts the indicator in the middle of the whole route
        // area; the test tag lets UI tests find this loading state by name.
        Box(modifier = Modifier.fillMaxSize().testTag("channels_catalog_loading"), contentAlignment = Alignment.Center) {
            // No progress value is given, so the indicator spins indefinitely.
            CircularProgressIndicator()
        }
    } else {
        // content is called directly, with no wrapping layout, so it receives the same constraints
        // this function was given.
        content()
    }
}

/*
 * Bundles the navigation controller, data stores, APIs, two coroutine scopes, two category-loading
 * locks with their job maps and many Compose state holders, all captured at construction. When
 * invoked inside a composition, it lays out a full-size BoxWithConstraints and hands each of them
 * unchanged to PlayerAppNavHostContent, which runs with the box's scope as receiver. Nothing is
 * read or changed here. The MutableState and SnapshotStateList holders are passed as references,
 * so whatever the callee writes to them is visible to the code that created them. Plain fields
 * such as currentRoute, showNavigation or pendingRoutes are vals fixed for an instance, so passing
 * new values needs a new instance.
 */
package com.dormeno

import android.app.Activity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.cast.DeviceType
import com.dormeno.data.AnnouncementApi
import com.dormeno.data.AnnouncementResponse
import com.dormeno.data.AppVersionApi
import com.dormeno.data.AppVersionResponse
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore
import com.dormeno.data.UpdateSnoozeStore
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ContinueTab
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlaylistLockReason
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Conteúdo de [PlayerAppNavHost]: um `BoxWithConstraints` que ocupa todo o ecrã.
 */
internal class PlayerAppNavHostBox(
    private val currentRoute: String?,
    private val channelsCatalogLoading: Boolean,
    private val navController: NavHostController,
    private val activationFlowController: ActivationFlowController,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val lastChannelCategoryStore: LastChannelCategoryStore,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val coroutineScope: CoroutineScope,
    private val progressRepository: PlaybackProgressRepository,
    private val castController: GoogleCastController,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val liveChannels: List<Channel>,
    private val orderedAllChannels: State<List<Channel>>,
    private val deviceType: DeviceType,
    private val allChannelsLoading: Boolean,
    private val favoritesDao: FavoritesDao,
    private val channelCategoryLoadMutex: Mutex,
    private val channelCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val effectiveMovieItems: List<VodItem>,
    private val vodCatalogComplete: Boolean,
    private val loadedVodCategories: MutableSet<String>,
    private val vodCategoryLoadMutex: Mutex,
    private val vodCategoryLoadJobs: MutableMap<String, Deferred<Unit>>,
    private val openTrailer: (String) -> Unit,
    private val currentBackStackEntry: State<NavBackStackEntry?>,
    private val playerZoomMode: PlayerZoomMode,
    private val isInPictureInPictureMode: Boolean,
    private val onPipMediaStateChanged: (PipMediaState) -> Unit,
    private val registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    private val playerZoomPreferenceStore: PlayerZoomPreferenceStore,
    private val appVersionApi: AppVersionApi,
    private val channels: MutableState<List<Channel>>,
    private val fullChannelsLoaded: MutableState<Boolean>,
    private val continueInitialTab: MutableState<ContinueTab>,
    private val isTransitioningFromActivation: MutableState<Boolean>,
    private val expiresAt: MutableState<String?>,
    private val playlistExpiresAt: MutableState<String?>,
    private val playlistLockReason: MutableState<PlaylistLockReason?>,
    private val macAddress: MutableState<String?>,
    private val directOpenSettled: MutableState<Boolean>,
    private val favoriteChannelsFromDb: MutableState<List<Channel>>,
    private val categoryChannels: MutableState<List<Channel>>,
    private val channelSurfSourceCategory: MutableState<String?>,
    private val selectedChannelUrl: MutableState<String?>,
    private val unlockedAdultContent: MutableState<Boolean>,
    private val pendingAdultContentAction: MutableState<(() -> Unit)?>,
    private val voiceSearchKeyboardRequestId: MutableState<Int>,
    private val voiceSearchBlocking: MutableState<Boolean>,
    private val channelsVoiceSearchQuery: MutableState<String>,
    private val selectedMovieMediaId: MutableState<String?>,
    private val moviesSearchQuery: MutableState<String>,
    private val selectedSeriesShowKey: MutableState<String?>,
    private val seriesSearchQuery: MutableState<String>,
    private val recentProgress: MutableState<List<PlaybackProgressEntity>>,
    private val vodCategoryItems: MutableState<List<VodItem>>,
    private val fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>,
    private val loadedCategories: SnapshotStateList<String>,
    private val bootstrapCategories: MutableState<List<String>>,
    private val unresolvedChannel: MutableState<Channel?>,
    private val inMovieRelatedChain: MutableState<Boolean>,
    private val xtreamSeriesShows: MutableState<List<SeriesShow>>,
    private val railVoiceFocusRequester: FocusRequester,
    private val favoriteMediaIds: MutableState<Set<String>>,
    private val lastWatchedChannelUrlResolved: MutableState<Boolean>,
    private val programmesByChannelUrl: MutableState<Map<String, List<Programme>>>,
    private val lastBrowsedChannelCategory: MutableState<String?>,
    private val favoriteEntities: MutableState<List<FavoriteEntity>>,
    private val unavailableCategories: SnapshotStateList<String>,
    private val effectiveSeriesShows: MutableState<List<SeriesShow>>,
    private val vodMovieCategories: MutableState<List<String>>,
    private val vodSeriesCategories: MutableState<List<String>>,
    private val vodGenericScanDone: MutableState<Boolean>,
    private val vodStatusByMediaId: MutableState<Map<String, PlaybackProgressEntity>>,
    private val selectedDailyVodItem: MutableState<VodItem?>,
    private val currentVodPlaybackTitle: MutableState<Pair<String, String?>?>,
    private val channelSurfHighlightUrl: MutableState<String?>,
    private val channelSurfCarouselVisible: MutableState<Boolean>,
    private val channelSurfHideJob: MutableState<Job?>,
    private val zoomMode: MutableState<PlayerZoomMode>,
    private val autoStartUpdateDownload: MutableState<Boolean>,
    private val showNavigation: Boolean,
    private val railHighlightRoute: String,
    private val onDestinationSelected: (String) -> Unit,
    private val pendingRoutes: Set<String>,
    private val isTopLevelMenuRoute: Boolean,
    private val showExitConfirmation: MutableState<Boolean>,
    private val updateAvailable: MutableState<AppVersionResponse?>,
    private val updateSnoozeStore: UpdateSnoozeStore,
    private val announcementQueue: MutableState<List<AnnouncementResponse>>,
    private val announcementCoroutineScope: CoroutineScope,
    private val announcementApi: AnnouncementApi,
    private val activity: Activity
) {
    // The operator form lets a caller write box() as if the instance were a composable function,
    // and because it is marked @Composable it can only be called from another composable. It keeps
    // no remembered state of its own, so each call rebuilds the same subtree from the fields. The
    // activity, the scopes, the mutexes and the job maps therefore reach the callee as the same
    // object references on every call made through one instance.
    @Composable
    operator fun invoke() {
        // BoxWithConstraints composes its content during measurement. PlayerAppNavHostContent
        // therefore runs only once the incoming constraints are known, and it is composed again
        // when they change, for instance when the window is resized. fillMaxSize makes the box
        // take the full width and height its parent allows, so the constraints handed on describe
        // that whole area and not the size of the content. For example, bounded constraints of
        // 1920 by 1080 pixels at a density of 2.0 give maxWidth 960.dp and maxHeight 540.dp.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Inside this lambda, this is the BoxWithConstraintsScope receiver, not the enclosing
            // class, so the callee gets the measured constraints (maxWidth, maxHeight) of the
            // full-size box. The arguments are named: many of them share a type, such as several
            // MutableState<Boolean>, MutableState<String?> and MutableState<String> holders, and
            // the two Mutex and job-map pairs, and a swap of two of the same type would still
            // compile but silently wire state to the wrong screen.
            this.PlayerAppNavHostContent(
                channelsCatalogLoading = channelsCatalogLoading,
                navController = navController,
                activationFlowController = activationFlowController,
                lastMainDestinationStore = lastMainDestinationStore,
                lastChannelCategoryStore = lastChannelCategoryStore,
                lastWatchedUrlStore = lastWatchedUrlStore,
                coroutineScope = coroutineScope,
                progressRepository = progressRepository,
                castController = castController,
                xtreamInfoApi = xtreamInfoApi,
                liveChannels = liveChannels,
                orderedAllChannels = orderedAllChannels,
                deviceType = deviceType,
                allChannelsLoading = allChannelsLoading,
                favoritesDao = favoritesDao,
                channelCategoryLoadMutex = channelCategoryLoadMutex,
                channelCategoryLoadJobs = channelCategoryLoadJobs,
                effectiveMovieItems = effectiveMovieItems,
                vodCatalogComplete = vodCatalogComplete,
                loadedVodCategories = loadedVodCategories,
                vodCategoryLoadMutex = vodCategoryLoadMutex,
                vodCategoryLoadJobs = vodCategoryLoadJobs,
                openTrailer = openTrailer,
                currentBackStackEntry = currentBackStackEntry,
                playerZoomMode = playerZoomMode,
                isInPictureInPictureMode = isInPictureInPictureMode,
                onPipMediaStateChanged = onPipMediaStateChanged,
                registerPipMediaHandlers = registerPipMediaHandlers,
                playerZoomPreferenceStore = playerZoomPreferenceStore,
                appVersionApi = appVersionApi,
                channels = channels,
                fullChannelsLoaded = fullChannelsLoaded,
                continueInitialTab = continueInitialTab,
                isTransitioningFromActivation = isTransitioningFromActivation,
                expiresAt = expiresAt,
                playlistExpiresAt = playlistExpiresAt,
                playlistLockReason = playlistLockReason,
                macAddress = macAddress,
                directOpenSettled = directOpenSettled,
                favoriteChannelsFromDb = favoriteChannelsFromDb,
                categoryChannels = categoryChannels,
                channelSurfSourceCategory = channelSurfSourceCategory,
                selectedChannelUrl = selectedChannelUrl,
                unlockedAdultContent = unlockedAdultContent,
                pendingAdultContentAction = pendingAdultContentAction,
                voiceSearchKeyboardRequestId = voiceSearchKeyboardRequestId,
                voiceSearchBlocking = voiceSearchBlocking,
                channelsVoiceSearchQuery = channelsVoiceSearchQuery,
                selectedMovieMediaId = selectedMovieMediaId,
                moviesSearchQuery = moviesSearchQuery,
                selectedSeriesShowKey = selectedSeriesShowKey,
                seriesSearchQuery = seriesSearchQuery,
                recentProgress = recentProgress,
                vodCategoryItems = vodCategoryItems,
                fetchedVodChannelsByUrl = fetchedVodChannelsByUrl,
                loadedCategories = loadedCategories,
                bootstrapCategories = bootstrapCategories,
                unresolvedChannel = unresolvedChannel,
                inMovieRelatedChain = inMovieRelatedChain,
                xtreamSeriesShows = xtreamSeriesShows,
                railVoiceFocusRequester = railVoiceFocusRequester,
                favoriteMediaIds = favoriteMediaIds,
                lastWatchedChannelUrlResolved = lastWatchedChannelUrlResolved,
                programmesByChannelUrl = programmesByChannelUrl,
                lastBrowsedChannelCategory = lastBrowsedChannelCategory,
                favoriteEntities = favoriteEntities,
                unavailableCategories = unavailableCategories,
                effectiveSeriesShows = effectiveSeriesShows,
                vodMovieCategories = vodMovieCategories,
                vodSeriesCategories = vodSeriesCategories,
                vodGenericScanDone = vodGenericScanDone,
                vodStatusByMediaId = vodStatusByMediaId,
                selectedDailyVodItem = selectedDailyVodItem,
                currentVodPlaybackTitle = currentVodPlaybackTitle,
                channelSurfHighlightUrl = channelSurfHighlightUrl,
                channelSurfCarouselVisible = channelSurfCarouselVisible,
                channelSurfHideJob = channelSurfHideJob,
                zoomMode = zoomMode,
                autoStartUpdateDownload = autoStartUpdateDownload,
                currentRoute = currentRoute,
                showNavigation = showNavigation,
                railHighlightRoute = railHighlightRoute,
                onDestinationSelected = onDestinationSelected,
                pendingRoutes = pendingRoutes,
                isTopLevelMenuRoute = isTopLevelMenuRoute,
                showExitConfirmation = showExitConfirmation,
                updateAvailable = updateAvailable,
                updateSnoozeStore = updateSnoozeStore,
                announcementQueue = announcementQueue,
                announcementCoroutineScope = announcementCoroutineScope,
                announcementApi = announcementApi,
                activity = activity,
            )
        }
    }
}

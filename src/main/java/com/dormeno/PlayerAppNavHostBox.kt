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
    private val orderedAllChannelsDelegate: State<List<Channel>>,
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
    private val currentBackStackEntryDelegate: State<NavBackStackEntry?>,
    private val playerZoomMode: PlayerZoomMode,
    private val isInPictureInPictureMode: Boolean,
    private val onPipMediaStateChanged: (PipMediaState) -> Unit,
    private val registerPipMediaHandlers: (PipMediaHandlers?) -> Unit,
    private val playerZoomPreferenceStore: PlayerZoomPreferenceStore,
    private val appVersionApi: AppVersionApi,
    private val channelsDelegate: MutableState<List<Channel>>,
    private val fullChannelsLoadedDelegate: MutableState<Boolean>,
    private val continueInitialTabDelegate: MutableState<ContinueTab>,
    private val isTransitioningFromActivationDelegate: MutableState<Boolean>,
    private val expiresAtDelegate: MutableState<String?>,
    private val playlistExpiresAtDelegate: MutableState<String?>,
    private val playlistLockReasonDelegate: MutableState<PlaylistLockReason?>,
    private val macAddressDelegate: MutableState<String?>,
    private val directOpenSettledDelegate: MutableState<Boolean>,
    private val favoriteChannelsFromDbDelegate: MutableState<List<Channel>>,
    private val categoryChannelsDelegate: MutableState<List<Channel>>,
    private val channelSurfSourceCategoryDelegate: MutableState<String?>,
    private val selectedChannelUrlDelegate: MutableState<String?>,
    private val unlockedAdultContentDelegate: MutableState<Boolean>,
    private val pendingAdultContentActionDelegate: MutableState<(() -> Unit)?>,
    private val voiceSearchKeyboardRequestIdDelegate: MutableState<Int>,
    private val voiceSearchBlockingDelegate: MutableState<Boolean>,
    private val channelsVoiceSearchQueryDelegate: MutableState<String>,
    private val selectedMovieMediaIdDelegate: MutableState<String?>,
    private val moviesSearchQueryDelegate: MutableState<String>,
    private val selectedSeriesShowKeyDelegate: MutableState<String?>,
    private val seriesSearchQueryDelegate: MutableState<String>,
    private val recentProgressDelegate: MutableState<List<PlaybackProgressEntity>>,
    private val vodCategoryItemsDelegate: MutableState<List<VodItem>>,
    private val fetchedVodChannelsByUrlDelegate: MutableState<Map<String, Channel>>,
    private val loadedCategories: SnapshotStateList<String>,
    private val bootstrapCategoriesDelegate: MutableState<List<String>>,
    private val unresolvedChannelDelegate: MutableState<Channel?>,
    private val inMovieRelatedChainDelegate: MutableState<Boolean>,
    private val xtreamSeriesShowsDelegate: MutableState<List<SeriesShow>>,
    private val railVoiceFocusRequester: FocusRequester,
    private val favoriteMediaIdsDelegate: MutableState<Set<String>>,
    private val lastWatchedChannelUrlResolvedDelegate: MutableState<Boolean>,
    private val programmesByChannelUrlDelegate: MutableState<Map<String, List<Programme>>>,
    private val lastBrowsedChannelCategoryDelegate: MutableState<String?>,
    private val favoriteEntitiesDelegate: MutableState<List<FavoriteEntity>>,
    private val unavailableCategories: SnapshotStateList<String>,
    private val effectiveSeriesShowsDelegate: MutableState<List<SeriesShow>>,
    private val vodMovieCategoriesDelegate: MutableState<List<String>>,
    private val vodSeriesCategoriesDelegate: MutableState<List<String>>,
    private val vodGenericScanDoneDelegate: MutableState<Boolean>,
    private val vodStatusByMediaIdDelegate: MutableState<Map<String, PlaybackProgressEntity>>,
    private val selectedDailyVodItemDelegate: MutableState<VodItem?>,
    private val currentVodPlaybackTitleDelegate: MutableState<Pair<String, String?>?>,
    private val channelSurfHighlightUrlDelegate: MutableState<String?>,
    private val channelSurfCarouselVisibleDelegate: MutableState<Boolean>,
    private val channelSurfHideJobDelegate: MutableState<Job?>,
    private val zoomModeDelegate: MutableState<PlayerZoomMode>,
    private val autoStartUpdateDownloadDelegate: MutableState<Boolean>,
    private val showNavigation: Boolean,
    private val railHighlightRoute: String,
    private val onDestinationSelected: (String) -> Unit,
    private val pendingRoutes: Set<String>,
    private val isTopLevelMenuRoute: Boolean,
    private val showExitConfirmationDelegate: MutableState<Boolean>,
    private val updateAvailableDelegate: MutableState<AppVersionResponse?>,
    private val updateSnoozeStore: UpdateSnoozeStore,
    private val announcementQueueDelegate: MutableState<List<AnnouncementResponse>>,
    private val announcementCoroutineScope: CoroutineScope,
    private val announcementApi: AnnouncementApi,
    private val activity: Activity
) {
    // Operator invoke lets an instance be called like a composable function. The plain values
    // (currentRoute, showNavigation, railHighlightRoute, the loading flags and the rest) are fixed
    // when the instance is built, so a new instance is needed for them to change. The
    // MutableState, State and SnapshotStateList holders are passed on as the holders themselves,
    // so reads and writes further down go through shared snapshot state, and changes to it trigger
    // recomposition without rebuilding this class.
    @Composable
    operator fun invoke() {
        // fillMaxSize makes the box take all the space its parent allows. The constraints exposed
        // to the content below are therefore the full available area, not the size of whatever is
        // drawn inside.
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
                orderedAllChannels = orderedAllChannelsDelegate,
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
                currentBackStackEntry = currentBackStackEntryDelegate,
                playerZoomMode = playerZoomMode,
                isInPictureInPictureMode = isInPictureInPictureMode,
                onPipMediaStateChanged = onPipMediaStateChanged,
                registerPipMediaHandlers = registerPipMediaHandlers,
                playerZoomPreferenceStore = playerZoomPreferenceStore,
                appVersionApi = appVersionApi,
                channels = channelsDelegate,
                fullChannelsLoaded = fullChannelsLoadedDelegate,
                continueInitialTab = continueInitialTabDelegate,
                isTransitioningFromActivation = isTransitioningFromActivationDelegate,
                expiresAt = expiresAtDelegate,
                playlistExpiresAt = playlistExpiresAtDelegate,
                playlistLockReason = playlistLockReasonDelegate,
                macAddress = macAddressDelegate,
                directOpenSettled = directOpenSettledDelegate,
                favoriteChannelsFromDb = favoriteChannelsFromDbDelegate,
                categoryChannels = categoryChannelsDelegate,
                channelSurfSourceCategory = channelSurfSourceCategoryDelegate,
                selectedChannelUrl = selectedChannelUrlDelegate,
                unlockedAdultContent = unlockedAdultContentDelegate,
                pendingAdultContentAction = pendingAdultContentActionDelegate,
                voiceSearchKeyboardRequestId = voiceSearchKeyboardRequestIdDelegate,
                voiceSearchBlocking = voiceSearchBlockingDelegate,
                channelsVoiceSearchQuery = channelsVoiceSearchQueryDelegate,
                selectedMovieMediaId = selectedMovieMediaIdDelegate,
                moviesSearchQuery = moviesSearchQueryDelegate,
                selectedSeriesShowKey = selectedSeriesShowKeyDelegate,
                seriesSearchQuery = seriesSearchQueryDelegate,
                recentProgress = recentProgressDelegate,
                vodCategoryItems = vodCategoryItemsDelegate,
                fetchedVodChannelsByUrl = fetchedVodChannelsByUrlDelegate,
                loadedCategories = loadedCategories,
                bootstrapCategories = bootstrapCategoriesDelegate,
                unresolvedChannel = unresolvedChannelDelegate,
                inMovieRelatedChain = inMovieRelatedChainDelegate,
                xtreamSeriesShows = xtreamSeriesShowsDelegate,
                railVoiceFocusRequester = railVoiceFocusRequester,
                favoriteMediaIds = favoriteMediaIdsDelegate,
                lastWatchedChannelUrlResolved = lastWatchedChannelUrlResolvedDelegate,
                programmesByChannelUrl = programmesByChannelUrlDelegate,
                lastBrowsedChannelCategory = lastBrowsedChannelCategoryDelegate,
                favoriteEntities = favoriteEntitiesDelegate,
                unavailableCategories = unavailableCategories,
                effectiveSeriesShows = effectiveSeriesShowsDelegate,
                vodMovieCategories = vodMovieCategoriesDelegate,
                vodSeriesCategories = vodSeriesCategoriesDelegate,
                vodGenericScanDone = vodGenericScanDoneDelegate,
                vodStatusByMediaId = vodStatusByMediaIdDelegate,
                selectedDailyVodItem = selectedDailyVodItemDelegate,
                currentVodPlaybackTitle = currentVodPlaybackTitleDelegate,
                channelSurfHighlightUrl = channelSurfHighlightUrlDelegate,
                channelSurfCarouselVisible = channelSurfCarouselVisibleDelegate,
                channelSurfHideJob = channelSurfHideJobDelegate,
                zoomMode = zoomModeDelegate,
                autoStartUpdateDownload = autoStartUpdateDownloadDelegate,
                currentRoute = currentRoute,
                showNavigation = showNavigation,
                railHighlightRoute = railHighlightRoute,
                onDestinationSelected = onDestinationSelected,
                pendingRoutes = pendingRoutes,
                isTopLevelMenuRoute = isTopLevelMenuRoute,
                showExitConfirmation = showExitConfirmationDelegate,
                updateAvailable = updateAvailableDelegate,
                updateSnoozeStore = updateSnoozeStore,
                announcementQueue = announcementQueueDelegate,
                announcementCoroutineScope = announcementCoroutineScope,
                announcementApi = announcementApi,
                activity = activity,
            )
        }
    }
}

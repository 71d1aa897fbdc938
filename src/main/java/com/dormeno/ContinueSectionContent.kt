/*
 * Builds the Continue Watching screen from saved playback progress and splits it into TV, movie
 * and series rows. On first composition it loads channels for the progress entries. It then merges
 * those with live category channels, VOD category items and fetched VOD channels into one
 * URL-keyed map that all three rows look up. Each row drops entries of the wrong type and adult
 * categories, and caps its length at 20. Selection runs through openGatedByCategory and then
 * casts, opens the channel screen or navigates to a VOD route, while removal goes through
 * removeFromContinue. Series entries collapse to one item per show key.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ContinueItem
import com.dormeno.player.ContinueScreen
import com.dormeno.player.ContinueTab
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.categoryOrDefault
import com.dormeno.player.classifyVodItem
import com.dormeno.player.formatProgressSummary
import com.dormeno.player.formatResumeMinutes
import com.dormeno.player.isAdultCategory
import com.dormeno.player.parseEpisodeOrSingle
import com.dormeno.player.seriesShowKey

import kotlinx.coroutines.CoroutineScope

/** State captured by the Continue Watching destination. */
internal class ContinueSectionContent(
    val progressRepository: PlaybackProgressRepository,
    val activationFlowController: ActivationFlowController,
    val xtreamInfoApi: HttpXtreamInfoApi,
    val recentProgress: MutableState<List<PlaybackProgressEntity>>,
    val categoryChannels: MutableState<List<Channel>>,
    val vodCategoryItems: MutableState<List<VodItem>>,
    val fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>,
    val castController: GoogleCastController?,
    val lastWatchedUrlStore: LastWatchedUrlStore,
    val lastMainDestinationStore: LastMainDestinationStore,
    val coroutineScope: CoroutineScope,
    val lastChannelCategoryStore: LastChannelCategoryStore,
    val navController: NavHostController,
    val selectedChannelUrl: MutableState<String?>,
    val channelSurfSourceCategory: MutableState<String?>,
    val loadedCategories: SnapshotStateList<String>,
    val bootstrapCategories: MutableState<List<String>>,
    val unresolvedChannel: MutableState<Channel?>,
    val unlockedAdultContent: MutableState<Boolean>,
    val pendingAdultContentAction: MutableState<(() -> Unit)?>,
    val selectedMovieMediaId: MutableState<String?>,
    val inMovieRelatedChain: MutableState<Boolean>,
    val xtreamSeriesShows: MutableState<List<SeriesShow>>,
    val selectedSeriesShowKey: MutableState<String?>,
    val continueInitialTab: MutableState<ContinueTab>,
    val railVoiceFocusRequester: FocusRequester
) {

/** Corpo de Continuar Assistindo + loaders. */

@Composable
operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Holds channels resolved for the saved progress entries, keyed by URL. It starts
                // empty each time this destination enters composition, so untyped entries stay
                // hidden until the load fills it.
                val recentChannels = remember { mutableStateOf<Map<String, Channel>>(emptyMap()) }
                // Keyed on Unit so the load runs once per entry into composition, not on every
                // recomposition.
                LaunchedEffect(Unit) {
                    loadContinueChannels(activationFlowController, progressRepository, recentProgress, recentChannels)
                }
                // Reading each value here subscribes this body to it, so a change to any of these
                // four states recomposes it and, through the remember keys below, rebuilds the
                // merged map.
                val recentChannelsByUrl = recentChannels.value
                val liveCategoryChannelsSnapshot = categoryChannels.value
                val vodCategoryItemsSnapshot = vodCategoryItems.value
                val fetchedVodSnapshot = fetchedVodChannelsByUrl.value
                val recentMap = remember(
                    recentChannelsByUrl,
                    liveCategoryChannelsSnapshot,
                    vodCategoryItemsSnapshot,
                    fetchedVodSnapshot
                ) {
                    // Merges the four sources into one map that every row looks up by
                    // entity.mediaId. It is recomputed only when one of the four snapshots
                    // changes, and the Xtream flag is read at that moment.
                    resolveRecentChannelsByUrl(
                        isXtream = activationFlowController.isXtreamMode,
                        recentChannelsByUrl = recentChannels.value,
                        liveCategoryChannels = categoryChannels.value,
                        vodCategoryItems = vodCategoryItems.value,
                        existingVodByUrl = fetchedVodChannelsByUrl.value
                    )
                }
                // Taken as an effect key so the VOD load also restarts when progress entries are
                // added or removed, not only when the map changes.
                val recentProgressSnapshot = recentProgress.value
                // Restarting cancels a load still running for the old keys.
                // fetchedVodChannelsByUrl is also a remember key of recentMap, so a new value
                // stored there rebuilds the map and, if the result differs, starts this effect
                // again.
                LaunchedEffect(recentMap, recentProgressSnapshot) {
                    loadRecentVodChannels(activationFlowController, recentProgress, recentMap, xtreamInfoApi, fetchedVodChannelsByUrl)
                }
                // Keyed on the merged map alone, so progress changes that leave the map unchanged
                // do not rerun RecentChannelVodSync against vodCategoryItems.
                LaunchedEffect(recentMap) {
                    RecentChannelVodSync(recentMap, vodCategoryItems)()
                }
                // TV row: one item per live channel entry, kept in recentProgress order and capped
                // at 20 after filtering.
                val recentContinue = recentProgress.value
                    .mapNotNull { entity ->
                        val channel = recentMap[entity.mediaId]
                        // An entry with a saved type is used as typed. An empty type marks an
                        // entry that can be shown only when recentMap knows its URL.
                        if (entity.type.isNotEmpty()) {
                            if (entity.type != "channel") {
                                // Movie and series entries belong to the other rows.
                                return@mapNotNull null
                            }
                            // Adult categories are left out of the row entirely, not just gated
                            // when selected.
                            if (isAdultCategory(entity.category)) {
                                return@mapNotNull null
                            }
                            // Built from the saved record, so a typed channel can still be opened
                            // when recentMap has no entry for its URL.
                            val channelModel = Channel(
                                name = entity.title,
                                url = entity.mediaId,
                                group = entity.category,
                                logoUrl = entity.logoUrl
                            )
                            // Uses the category derived from the resolved channel, and falls back
                            // to the saved category when the URL is missing from recentMap.
                            val subtitle = channel?.let { displayCategoryFor(activationFlowController, it) } ?: entity.category
                            // The id is the media URL, which is also the key that
                            // removeFromContinue receives.
                            ContinueItem(
                                id = entity.mediaId,
                                title = entity.title,
                                subtitle = subtitle,
                                logoUrl = entity.logoUrl,
                                onSelected = {
                                    openGatedByCategory(
                                        unlockedAdultContent,
                                        pendingAdultContentAction,
                                        entity.category
                                    ) {
                                        // With an active cast session, the channel is recorded as
                                        // accessed and sent to the receiver instead of being
                                        // opened by navigation.
                                        if (castController != null && castController.hasActiveSession()) {
                                            recordChannelAccess(
                                                lastWatchedUrlStore,
                                                lastMainDestinationStore,
                                                coroutineScope,
                                                selectedChannelUrl,
                                                progressRepository,
                                                channelModel
                                            )
                                            // Clears the surf source category both in memory and
                                            // in lastChannelCategoryStore, so neither keeps a
                                            // category from an earlier channel surf while casting.
                                            channelSurfSourceCategory.value = null
                                            lastChannelCategoryStore.writeSourceCategory(null)
                                            // The third argument is true for this live channel.
                                            // The movie and series rows never call loadMedia.
                                            castController.loadMedia(entity.mediaId, entity.title, true)
                                        } else {
                                            // Without a cast session, the channel is handed to
                                            // openChannelInCanais together with the loading,
                                            // navigation and store state it is given.
                                            openChannelInCanais(
                                                lastChannelCategoryStore,
                                                loadedCategories,
                                                coroutineScope,
                                                navController,
                                                lastWatchedUrlStore,
                                                lastMainDestinationStore,
                                                selectedChannelUrl,
                                                progressRepository,
                                                channelSurfSourceCategory,
                                                activationFlowController,
                                                categoryChannels,
                                                bootstrapCategories,
                                                unresolvedChannel,
                                                channelModel
                                            )
                                        }
                                    }
                                },
                                onRemove = {
                                    removeFromContinue(coroutineScope, recentProgress, progressRepository, entity.mediaId)
                                }
                            )
                        } else {
                            // Untyped entry: it is skipped until recentMap has a channel for its
                            // URL.
                            val display = channel ?: return@mapNotNull null
                            // A channel that classifies as a VOD item belongs to the movie or
                            // series row, so only non-VOD channels stay here.
                            if (classifyVodItem(display) != null) {
                                return@mapNotNull null
                            }
                            // categoryOrDefault feeds both the adult filter and the gate below, so
                            // both checks see the same category.
                            val category = display.categoryOrDefault()
                            if (isAdultCategory(category)) {
                                return@mapNotNull null
                            }
                            // Unlike the typed branch, this subtitle always comes from the
                            // resolved channel, since a channel is guaranteed here.
                            val subtitle = displayCategoryFor(activationFlowController, display)
                            // The resolved channel's URL, name and logo stand in for the saved
                            // record's fields, and the URL also serves as the id passed to
                            // removal.
                            ContinueItem(
                                id = display.url,
                                title = display.name,
                                subtitle = subtitle,
                                logoUrl = display.logoUrl,
                                onSelected = {
                                    openGatedByCategory(
                                        unlockedAdultContent,
                                        pendingAdultContentAction,
                                        display.categoryOrDefault()
                                    ) {
                                        // Same cast path as the typed branch, but recording and
                                        // loading the resolved channel.
                                        if (castController != null && castController.hasActiveSession()) {
                                            recordChannelAccess(
                                                lastWatchedUrlStore,
                                                lastMainDestinationStore,
                                                coroutineScope,
                                                selectedChannelUrl,
                                                progressRepository,
                                                display
                                            )
                                            channelSurfSourceCategory.value = null
                                            lastChannelCategoryStore.writeSourceCategory(null)
                                            castController.loadMedia(display.url, display.name, true)
                                        } else {
                                            // Same fallback as the typed branch, passing the
                                            // resolved channel instead of one rebuilt from the
                                            // record.
                                            openChannelInCanais(
                                                lastChannelCategoryStore,
                                                loadedCategories,
                                                coroutineScope,
                                                navController,
                                                lastWatchedUrlStore,
                                                lastMainDestinationStore,
                                                selectedChannelUrl,
                                                progressRepository,
                                                channelSurfSourceCategory,
                                                activationFlowController,
                                                categoryChannels,
                                                bootstrapCategories,
                                                unresolvedChannel,
                                                display
                                            )
                                        }
                                    }
                                },
                                onRemove = {
                                    removeFromContinue(coroutineScope, recentProgress, progressRepository, display.url)
                                }
                            )
                        }
                    }
                    .take(20)
                // Movie row: unfinished movies only, kept in recentProgress order and capped at
                // 20.
                val recentMovies = recentProgress.value
                    .mapNotNull { entity ->
                        if (entity.watched) {
                            // Watched movies are dropped before the typed and untyped split.
                            return@mapNotNull null
                        }
                        // Each of these is assigned exactly once in one of the two branches below.
                        // Kotlin's definite-assignment check enforces that before the adult filter
                        // reads them.
                        val title: String
                        val category: String
                        val logoUrl: String?
                        if (entity.type.isNotEmpty()) {
                            // Typed entries other than "movie" are skipped, mirroring the TV row's
                            // type check.
                            if (entity.type != "movie") {
                                return@mapNotNull null
                            }
                            title = entity.title
                            category = entity.category
                            logoUrl = entity.logoUrl
                        } else {
                            // An untyped entry needs a resolved channel and a VOD classification
                            // of type MOVIE. A miss at any step skips it.
                            val channel = recentMap[entity.mediaId] ?: return@mapNotNull null
                            val vodItem = classifyVodItem(channel) ?: return@mapNotNull null
                            if (vodItem.type != VodType.MOVIE) {
                                return@mapNotNull null
                            }
                            // For untyped entries, the display fields come from the classified VOD
                            // item rather than from the progress record.
                            title = vodItem.title
                            category = vodItem.category
                            logoUrl = vodItem.logoUrl
                        }
                        // The adult check runs after both branches, so typed and untyped entries
                        // pass the same filter.
                        if (isAdultCategory(category)) {
                            return@mapNotNull null
                        }
                        val subtitle = if (entity.watched) {
                            "Assistido"
                        } else {
                            // Tries formatProgressSummary with position and duration. If that
                            // returns null, it falls back to formatResumeMinutes with the position
                            // alone. The subtitle is "Continuar - " followed by whichever text was
                            // produced.
                            val progressText = formatProgressSummary(entity.positionMs, entity.durationMs)
                                ?: formatResumeMinutes(entity.positionMs)
                            "Continuar - $progressText"
                        }
                        // The id is the mediaId, which is also the value the movie route and
                        // selectedMovieMediaId receive.
                        ContinueItem(
                            id = entity.mediaId,
                            title = title,
                            subtitle = subtitle,
                            logoUrl = logoUrl,
                            onSelected = {
                                openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, category) {
                                    // The selected id is set before navigating, and
                                    // inMovieRelatedChain is reset to false for every open from
                                    // this screen.
                                    selectedMovieMediaId.value = entity.mediaId
                                    inMovieRelatedChain.value = false
                                    // Uri.encode escapes the mediaId, so characters such as
                                    // slashes in a URL stay inside one route segment.
                                    navController.navigate("vod/movie/${Uri.encode(entity.mediaId)}")
                                }
                            },
                            onRemove = {
                                removeFromContinue(coroutineScope, recentProgress, progressRepository, entity.mediaId)
                            }
                        )
                    }
                    .take(20)
                // Series row: at most one item per show key, taken from the first matching entry
                // in recentProgress order, for up to 20 shows.
                val recentSeries = if (activationFlowController.isXtreamMode) {
                    // Indexes every episode across all seasons of every loaded show by episode
                    // mediaId, paired with its show. When mediaIds repeat, toMap keeps the last
                    // pair seen.
                    val byMediaId = xtreamSeriesShows.value
                        .asSequence()
                        .flatMap { show -> show.seasons.values.asSequence().flatten().map { ep -> ep.mediaId to (show to ep) } }
                        .toMap()
                    // Example: entries for show A episode 3, show A episode 2 and show B episode
                    // 1, in that order, give two items, A with episode 3 and B with episode 1.
                    // distinctBy keeps the first pair per show key, and take(20) then counts shows
                    // rather than episodes.
                    recentProgress.value
                        .mapNotNull { entity ->
                            val pair = byMediaId[entity.mediaId]
                            // Indexed episodes take their show data from the loaded catalogue.
                            // Typed series records with a show key fall back to their saved
                            // fields. Anything else is skipped.
                            when {
                                pair != null -> {
                                    val (show, episode) = pair
                                    val showKey = show.key
                                    val showTitle = show.title
                                    val category = show.category
                                    val logoUrl = show.logoUrl
                                    val epNumber = episode.episodeNumber
                                    // Filters on the show's category, so every episode of an adult
                                    // show is hidden.
                                    if (isAdultCategory(category)) {
                                        return@mapNotNull null
                                    }
                                    // Watched episodes stay in this row, unlike movies. An
                                    // unwatched episode 3 reads "Continuar - Ep 3 (" plus the
                                    // progress text and ")".
                                    val subtitle = if (entity.watched) {
                                        "Assistido - Ep $epNumber"
                                    } else {
                                        val progressText = formatProgressSummary(entity.positionMs, entity.durationMs)
                                            ?: formatResumeMinutes(entity.positionMs)
                                        "Continuar - Ep $epNumber ($progressText)"
                                    }
                                    // Paired with the show key so distinctBy below can drop later
                                    // entries for the same show.
                                    showKey to ContinueItem(
                                        id = entity.mediaId,
                                        title = showTitle,
                                        subtitle = subtitle,
                                        logoUrl = logoUrl,
                                        onSelected = {
                                            openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, category) {
                                                // The key is stored before navigating and is the
                                                // same key that is encoded into the route.
                                                selectedSeriesShowKey.value = showKey
                                                navController.navigate("vod/series/${Uri.encode(showKey)}")
                                            }
                                        },
                                        onRemove = {
                                            removeFromContinue(coroutineScope, recentProgress, progressRepository, entity.mediaId)
                                        }
                                    )
                                }
                                // Covers records typed "series" that carry a show key but whose
                                // episode is not in the loaded shows.
                                entity.type == "series" && entity.showKey != null -> {
                                    val showKey = entity.showKey!!
                                    val category = entity.category
                                    // A missing episode number shows as 0, giving for example
                                    // "Assistido - Ep 0".
                                    val epNumber = entity.episodeNumber ?: 0
                                    if (isAdultCategory(category)) {
                                        return@mapNotNull null
                                    }
                                    val subtitle = if (entity.watched) {
                                        "Assistido - Ep $epNumber"
                                    } else {
                                        val progressText = formatProgressSummary(entity.positionMs, entity.durationMs)
                                            ?: formatResumeMinutes(entity.positionMs)
                                        "Continuar - Ep $epNumber ($progressText)"
                                    }
                                    // The title here is the saved record's title rather than a
                                    // show title from the catalogue.
                                    showKey to ContinueItem(
                                        id = entity.mediaId,
                                        title = entity.title,
                                        subtitle = subtitle,
                                        logoUrl = entity.logoUrl,
                                        onSelected = {
                                            openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, category) {
                                                // Same navigation as the indexed branch, using the
                                                // saved show key.
                                                selectedSeriesShowKey.value = showKey
                                                navController.navigate("vod/series/${Uri.encode(showKey)}")
                                            }
                                        },
                                        onRemove = {
                                            removeFromContinue(coroutineScope, recentProgress, progressRepository, entity.mediaId)
                                        }
                                    )
                                }
                                else -> null
                            }
                        }
                        .distinctBy { it.first }
                        .map { it.second }
                        .take(20)
                } else {
                    // Outside Xtream mode, series come only from resolved channels classified as
                    // SERIES. Saved type, showKey and episodeNumber fields are not consulted.
                    recentProgress.value
                        .mapNotNull { entity ->
                            val channel = recentMap[entity.mediaId] ?: return@mapNotNull null
                            val vodItem = classifyVodItem(channel) ?: return@mapNotNull null
                            if (vodItem.type != VodType.SERIES) {
                                return@mapNotNull null
                            }
                            if (isAdultCategory(vodItem.category)) {
                                return@mapNotNull null
                            }
                            // Episode number and show title are parsed from the VOD title, while
                            // seriesShowKey builds the grouping key from category and title.
                            val parsed = parseEpisodeOrSingle(vodItem.title)
                            val showKey = seriesShowKey(vodItem.category, vodItem.title)
                            val showTitle = parsed.showTitle
                            // Both subtitle forms use the parsed episode number, so the label
                            // depends on how parseEpisodeOrSingle reads the title.
                            val subtitle = if (entity.watched) {
                                "Assistido - Ep ${parsed.episodeNumber}"
                            } else {
                                val progressText = formatProgressSummary(entity.positionMs, entity.durationMs)
                                    ?: formatResumeMinutes(entity.positionMs)
                                "Continuar - Ep ${parsed.episodeNumber} ($progressText)"
                            }
                            // The id is the VOD item's mediaId, which is also the value onRemove
                            // passes.
                            showKey to ContinueItem(
                                id = vodItem.mediaId,
                                title = showTitle,
                                subtitle = subtitle,
                                logoUrl = vodItem.logoUrl,
                                onSelected = {
                                    openGatedByCategory(
                                        unlockedAdultContent,
                                        pendingAdultContentAction,
                                        vodItem.category
                                    ) {
                                        // Stores the derived show key, then navigates with the
                                        // same key encoded into the route.
                                        selectedSeriesShowKey.value = showKey
                                        navController.navigate("vod/series/${Uri.encode(showKey)}")
                                    }
                                },
                                onRemove = {
                                    removeFromContinue(coroutineScope, recentProgress, progressRepository, vodItem.mediaId)
                                }
                            )
                        }
                        .distinctBy { it.first }
                        .map { it.second }
                        .take(20)
                }
                // Read during composition, so a change to the requested tab recomposes
                // ContinueScreen with the new initial tab.
                val continueInitialTabSnapshot = continueInitialTab.value
                // Each of the three lists is built independently from the same progress snapshot
                // and map, so one entry can appear in at most one row.
                ContinueScreen(
                    tvItems = recentContinue,
                    movieItems = recentMovies,
                    seriesItems = recentSeries,
                    initialTab = continueInitialTabSnapshot,
                    onBack = {
                        try {
                            // Back moves focus to the rail. The exception is swallowed so back
                            // never fails, and focus stays where it was.
                            railVoiceFocusRequester.requestFocus()
                        } catch (e: IllegalStateException) {
                            // The requester may not be attached to a node yet.
                        }
                    }
                )
}
}

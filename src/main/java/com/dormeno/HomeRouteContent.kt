/*
 * Builds the home screen from two rows and supplies the action that opens a channel. The first row
 * holds the stored favourites and the second holds live channels from the category list. Opening a
 * channel first goes through a category gate for adult content. It then clears the channel-surf
 * source category, records the access, and either loads the stream on an active cast session or
 * navigates to the player route. State is shared with the caller through the MutableState holders
 * passed in. The instance itself serves as the composable content of a NavHost route.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.GoogleCastController
import com.dormeno.player.HomeRow
import com.dormeno.player.HomeScreen
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.categoryOrDefault
import com.dormeno.player.isLiveChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Home route body for the `NavHost`.
 */
class HomeRouteContent(
    private val lastChannelCategoryStore: LastChannelCategoryStore,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val coroutineScope: CoroutineScope,
    private val progressRepository: PlaybackProgressRepository,
    private val castController: GoogleCastController?,
    private val navController: NavHostController,
    private val favoriteChannelsFromDb: MutableState<List<Channel>>,
    private val categoryChannels: MutableState<List<Channel>>,
    private val channelSurfSourceCategory: MutableState<String?>,
    private val selectedChannelUrl: MutableState<String?>,
    private val unlockedAdultContent: MutableState<Boolean>,
    private val pendingAdultContentAction: MutableState<(() -> Unit)?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // Rows are rebuilt on every recomposition from the current state values. The "Canais"
            // row filters before it limits: if the list has 30 channels and 25 are live, it shows
            // the first 20 live ones in list order, and if only 5 are live it shows those 5.
            val rows =
                listOf(
                    HomeRow("Seus favoritos", favoriteChannelsFromDb.value),
                    HomeRow(
                        "Canais",
                        categoryChannels.value
                            .filter { isLiveChannel(it) }
                            .take(20),
                    ),
                )
            // Only the stores, scope, repository and controllers are keys. The state holders are
            // read through `.value` when the callback runs, so changes to them do not create a new
            // callback.
            val onOpenChannel =
                remember(
                    lastChannelCategoryStore,
                    lastWatchedUrlStore,
                    lastMainDestinationStore,
                    coroutineScope,
                    progressRepository,
                    castController,
                    navController,
                ) {
                    { channel: com.dormeno.parser.Channel ->
                        val category = channel.categoryOrDefault()
                        // The opening steps are passed as the trailing block, together with the
                        // adult-unlock flag and the pending-action holder. Whether and when that
                        // block runs is decided by openGatedByCategory.
                        openGatedByCategory(
                            unlockedAdultContent = unlockedAdultContent,
                            pendingAdultContentAction = pendingAdultContentAction,
                            category = category,
                        ) {
                            // A channel opened from home is not surfing within a category, so the
                            // source category is cleared both in memory and in the persisted
                            // store.
                            channelSurfSourceCategory.value = null
                            lastChannelCategoryStore.writeSourceCategory(null)

                            // Access is recorded before either the cast branch or the navigation
                            // branch below.
                            recordChannelAccess(
                                lastWatchedUrlStore = lastWatchedUrlStore,
                                lastMainDestinationStore = lastMainDestinationStore,
                                scope = coroutineScope,
                                selectedChannelUrl = selectedChannelUrl,
                                progressRepository = progressRepository,
                                channel = channel,
                            )

                            // Casting applies only when a controller exists and its session is
                            // active. The stream is then loaded on the cast device as live, and no
                            // local navigation happens.
                            if (castController != null && castController.hasActiveSession()) {
                                castController.loadMedia(
                                    url = channel.url,
                                    title = channel.name,
                                    isLive = true,
                                )
                            } else {
                                navController.navigate("player/${Uri.encode(channel.url)}")
                            }
                        }
                    }
                }
            HomeScreen(rows = rows, onOpenChannel = onOpenChannel)
        }
    }

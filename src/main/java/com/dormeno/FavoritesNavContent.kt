/*
 * Builds the Favorites screen by turning shared Compose state into three lists of ContinueItem
 * (channels, movies, series) and handing them to FavoritesScreen. Each list is cached with
 * remember, keyed on local copies of the state values it reads. Each item carries two actions: a
 * tap action that goes through openGatedByCategory, and a favorite toggle that goes through
 * toggleFavorite. Movies also depend on a LaunchedEffect that fetches channels into
 * fetchedVodChannelsByUrl. That map is a remember key, so the movie list is rebuilt when the fetch
 * writes to it. Taps cast the item, open the channels screen, or navigate to a vod route with a
 * Uri-encoded id.
 */
package com.dormeno

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dormeno.data.FavoriteEntity
import com.dormeno.data.FavoritesDao
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.LastChannelCategoryStore
import com.dormeno.data.LastMainDestinationStore
import com.dormeno.data.LastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.ContinueItem
import com.dormeno.player.FavoritesScreen
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.categoryOrDefault
import com.dormeno.player.classifyVodItem
import kotlinx.coroutines.CoroutineScope

/**
 * Conteúdo do destino de Favoritos no [androidx.navigation.compose.NavHost]:
 * monta as listas de canais, filmes e séries favoritos.
 */
internal class FavoritesNavContent(
    private val effectiveMovieItems: List<VodItem>,
    private val activationFlowController: ActivationFlowController,
    private val xtreamInfoApi: HttpXtreamInfoApi,
    private val favoriteChannelsFromDb: MutableState<List<Channel>>,
    private val categoryChannels: MutableState<List<Channel>>,
    private val favoriteMediaIds: MutableState<Set<String>>,
    private val favoriteEntities: MutableState<List<FavoriteEntity>>,
    private val castController: GoogleCastController?,
    private val lastChannelCategoryStore: LastChannelCategoryStore,
    private val lastWatchedUrlStore: LastWatchedUrlStore,
    private val lastMainDestinationStore: LastMainDestinationStore,
    private val coroutineScope: CoroutineScope,
    private val selectedChannelUrl: MutableState<String?>,
    private val progressRepository: PlaybackProgressRepository,
    private val channelSurfSourceCategory: MutableState<String?>,
    private val loadedCategories: SnapshotStateList<String>,
    private val navController: NavHostController,
    private val bootstrapCategories: MutableState<List<String>>,
    private val unresolvedChannel: MutableState<Channel?>,
    private val unlockedAdultContent: MutableState<Boolean>,
    private val pendingAdultContentAction: MutableState<(() -> Unit)?>,
    private val favoritesDao: FavoritesDao,
    private val fetchedVodChannelsByUrl: MutableState<Map<String, Channel>>,
    private val selectedMovieMediaId: MutableState<String?>,
    private val inMovieRelatedChain: MutableState<Boolean>,
    private val effectiveSeriesShows: MutableState<List<SeriesShow>>,
    private val selectedSeriesShowKey: MutableState<String?>,
    private val railVoiceFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Canais favoritos: vêm do Room; em modo Xtream, se não houver nenhum,
        // usa os canais da categoria cujo URL está marcado como favorito.
        // Se existir a linha do Room para o URL, ela prevalece sobre o canal.
        val favoriteChannels = favoriteChannelsFromDb.value
        // Reading each value into a local makes it a remember key, so the lists are rebuilt
        // whenever any of these states is replaced; the block then reads the same snapshot again
        // through .value.
        val candidateChannels = categoryChannels.value
        val channelFavoriteIds = favoriteMediaIds.value
        val channelFavoriteEntities = favoriteEntities.value
        val channelItems = remember(favoriteChannels, candidateChannels, channelFavoriteIds, channelFavoriteEntities) {
            // LinkedHashMap keeps the Room order. If two Room rows share a url, the key keeps its
            // first position and the last row's Channel becomes the value.
            val channelsByUrl = favoriteChannelsFromDb.value.associateByTo(LinkedHashMap<String, Channel>()) { it.url }
            // The category fallback runs only when Room returned no channels at all. In that case
            // the order follows categoryChannels, filtered to urls in favoriteMediaIds.
            if (channelsByUrl.isEmpty() && activationFlowController.isXtreamMode) {
                for (channel in categoryChannels.value) {
                    if (favoriteMediaIds.value.contains(channel.url)) {
                        // putIfAbsent keeps the first channel seen for a url, so duplicates
                        // further down the category list are ignored.
                        channelsByUrl.putIfAbsent(channel.url, channel)
                    }
                }
            }
            // Only rows typed "channel" are kept, keyed by mediaId; for duplicate mediaIds the
            // last row wins.
            val channelEntities = favoriteEntities.value
                .filter { it.type == "channel" }
                .associateBy { it.mediaId }
            channelsByUrl.keys.mapNotNull { url ->
                val channel = channelsByUrl[url]
                val entity = channelEntities[url]
                val resolved = if (entity != null) {
                    // The Room row replaces name, category and logo. Its mediaId is the same url
                    // used as the map key, so the item id does not change.
                    Channel(entity.title, entity.mediaId, entity.category, entity.logoUrl)
                } else {
                    channel ?: return@mapNotNull null
                }
                ContinueItem(
                    resolved.url,
                    resolved.name,
                    channel?.let { displayCategoryFor(activationFlowController, it) } ?: resolved.categoryOrDefault(),
                    resolved.logoUrl,
                    {
                        // The adult gate checks the resolved category, so a Room row's category
                        // can gate a channel whose live category differs.
                        openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, resolved.categoryOrDefault()) {
                            // Com sessão Cast ativa, toca no receptor; senão abre em Canais.
                            if (castController != null && castController.hasActiveSession()) {
                                // The access is recorded before the receiver loads, in the same
                                // way as the local path records it.
                                recordChannelAccess(
                                    lastWatchedUrlStore,
                                    lastMainDestinationStore,
                                    coroutineScope,
                                    selectedChannelUrl,
                                    progressRepository,
                                    resolved,
                                )
                                // Clears the channel-surf source category both in memory and in
                                // the store, so the two stay in step on the Cast path.
                                channelSurfSourceCategory.value = null
                                lastChannelCategoryStore.writeSourceCategory(null)
                                castController.loadMedia(resolved.url, resolved.name, true)
                            } else {
                                // Without a Cast session, all the navigation and channel state is
                                // handed to openChannelInCanais, which takes the resolved channel
                                // rather than the raw one.
                                openChannelInCanais(
                                    lastChannelCategoryStore = lastChannelCategoryStore,
                                    loadedCategories = loadedCategories,
                                    coroutineScope = coroutineScope,
                                    navController = navController,
                                    lastWatchedUrlStore = lastWatchedUrlStore,
                                    lastMainDestinationStore = lastMainDestinationStore,
                                    selectedChannelUrl = selectedChannelUrl,
                                    progressRepository = progressRepository,
                                    channelSurfSourceCategory = channelSurfSourceCategory,
                                    activationFlowController = activationFlowController,
                                    categoryChannels = categoryChannels,
                                    bootstrapCategories = bootstrapCategories,
                                    unresolvedChannel = unresolvedChannel,
                                    channel = resolved,
                                )
                            }
                        }
                    },
                    {
                        // The type "channel" must match the type filter used above, or a toggled
                        // row would not be found when this list is rebuilt.
                        toggleFavorite(
                            coroutineScope,
                            favoritesDao,
                            favoriteMediaIds,
                            favoriteEntities,
                            resolved.url,
                            resolved.name,
                            "channel", resolved.categoryOrDefault(), resolved.logoUrl,
                        )
                    },
                )
            }
        }
        // Filmes favoritos: o efeito resolve os ids ainda desconhecidos e
        // preenche fetchedVodChannelsByUrl. Ordem de resolução por id:
        //   1. filme já presente em effectiveMovieItems;
        //   2. canal em fetchedVodChannelsByUrl classificado como filme;
        //   3. linha do Room com categoria preenchida.
        // O que não resolver fica fora da lista.
        val movieFavoriteMediaIds = favoriteMediaIds.value
        // Restarts when the favorite id set or the catalog changes; Compose cancels any fetch
        // still running from the previous keys.
        LaunchedEffect(movieFavoriteMediaIds, effectiveMovieItems) {
            FetchFavoriteXtreamChannels(activationFlowController, effectiveMovieItems, favoriteMediaIds, fetchedVodChannelsByUrl, xtreamInfoApi).fetch()
        }
        val fetchedVodChannels = fetchedVodChannelsByUrl.value
        val movieFavoriteEntities = favoriteEntities.value
        // fetchedVodChannels is a key, so when the effect fills the map this block runs again and
        // newly resolved movies appear.
        val movieItems = remember(movieFavoriteMediaIds, effectiveMovieItems, fetchedVodChannels, movieFavoriteEntities) {
            val moviesByMediaId = LinkedHashMap<String, VodItem>()
            // filter then forEach means that if two catalog items share a mediaId, the later one
            // wins.
            effectiveMovieItems
                .filter { it.type == VodType.MOVIE && favoriteMediaIds.value.contains(it.mediaId) }
                .forEach { moviesByMediaId[it.mediaId] = it }
            for (id in favoriteMediaIds.value) {
                if (!moviesByMediaId.containsKey(id)) {
                    // A fetched channel counts only if classifyVodItem says MOVIE. A channel
                    // classified as another type is skipped here and can still fall back to its
                    // Room row.
                    fetchedVodChannelsByUrl.value[id]
                        ?.let { classifyVodItem(it) }
                        ?.takeIf { it.type == VodType.MOVIE }
                        ?.let { moviesByMediaId[id] = it }
                }
            }
            val movieEntities = favoriteEntities.value
                .filter { it.type == "movie" }
                .associateBy { it.mediaId }
            // The output order follows favoriteMediaIds, not catalog order. Example: ids {a, b},
            // with a in the catalog and b only in Room with category "". The result is just [a].
            favoriteMediaIds.value.mapNotNull { id ->
                val item = moviesByMediaId[id]
                if (item != null) {
                    buildMovieItem(item.mediaId, item.title, item.category, item.logoUrl)
                } else {
                    val entity = movieEntities[id]
                    // A Room row with an empty category is dropped instead of being shown under a
                    // blank category.
                    if (entity == null || entity.category.isEmpty()) {
                        null
                    } else {
                        buildMovieItem(entity.mediaId, entity.title, entity.category, entity.logoUrl)
                    }
                }
            }
        }
        // Séries favoritas: ordem de resolução por id:
        //   1. SeriesShow em effectiveSeriesShows com a mesma chave;
        //   2. linha do Room com categoria preenchida.
        // O que não resolver fica fora da lista.
        val seriesShows = effectiveSeriesShows.value
        val seriesFavoriteMediaIds = favoriteMediaIds.value
        val seriesFavoriteEntities = favoriteEntities.value
        val seriesItems = remember(seriesShows, seriesFavoriteMediaIds, seriesFavoriteEntities) {
            // associateBy keeps the last show for a repeated key.
            val showsByKey = effectiveSeriesShows.value.associateBy { it.key }
            val seriesEntities = favoriteEntities.value
                .filter { it.type == "series" }
                .associateBy { it.mediaId }
            // All three lists scan the same id set, so each list keeps only the ids it can resolve
            // from its own sources.
            favoriteMediaIds.value.mapNotNull { id ->
                val show = showsByKey[id]
                if (show != null) {
                    buildSeriesItem(show.key, show.title, show.category, show.logoUrl)
                } else {
                    val entity = seriesEntities[id]
                    if (entity == null || entity.category.isEmpty()) {
                        null
                    } else {
                        buildSeriesItem(entity.mediaId, entity.title, entity.category, entity.logoUrl)
                    }
                }
            }
        }
        // Created once with no keys, so FavoritesScreen receives a stable onBack for as long as
        // this call stays in the composition.
        val onBackToRail = remember<() -> Unit> {
            {
                // O requester pode ainda não estar ligado a um nó focável.
                try {
                    // If the requester is unattached, the IllegalStateException is swallowed and
                    // focus stays where it is.
                    railVoiceFocusRequester.requestFocus()
                } catch (e: IllegalStateException) {
                }
            }
        }
        // The three lists are passed unchanged; empty lists are allowed.
        FavoritesScreen(
            tvItems = channelItems,
            movieItems = movieItems,
            seriesItems = seriesItems,
            onBack = onBackToRail,
        )
    }

    // ── Helpers que montam o ContinueItem de filme/série favoritos: abrir
    // (com bloqueio por categoria) e alternar o favorito. ──

    private fun buildMovieItem(mediaId: String, title: String, category: String, logoUrl: String?): ContinueItem {
        // The tap opens only after the category gate lets it through. If the gate holds it,
        // openGatedByCategory receives the action as its trailing lambda.
        val onTap: () -> Unit = {
            openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, category) {
                // The selected id and the reset related-chain flag are written before navigate, so
                // the destination reads the new values on its first composition.
                selectedMovieMediaId.value = mediaId
                inMovieRelatedChain.value = false
                // Uri.encode turns reserved characters into escapes, for example "a/b" becomes
                // "a%2Fb", so the id stays one route segment.
                navController.navigate("vod/movie/${Uri.encode(mediaId)}")
            }
        }
        return ContinueItem(
            mediaId, title, category, logoUrl,
            onTap,
            {
                // The toggle passes the type "movie" with the same fields shown on the item,
                // matching the filter used when rebuilding the movie list.
                toggleFavorite(coroutineScope, favoritesDao, favoriteMediaIds, favoriteEntities, mediaId, title, "movie", category, logoUrl)
            },
        )
    }

    // Works the same way as buildMovieItem, but keyed by show key and without resetting any
    // related-chain flag.
    private fun buildSeriesItem(key: String, title: String, category: String, logoUrl: String?): ContinueItem {
        val onTap: () -> Unit = {
            openGatedByCategory(unlockedAdultContent, pendingAdultContentAction, category) {
                // The key is stored before navigating so the series destination can read it
                // alongside the route argument.
                selectedSeriesShowKey.value = key
                navController.navigate("vod/series/${Uri.encode(key)}")
            }
        }
        return ContinueItem(
            key, title, category, logoUrl,
            onTap,
            {
                // The type "series" matches the filter used when resolving favorite series from
                // Room rows.
                toggleFavorite(coroutineScope, favoritesDao, favoriteMediaIds, favoriteEntities, key, title, "series", category, logoUrl)
            },
        )
    }
}

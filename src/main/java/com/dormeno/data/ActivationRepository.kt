package com.dormeno.data

import android.util.Log

import com.dormeno.devicekey.DeviceKeyProvider
import com.dormeno.devicekey.MacAddressReader
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowState
import com.dormeno.player.SeriesShow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationRepository(
    private val api: ActivationApi,
    private val deviceKeyProvider: DeviceKeyProvider,
    private val macAddressReader: MacAddressReader,
    private val devicePlaylistApi: DevicePlaylistApi,
    internal val channelCacheDao: ChannelCacheDao,
    private val activationCacheStorage: ActivationCacheStorage,
    private val xtreamCatalogRepository: XtreamCatalogRepository = XtreamCatalogRepository(),
) {

    // Credenciais Xtream da source_url ativa (null quando a source não é Xtream). Carregada
    // sob demanda de [activationCacheStorage] e re-derivada a cada troca de source_url.
    private var xtreamCredentials: XtreamCredentials? = null
        get() {
            // When the stored source is not Xtream, the parse gives null and nothing is cached, so
            // every read of this property reads the storage again.
            if (field == null) {
                field = activationCacheStorage.readSourceUrl()?.let(::parseXtreamCredentials)
            }
            return field
        }

    // Índice category_name → XtreamCategory da rodada mais recente de loadCachedCategories,
    // usado por loadChannelsOfCategory/loadSeriesShowsOfCategory/xtreamCategoryType.
    private var xtreamCategoriesByName: Map<String, XtreamCategory> = emptyMap()

    // true quando a source ativa é uma conta Xtream direta (catálogo via XtreamCatalogRepository
    // em loadCachedCategories/loadChannelsOfCategory/loadSeriesShowsOfCategory) em vez do cache m3u.
    fun isXtreamMode(): Boolean = xtreamCredentials != null

    // Mantém storage + credenciais Xtream em sincronia com a source url ativa, e invalida o
    // índice de categorias (podia ser de outra source).
    fun updateActiveSourceUrl(sourceUrl: String?) {
        activationCacheStorage.writeSourceUrl(sourceUrl)
        // This sets the credentials straight from the new url. With a null url, the next read of
        // the property goes back to the storage, which now holds null as well.
        xtreamCredentials = sourceUrl?.let(::parseXtreamCredentials)
        // Until loadCachedCategories runs again, the category lookups in Xtream mode find nothing
        // and return empty or null.
        xtreamCategoriesByName = emptyMap()
    }

    // Persiste o playlist_id exibido por último e indica se ele mudou vs o armazenado.
    fun updateCurrentPlaylistId(playlistId: String): Boolean {
        // This is only true when an earlier id existed and differs from the new one. The very
        // first write reports no change.
        val changed = activationCacheStorage.readPlaylistId().let { it != null && it != playlistId }
        activationCacheStorage.writePlaylistId(playlistId)
        return changed
    }

    fun deviceKey(): String = deviceKeyProvider.getOrCreate()

    fun macAddress(): String? = macAddressReader.read()

    fun playlistCachedAt(): Long? = activationCacheStorage.readCachedAt()

    fun isPlaylistUpdatePending(): Boolean =
        activationCacheStorage.readCachedAt()?.let { isPlaylistUpdatePending(it, System.currentTimeMillis()) } ?: false

    fun nextScheduledPlaylistUpdate(): Long = nextScheduledUpdateBoundary(System.currentTimeMillis())

    suspend fun register() {
        api.register(
            RegisterDeviceRequest(
                deviceKeyProvider.getOrCreate(),
                macAddressReader.read(),
                164,
                "1.1.0",
            ),
        )
    }

    suspend fun pollStatus(): ActivationStatus {
        val raw = api.status(deviceKeyProvider.getOrCreate())
        return ActivationStatus(
            raw.status,
            raw.playlist_id,
            raw.expires_at,
            raw.playlist_expires_at,
            raw.mac_address,
        )
    }

    // Lista as playlists disponíveis para este device.
    suspend fun listAvailablePlaylists(): List<PlaylistSummary> =
        devicePlaylistApi.listPlaylists(deviceKey())

    // Pede a troca da playlist ativa do device.
    suspend fun switchPlaylist(playlistId: String) {
        devicePlaylistApi.switchPlaylist(SwitchPlaylistRequest(deviceKey(), playlistId))
    }

    suspend fun invalidateCachedActivation() {
        channelCacheDao.clear()
        // This also drops the Xtream credentials and the category index, so the repository falls
        // back to m3u mode.
        updateActiveSourceUrl(null)
        // Clearing the id makes selectFreshCache reject the old cache for any requested playlist.
        activationCacheStorage.writePlaylistId(null)
        // expires_at/playlist_expires_at/cached_at não são limpos aqui.
    }

    suspend fun loadCachedActivation(): ActivationFlowState.Activated? {
        val expiresAt = activationCacheStorage.readExpiresAt()
        // When daysRemaining gives 0 for the stored expires_at, no cached activation is offered
        // and the channel table is not read.
        if (daysRemaining(expiresAt, System.currentTimeMillis()) == 0) return null
        val channels = withContext(Dispatchers.Default) { channelCacheDao.getAllChannels() }
        // An empty channel cache counts as not activated.
        if (channels.isEmpty()) return null
        return ActivationFlowState.Activated(
            channels,
            expiresAt,
            activationCacheStorage.readPlaylistExpiresAt(),
            macAddressReader.read(),
        )
    }

    // Como loadCachedActivation, mas devolve null quando há atualização da playlist pendente.
    suspend fun loadCachedActivationForDirectOpen(): ActivationFlowState.Activated? {
        // The pending check runs first, so the channel read is skipped when an update is due.
        if (isPlaylistUpdatePending()) return null
        return loadCachedActivation()
    }

    suspend fun loadCachedCategories(): List<String>? {
        val credentials = xtreamCredentials
        if (credentials != null) {
            // Conta Xtream direta: categorias vêm do catálogo Xtream, e o índice
            // category_name → XtreamCategory é refeito a cada chamada.
            val categories = xtreamCatalogRepository.loadCategories(credentials)
            // If two categories share a name, associateBy keeps the last one, while distinct keeps
            // one copy of the name. Both share the same lookup entry.
            xtreamCategoriesByName = categories.associateBy { it.name }
            val names = categories.map { it.name }.distinct()
            // An empty catalog returns null, the same as "no categories" in m3u mode.
            return names.ifEmpty { null }
        }
        return withContext(Dispatchers.IO) {
            val egressCategories = channelCacheDao.getCategories().filterNotNull()
            val hasUncategorized = channelCacheDao.hasUncategorizedChannels()
            when {
                egressCategories.isEmpty() && !hasUncategorized -> null
                // The label goes at the end, after the stored categories.
                hasUncategorized -> egressCategories + UNCATEGORIZED_CATEGORY_LABEL
                else -> egressCategories
            }
        }
    }

    suspend fun categoryOfCachedChannel(url: String): String? =
        withContext(Dispatchers.IO) {
            // The existence check separates an unknown url (null) from a stored channel with a
            // null or empty category (the label).
            if (!channelCacheDao.hasChannel(url)) return@withContext null
            channelCacheDao.getCategoryOfChannel(url)
                ?.takeIf { it.isNotEmpty() }
                ?: UNCATEGORIZED_CATEGORY_LABEL
        }

    fun currentPlaylistId(): String? = activationCacheStorage.readPlaylistId()

    // Vida do dispositivo (expires_at) vs. vida da playlist (playlist_expires_at).
    fun cachedExpiresAt(): String? = activationCacheStorage.readExpiresAt()

    fun cachedPlaylistExpiresAt(): String? = activationCacheStorage.readPlaylistExpiresAt()

    // Busca canais no cache local. O match é por substring ou prefixo, via LIKE sobre o nome já
    // normalizado (sem acento), e o resultado é cortado em `limit` após o filtro fino.
    // `placeAliases` escolhe [channelSearchTermGroups] (default) em vez de [searchTermGroups].
    suspend fun searchCachedChannels(
        query: String,
        limit: Int = SEARCH_CANDIDATE_LIMIT,
        placeAliases: Boolean = true,
    ): List<Channel> = withContext(Dispatchers.IO) {
        val groups = if (placeAliases) channelSearchTermGroups(query) else searchTermGroups(query)
        if (groups.isEmpty()) return@withContext emptyList()
        // Filtra no SQL só pelo grupo de texto mais longo (texto + alternativas whole-word,
        // `limit` candidatos por variante) e aplica o filtro fino de todos os grupos em memória.
        val best = groups.maxBy { it.text.length }
        val variants = listOf(best.text) + best.wholeWordAlternatives
        // Each variant is queried with its own `limit`, so before de-duplication there can be up
        // to limit × variants candidates. For example, 3000 × 3 gives 9000.
        val candidates = variants.flatMap { variant ->
            val term = variant.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            val contains = "%$term%"
            val prefix = "$term%"
            channelCacheDao.searchChannels(contains, prefix, limit)
        }
            .distinctBy { it.url }
        candidates.filter { channel ->
            val normalizedName = normalizeForSearch(channel.name)
            groups.all { it.matches(normalizedName) }
        }
            .take(limit)
    }

    // Busca canais específicos por url, em lotes de 900 urls.
    suspend fun loadChannelsByUrls(urls: List<String>): List<Channel> =
        withContext(Dispatchers.IO) {
            if (urls.isEmpty()) return@withContext emptyList()
            // Each DAO call gets at most 900 urls. For example, 2000 urls become calls of 900, 900
            // and 200, and the results are joined in chunk order.
            urls.chunked(900)
                .flatMap { chunk -> channelCacheDao.getChannelsByUrls(chunk) }
        }

    suspend fun loadChannelsOfCategory(category: String): List<Channel> {
        val credentials = xtreamCredentials
        if (credentials != null) {
            // A name missing from the index gives empty. This happens before loadCachedCategories
            // runs, or after a source change.
            val xtreamCategory = xtreamCategoriesByName[category] ?: return emptyList()
            // Categoria de séries não tem canais — ver loadSeriesShowsOfCategory.
            if (xtreamCategory.type == XtreamCategoryType.SERIES) return emptyList()
            return xtreamCatalogRepository.loadChannelsOfCategory(credentials, xtreamCategory)
        }
        return withContext(Dispatchers.IO) {
            // `UNCATEGORIZED_CATEGORY_LABEL` é um rótulo do app (anexado por
            // [loadCachedCategories]), não uma categoria gravada: busca os canais sem categoria.
            if (category == UNCATEGORIZED_CATEGORY_LABEL) {
                channelCacheDao.getUncategorizedChannels()
            } else {
                channelCacheDao.getChannelsByCategory(category)
            }
        }
    }

    // Tipo da categoria (live/movie/series) no modo Xtream; null quando a categoria não está
    // no índice (por exemplo no modo m3u).
    fun xtreamCategoryType(category: String): XtreamCategoryType? =
        xtreamCategoriesByName[category]?.type

    // Catálogo de séries de uma categoria Xtream. Fora do modo Xtream ou pra uma categoria
    // que não é de séries, devolve vazio.
    suspend fun loadSeriesShowsOfCategory(category: String): List<SeriesShow> {
        val credentials = xtreamCredentials ?: return emptyList()
        val xtreamCategory = xtreamCategoriesByName[category] ?: return emptyList()
        if (xtreamCategory.type != XtreamCategoryType.SERIES) return emptyList()
        return xtreamCatalogRepository.loadSeriesOfCategory(credentials, xtreamCategory)
    }

    // Detalhe de uma série do catálogo Xtream. Fora do modo Xtream devolve o próprio show intocado.
    suspend fun loadSeriesInfo(show: SeriesShow): SeriesShow {
        val credentials = xtreamCredentials ?: return show
        return xtreamCatalogRepository.loadSeriesInfo(credentials, show)
    }

    // EPG curto de um canal. Fora do modo Xtream devolve vazio.
    suspend fun loadShortEpg(channel: Channel): List<Programme> {
        val credentials = xtreamCredentials ?: return emptyList()
        return xtreamCatalogRepository.loadShortEpg(credentials, channel)
    }

    suspend fun saveActivationCache(
        channels: List<Channel>,
        expiresAt: String?,
        playlistExpiresAt: String?,
        playlistId: String?,
    ) {
        // Channels are replaced before the metadata. cached_at is written last with the current
        // time, and freshness is measured from it.
        channelCacheDao.replaceAll(channels)
        activationCacheStorage.writeExpiresAt(expiresAt)
        activationCacheStorage.writePlaylistExpiresAt(playlistExpiresAt)
        activationCacheStorage.writePlaylistId(playlistId)
        activationCacheStorage.writeCachedAt(System.currentTimeMillis())
    }

    // Lê o cache de canais só se o playlistId bate com o pedido e não há atualização pendente
    // (ver [isPlaylistUpdatePending]); senão devolve null.
    suspend fun cachedChannelsIfFresh(playlistId: String): List<Channel>? =
        selectFreshCache(peekRawPlaylistCache(), playlistId, System.currentTimeMillis())

    // O passo de leitura do playlist_id e do cached_at armazenados, separado de [selectFreshCache].
    suspend fun peekRawPlaylistCache(): RawPlaylistCache = RawPlaylistCache(
        playlistId = activationCacheStorage.readPlaylistId(),
        cachedAt = activationCacheStorage.readCachedAt(),
    )

    suspend fun selectFreshCache(raw: RawPlaylistCache, playlistId: String, now: Long): List<Channel>? {
        // A stored null id never matches, because `playlistId` is non-null.
        if (raw.playlistId != playlistId) return null
        val cachedAt = raw.cachedAt ?: return null
        // This check runs before the database read, so stale or pending caches cost no query.
        if (isPlaylistUpdatePending(cachedAt, now)) return null
        // Mede quanto tempo a leitura do cache de canais toma.
        val cacheReadStart = System.currentTimeMillis()
        val channels = withContext(Dispatchers.Default) { channelCacheDao.getAllChannels() }
        Log.d(
            "ActivationRepository",
            "startup: canais cacheados lidos (cache reaproveitado) em ${System.currentTimeMillis() - cacheReadStart}ms (${channels.size} canais)",
        )
        // Cache vazio não vale como fresco — cai no refetch em vez de servir uma lista vazia.
        return channels.ifEmpty { null }
    }

    private companion object {
        // Categoria exibida para canais sem categoria.
        const val UNCATEGORIZED_CATEGORY_LABEL = "Outros"

        // Limite padrão de candidatos da busca.
        const val SEARCH_CANDIDATE_LIMIT = 3000
    }
}

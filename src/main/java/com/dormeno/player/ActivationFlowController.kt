/*
 * Turns the device's server-side activation status into an ActivationFlowState, and hands storage,
 * caching and most catalogue queries to ActivationRepository. The main path is
 * checkActivationOrThrow, which works in four steps. It polls status and checks the subscription
 * and playlist expiry, asking the provider again when the server's playlist expiry has already
 * passed. It then reuses a fresh local cache, or fetches the playlist's source URL and downloads
 * its channels; in Xtream mode nothing is downloaded. verifyActivationOnly runs the same status
 * checks without touching content. checkActivation and register catch exceptions, logging them and
 * falling back to Waiting or to no change.
 */
package com.dormeno.player

import com.dormeno.data.ActivationRepository
import com.dormeno.data.PlaylistApi
import com.dormeno.data.PlaylistContentFetcher
import com.dormeno.data.PlaylistSummary
import com.dormeno.data.ReportPlaylistExpiryRequest
import com.dormeno.data.XtreamAccountAuthStatus
import com.dormeno.data.daysRemaining
import com.dormeno.data.isExpired
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Controla o fluxo inicial de ativação: registro do device, polling de status,
 * listagem de playlists, escolha de playlist ativa e download do conteúdo
 * da playlist no formato `Channel`.
 */
class ActivationFlowController(
    private val activationRepository: ActivationRepository,
    private val playlistApi: PlaylistApi,
    private val playlistContentFetcher: PlaylistContentFetcher,
) {
    fun deviceKey(): String = activationRepository.deviceKey()
    fun macAddress(): String? = activationRepository.macAddress()
    fun playlistCachedAt(): Long? = activationRepository.playlistCachedAt()
    /**
     * A getter rather than a stored value, so each read asks the repository again and reflects
     * updates made after construction.
     */
    val isPlaylistUpdatePending: Boolean get() = activationRepository.isPlaylistUpdatePending()
    fun nextScheduledPlaylistUpdate(): Long = activationRepository.nextScheduledPlaylistUpdate()

    /**
     * Exceptions from the repository are logged and not rethrown, so callers cannot tell whether
     * registration succeeded; per the log text, a later attempt is expected to complete it.
     */
    suspend fun register() {
        try {
            activationRepository.register()
        } catch (e: Exception) {
            android.util.Log.w(
                "ActivationFlowController",
                "Falha ao registrar device, tentativa seguinte resolve",
                e,
            )
        }
    }

    suspend fun listAvailablePlaylists(): List<PlaylistSummary> =
        activationRepository.listAvailablePlaylists()

    suspend fun switchPlaylist(playlistId: String) =
        activationRepository.switchPlaylist(playlistId)

    /**
     * Atribui a playlist escolhida a este device e verifica a ativação de novo (tela "sem
     * playlist"); falhas de rede na verificação viram Waiting, como em [checkActivation].
     */
    suspend fun selectPlaylist(playlistId: String): ActivationFlowState {
        // The switch has to finish before the status check so the poll sees the new assignment; an
        // exception from switchPlaylist is not caught here and reaches the caller, unlike failures
        // inside checkActivation.
        switchPlaylist(playlistId)
        return checkActivation()
    }

    suspend fun invalidateCachedActivation() =
        activationRepository.invalidateCachedActivation()

    fun currentPlaylistId(): String? = activationRepository.currentPlaylistId()

    /**
     * Consulta direta (um único poll, sem a orquestração de
     * [checkActivationOrThrow]) do playlist_id que a rota de status do
     * servidor atribuiu a este dispositivo. Devolve null se o dispositivo não
     * tem playlist selecionada ou ainda aguarda ativação.
     */
    suspend fun activePlaylistIdFromServer(): String? {
        val status = activationRepository.pollStatus()
        // Only the exact status string "active" exposes the playlist id; any other status returns
        // null even when the response carries an id.
        return if (status.status == "active") status.playlistId else null
    }

    /**
     * Reconstrói o estado ativo a partir do último estado ativo persistido,
     * se houver. Devolve null se não há nada em cache ainda.
     */
    suspend fun loadCachedActivation(): ActivationFlowState.Activated? =
        activationRepository.loadCachedActivation()

    /**
     * Versão de [loadCachedActivation] usada pela abertura direta.
     */
    suspend fun loadCachedActivationForDirectOpen(): ActivationFlowState.Activated? =
        activationRepository.loadCachedActivationForDirectOpen()

    suspend fun loadCachedCategories(): List<String>? =
        activationRepository.loadCachedCategories()

    /**
     * Versão de [loadCachedCategories] pra abertura direta: se há uma
     * atualização de playlist pendente, devolve null em vez das categorias
     * do cache atual.
     */
    suspend fun loadCachedCategoriesForDirectOpen(): List<String>? {
        // The pending-update flag is checked first, so categories from the cache that is about to
        // be replaced are never returned.
        if (activationRepository.isPlaylistUpdatePending()) return null
        return activationRepository.loadCachedCategories()
    }

    fun cachedExpiresAt(): String? = activationRepository.cachedExpiresAt()

    /**
     * Validade da playlist guardada no cache local.
     */
    fun cachedPlaylistExpiresAt(): String? = activationRepository.cachedPlaylistExpiresAt()

    suspend fun categoryOfCachedChannel(url: String): String? =
        activationRepository.categoryOfCachedChannel(url)

    suspend fun searchCachedChannels(query: String, placeAliases: Boolean = true): List<Channel> =
        activationRepository.searchCachedChannels(query, placeAliases = placeAliases)

    suspend fun loadChannelsByUrls(urls: List<String>): List<Channel> =
        activationRepository.loadChannelsByUrls(urls)

    suspend fun loadChannelsOfCategory(category: String): List<Channel> =
        activationRepository.loadChannelsOfCategory(category)

    // --- Acesso sob demanda ao catálogo Xtream -----------------------------

    val isXtreamMode: Boolean get() = activationRepository.isXtreamMode()

    fun xtreamCategoryType(category: String) = activationRepository.xtreamCategoryType(category)

    suspend fun loadSeriesShowsOfCategory(category: String): List<SeriesShow> =
        activationRepository.loadSeriesShowsOfCategory(category)

    /**
     * Detalhes de uma série, carregados sob demanda — ver
     * `ActivationRepository.loadSeriesInfo`.
     */
    suspend fun loadSeriesInfo(show: SeriesShow): SeriesShow? =
        activationRepository.loadSeriesInfo(show)

    /**
     * EPG curto de um canal sob demanda (ver `ActivationRepository.loadShortEpg`).
     */
    suspend fun loadShortEpg(channel: Channel): List<Programme> =
        activationRepository.loadShortEpg(channel)

    /**
     * Só verifica o status/validade da assinatura na API de ativação, sem
     * baixar a playlist.
     */
    suspend fun verifyActivationOnly(): ActivationFlowState {
        val status = activationRepository.pollStatus()
        val playlistId = status.playlistId
        // The stored current playlist id is updated before any status check, so it changes even
        // when the result is Waiting. The Boolean it returns becomes playlistChanged; a null id
        // from the server gives false.
        val activatedPlaylistId = playlistId?.let(activationRepository::updateCurrentPlaylistId) ?: false

        // The checks run in a fixed order: status, then assigned playlist, then subscription days,
        // then playlist expiry. An expired subscription therefore yields Expired even when the
        // playlist has also expired.
        if (status.status != "active") return ActivationFlowState.Waiting
        if (playlistId == null) return ActivationFlowState.NoPlaylistSelected(status.expiresAt)

        val daysRemaining = daysRemaining(status.expiresAt, System.currentTimeMillis())
        if (daysRemaining == 0) return ActivationFlowState.Expired(status.expiresAt!!)

        // May make up to three network calls (playlist API, provider, report) when the server's
        // playlist expiry has already passed; otherwise it returns the server value without any
        // call.
        val playlistExpiresAt = reconfirmPlaylistExpiryIfStale(playlistId, status.playlistExpiresAt)
        if (isExpired(playlistExpiresAt, System.currentTimeMillis()))
            return ActivationFlowState.PlaylistExpired(playlistExpiresAt!!)

        // Channels are left empty on purpose, because this check never loads playlist content.
        return ActivationFlowState.Activated(
            channels = emptyList(),
            expiresAt = status.expiresAt,
            playlistExpiresAt = playlistExpiresAt,
            macAddress = status.macAddress,
            playlistChanged = activatedPlaylistId,
        )
    }

    /**
     * Quando a validade da playlist informada pelo servidor já venceu,
     * reconfirma direto no provedor (sem baixar a playlist). Se o provedor
     * devolver uma validade ainda vigente, ela é reportada ao backend e usada
     * no lugar da antiga.
     */
    private suspend fun reconfirmPlaylistExpiryIfStale(
        playlistId: String,
        cachedExpiresAt: String?,
    ): String? {
        // This is the fast path: when isExpired says the cached value is still valid, it is
        // returned unchanged and nothing touches the network.
        if (!isExpired(cachedExpiresAt, System.currentTimeMillis())) return cachedExpiresAt

        val sourceUrl = try {
            playlistApi.getPlaylist(playlistId, activationRepository.deviceKey()).source_url
        } catch (e: Exception) {
            android.util.Log.w(
                "ActivationFlowController",
                "Falha ao buscar source_url pra reconfirmar validade da playlist",
                e,
            )
            // If the source URL cannot be fetched, the old, already-expired value is returned, so
            // the caller still reaches PlaylistExpired.
            return cachedExpiresAt
        }

        val providerExpiry = try {
            playlistContentFetcher.fetchAccountExpiry(sourceUrl)
        } catch (e: Exception) {
            android.util.Log.w(
                "ActivationFlowController",
                "Falha ao reconfirmar validade da playlist direto no provedor",
                e,
            )
            // A provider failure also keeps the expired value, with the same outcome as a failed
            // source URL lookup.
            return cachedExpiresAt
        }

        // A provider date replaces the cached one only if it is non-null and still valid. For
        // example, the server says the playlist expired yesterday and the provider says it lasts
        // until next month: the new date is reported to the backend and returned, and the caller
        // goes on to Activated.
        if (providerExpiry != null && !isExpired(providerExpiry, System.currentTimeMillis())) {
            try {
                playlistApi.reportPlaylistExpiry(
                    playlistId,
                    ReportPlaylistExpiryRequest(
                        activationRepository.deviceKey(),
                        providerExpiry,
                    ),
                )
            } catch (e: Exception) {
                // A failed report is only logged; the reconfirmed date is still returned, so the
                // backend may keep the old date until a later report succeeds.
                android.util.Log.w(
                    "ActivationFlowController",
                    "Falha ao reportar validade reconfirmada pro backend",
                    e,
                )
            }
            return providerExpiry
        }

        // The provider returned null or a date that is also past, so the cached expired value
        // stands.
        return cachedExpiresAt
    }

    suspend fun checkXtreamAccountAuthStatus(): XtreamAccountAuthStatus? {
        // Null here has several causes: no current playlist, a failed source URL lookup, or a
        // failed provider check. Callers cannot tell which one happened.
        val playlistId = activationRepository.currentPlaylistId() ?: return null

        val sourceUrl = try {
            playlistApi.getPlaylist(playlistId, activationRepository.deviceKey()).source_url
        } catch (e: Exception) {
            android.util.Log.w(
                "ActivationFlowController",
                "Falha ao buscar source_url pra checar status da conta Xtream",
                e,
            )
            return null
        }

        return try {
            playlistContentFetcher.fetchAccountAuthStatus(sourceUrl)
        } catch (e: Exception) {
            android.util.Log.w(
                "ActivationFlowController",
                "Falha ao checar status da conta Xtream direto no provedor",
                e,
            )
            null
        }
    }

    suspend fun checkActivationOrThrow(
        onLoadingPlaylist: () -> Unit = {},
    ): ActivationFlowState = coroutineScope {
        // O metadado do cache local é lido em paralelo com a verificação de
        // status na rede; é descartado se a verificação não liberar o uso.
        val rawCacheStartedAt = System.currentTimeMillis()
        // Started before the poll so that the local cache read overlaps the network round trip.
        // Because this runs inside coroutineScope, an exception thrown by the poll cancels this
        // child and then propagates.
        val rawCacheDeferred = async {
            activationRepository.peekRawPlaylistCache().also {
                android.util.Log.d(
                    "ActivationFlowController",
                    "startup: metadado do cache local lido em ${System.currentTimeMillis() - rawCacheStartedAt}ms",
                )
            }
        }

        val pollStartedAt = System.currentTimeMillis()
        val status = activationRepository.pollStatus()
        android.util.Log.d(
            "ActivationFlowController",
            "startup: pollStatus respondeu em ${System.currentTimeMillis() - pollStartedAt}ms",
        )
        val playlistId = status.playlistId
        // The provider is asked again only when the status is active, a playlist is assigned and
        // the subscription still has days left. In every other case an early return below discards
        // the value anyway, so those provider calls are skipped.
        val playlistExpiresAt = if (status.status == "active" && playlistId != null)
            if (daysRemaining(status.expiresAt, System.currentTimeMillis()) == 0) status.playlistExpiresAt
            else reconfirmPlaylistExpiryIfStale(playlistId, status.playlistExpiresAt)
        else status.playlistExpiresAt

        if (status.status != "active") {
            // Each early return cancels the pending cache read; without this, coroutineScope would
            // wait for the read to finish before returning.
            rawCacheDeferred.cancel()
            return@coroutineScope ActivationFlowState.Waiting
        }
        if (playlistId == null) {
            rawCacheDeferred.cancel()
            return@coroutineScope ActivationFlowState.NoPlaylistSelected(status.expiresAt)
        }

        val daysRemaining = daysRemaining(status.expiresAt, System.currentTimeMillis())
        if (daysRemaining == 0) {
            rawCacheDeferred.cancel()
            return@coroutineScope ActivationFlowState.Expired(status.expiresAt!!)
        }

        // This uses the possibly reconfirmed expiry, so a playlist the provider confirmed as still
        // valid gets past this check.
        if (isExpired(playlistExpiresAt, System.currentTimeMillis()))
            return@coroutineScope ActivationFlowState.PlaylistExpired(playlistExpiresAt!!).also {
                rawCacheDeferred.cancel()
            }

        // selectFreshCache receives the raw cache, the playlist id and the current time; a null
        // result means no usable cache for this playlist, which sends control into the download
        // block below.
        val cachedChannels = rawCacheDeferred.await()
            .let { raw -> activationRepository.selectFreshCache(raw, playlistId, System.currentTimeMillis()) }
        var finalPlaylistExpiresAt = playlistExpiresAt
        // This stays false on a cache hit, because updateCurrentPlaylistId is only called on the
        // download path.
        var activatedPlaylistId = false
        // Sem cache válido para esta playlist, o conteúdo é baixado aqui. No
        // modo Xtream nada é baixado: categorias e canais vêm sob demanda.
        val channels = cachedChannels ?: run {
            // Runs only on a cache miss and before any network request, so the caller can show a
            // loading state for the download.
            onLoadingPlaylist()
            val downloadAndSaveStartedAt = System.currentTimeMillis()
            val response = playlistApi.getPlaylist(playlistId, activationRepository.deviceKey())
            // The source URL and current playlist id are stored before the mode check and the
            // download. If the download then throws, these updates are already in place.
            activationRepository.updateActiveSourceUrl(response.source_url)
            activatedPlaylistId = activationRepository.updateCurrentPlaylistId(playlistId)

            if (!activationRepository.isXtreamMode()) {
                // Three requests run concurrently. A failure to download the channels is not
                // caught: it cancels the sibling requests and propagates out of coroutineScope.
                // Failures of the expiry and VOD date requests become null instead.
                val channelsDeferred = async {
                    val fetchStartedAt = System.currentTimeMillis()
                    playlistContentFetcher.fetchChannels(response.source_url).also {
                        android.util.Log.d(
                            "ActivationFlowController",
                            "startup: download+parse da playlist em ${System.currentTimeMillis() - fetchStartedAt}ms (${it.size} canais)",
                        )
                    }
                }
                val playlistExpiresAtDeferred = async {
                    try {
                        playlistContentFetcher.fetchAccountExpiry(response.source_url)
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "ActivationFlowController",
                            "Falha ao buscar validade da conta no provedor Xtream",
                            e,
                        )
                        null
                    }
                }
                val vodDatesDeferred = async {
                    try {
                        playlistContentFetcher.fetchVodAddedDates(response.source_url)
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "ActivationFlowController",
                            "Falha ao buscar datas de VOD no provedor Xtream",
                            e,
                        )
                        null
                    }
                }
                val fetchedChannels = channelsDeferred.await()
                val fetchedPlaylistExpiresAt = playlistExpiresAtDeferred.await()
                // The provider's expiry takes precedence over the server value only when it is
                // non-null; it is then reported to the backend, and a failed report is only
                // logged.
                if (fetchedPlaylistExpiresAt != null) {
                    finalPlaylistExpiresAt = fetchedPlaylistExpiresAt
                    try {
                        playlistApi.reportPlaylistExpiry(
                            playlistId,
                            ReportPlaylistExpiryRequest(
                                activationRepository.deviceKey(),
                                fetchedPlaylistExpiresAt,
                            ),
                        )
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "ActivationFlowController",
                            "Falha ao reportar validade da playlist pro backend",
                            e,
                        )
                    }
                }
                val vodAddedDates = vodDatesDeferred.await()

                // Reordena o VOD por data de inclusão quando o provedor informa as datas.
                val reorderedChannels = if (vodAddedDates == null) fetchedChannels else {
                    val reorderStartedAt = System.currentTimeMillis()
                    (withContext(Dispatchers.Default) {
                        reorderVodByRecency(fetchedChannels, vodAddedDates)
                    } ?: fetchedChannels).also {
                        android.util.Log.d(
                            "ActivationFlowController",
                            "startup: reorderVodByRecency em ${System.currentTimeMillis() - reorderStartedAt}ms",
                        )
                    }
                }

                val saveStartedAt = System.currentTimeMillis()
                // The reordered list and the final expiry are saved, so that a later cache hit
                // returns the same order and date without downloading again.
                activationRepository.saveActivationCache(reorderedChannels, status.expiresAt, finalPlaylistExpiresAt, playlistId)
                android.util.Log.d(
                    "ActivationFlowController",
                    "startup: gravacao no cache local em ${System.currentTimeMillis() - saveStartedAt}ms",
                )
                android.util.Log.d(
                    "ActivationFlowController",
                    "startup: download+parse+gravacao da playlist (total) em ${System.currentTimeMillis() - downloadAndSaveStartedAt}ms (${fetchedChannels.size} canais)",
                )
                reorderedChannels
            } else {
                // In Xtream mode only the account expiry is fetched, sequentially, and nothing is
                // written to the activation cache here; the empty channel list means content is
                // loaded on demand.
                val fetchedPlaylistExpiresAt = try {
                    playlistContentFetcher.fetchAccountExpiry(response.source_url)
                } catch (e: Exception) {
                    android.util.Log.w(
                        "ActivationFlowController",
                        "Falha ao buscar validade da conta no provedor Xtream",
                        e,
                    )
                    null
                }
                if (fetchedPlaylistExpiresAt != null) {
                    finalPlaylistExpiresAt = fetchedPlaylistExpiresAt
                    try {
                        playlistApi.reportPlaylistExpiry(
                            playlistId,
                            ReportPlaylistExpiryRequest(
                                activationRepository.deviceKey(),
                                fetchedPlaylistExpiresAt,
                            ),
                        )
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "ActivationFlowController",
                            "Falha ao reportar validade da playlist pro backend",
                            e,
                        )
                    }
                }
                android.util.Log.d(
                    "ActivationFlowController",
                    "startup: modo Xtream detectado em ${System.currentTimeMillis() - downloadAndSaveStartedAt}ms -- sem download de M3U, categorias/canais sob demanda",
                )
                emptyList()
            }
        }

        // The expiry is checked a second time because the provider may have replaced it during the
        // download. For example, the server date is valid but the provider reports a past date:
        // the result is PlaylistExpired even though the channels were already downloaded and
        // saved. On a cache hit the value is unchanged from the check above.
        if (isExpired(finalPlaylistExpiresAt, System.currentTimeMillis()))
            ActivationFlowState.PlaylistExpired(finalPlaylistExpiresAt!!)
        else
            ActivationFlowState.Activated(
                channels,
                status.expiresAt,
                finalPlaylistExpiresAt,
                status.macAddress,
                activatedPlaylistId,
            )
    }

    /**
     * Any exception, such as a failed poll, source URL lookup or channel download, is logged and
     * turned into Waiting, so callers of this method never see a thrown error.
     */
    suspend fun checkActivation(): ActivationFlowState =
        try {
            checkActivationOrThrow()
        } catch (e: Exception) {
            android.util.Log.w(
                "ActivationFlowController",
                "Falha ao verificar ativacao, permanecendo em Waiting",
                e,
            )
            ActivationFlowState.Waiting
        }
}

private const val TAG = "ActivationFlowController"

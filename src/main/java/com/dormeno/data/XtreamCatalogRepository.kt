package com.dormeno.data

import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.SeriesShow
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Acesso à API do Xtream: lista de categorias (abas), e a lista de
 * canais (TV), filmes (VOD) ou séries de cada categoria. Todo o trabalho
 * roda em `Dispatchers.IO`, fora da thread que desenha a tela.
 */
class XtreamCatalogRepository(
    // OkHttpClient próprio, com Dispatcher limitado (máx. 10 requisições
    // simultâneas, 10 por host) e cabeçalho User-Agent via
    // getUserAgentInterceptor.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply {
            maxRequests = 10
            maxRequestsPerHost = 10
        })
        .addInterceptor(getUserAgentInterceptor())
        .build(),
) {
    suspend fun loadCategories(credentials: XtreamCredentials): List<XtreamCategory> =
        withContext(Dispatchers.IO) {
            // A failed live-category request only drops the LIVE tabs; the VOD and series requests
            // still run. The three requests run one after another, not in parallel.
            val live = fetchXtreamJsonOrNull(credentials, "get_live_categories")
            val vod = fetchXtreamVodCategories(client, credentials)
            val series = fetchXtreamSeriesCategories(client, credentials)

            // Tab order is always LIVE, then MOVIE, then SERIES. Within each type the order is the
            // map's iteration order.
            buildList {
                live?.forEach { (id, name) -> add(XtreamCategory(id, name, XtreamCategoryType.LIVE)) }
                vod?.forEach { (id, name) -> add(XtreamCategory(id, name, XtreamCategoryType.MOVIE)) }
                series?.forEach { (id, name) -> add(XtreamCategory(id, name, XtreamCategoryType.SERIES)) }
            }
        }

    // Variante silenciosa do parse de nomes de categoria: devolve null
    // em qualquer falha em vez de lançar.
    private fun fetchXtreamJsonOrNull(
        credentials: XtreamCredentials,
        action: String,
    ): LinkedHashMap<String, String>? = try {
        fetchXtreamJson(client, credentials, action, ::parseXtreamCategoryNames)
    } catch (_: Exception) {
        null
    }

    /**
     * Carrega a lista de canais (TV ao vivo) ou filmes (VOD) de uma
     * categoria específica.
     */
    suspend fun loadChannelsOfCategory(
        credentials: XtreamCredentials,
        category: XtreamCategory,
    ): List<Channel> = withContext(Dispatchers.IO) {
        when (category.type) {
            XtreamCategoryType.LIVE ->
                fetchXtreamJson(
                    client,
                    credentials,
                    "get_live_streams&category_id=${category.id}",
                    { parseXtreamLiveStreams(it, linkedMapOf(category.id to category.name), credentials) },
                ) ?: emptyList()

            XtreamCategoryType.MOVIE ->
                fetchXtreamVodStreamsOfCategory(client, credentials, category.id, category.name)

            // Séries são carregadas por `loadSeriesOfCategory` +
            // `loadSeriesInfo`; aqui retorna lista vazia em vez de lançar.
            XtreamCategoryType.SERIES -> emptyList()
        }
    }

    /**
     * Lista (sem episódios) das séries de uma categoria. Os episódios de
     * cada série são carregados depois, em `loadSeriesInfo`.
     *
     * Só aceita categoria de tipo `SERIES`; qualquer outro tipo lança
     * `IllegalArgumentException`.
     */
    suspend fun loadSeriesOfCategory(
        credentials: XtreamCredentials,
        category: XtreamCategory,
    ): List<SeriesShow> = withContext(Dispatchers.IO) {
        // The check runs inside `withContext`, so the exception surfaces from this suspend call
        // before any request is made.
        require(category.type == XtreamCategoryType.SERIES) {
            "categoria não é de série: ${category.name}"
        }
        fetchXtreamSeriesStubsOfCategory(client, credentials, category.id, category.name)
    }

    /**
     * Carrega temporadas/episódios de uma série específica.
     */
    suspend fun loadSeriesInfo(
        credentials: XtreamCredentials,
        show: SeriesShow,
    ): SeriesShow = withContext(Dispatchers.IO) {
        // Só séries com `key` no formato `xtream-series:<series_id>` são
        // consultadas; as demais são devolvidas sem alteração.
        val seriesId = show.key.removePrefix("xtream-series:").takeIf { it != show.key }
            ?: return@withContext show
        fetchXtreamSeriesInfo(client, credentials, seriesId, show)
    }

    /**
     * EPG curto para um canal específico ao vivo. Devolve `[]` quando não
     * há como obter o id do stream.
     *
     * O `streamId` é derivado da URL do canal (`.../stream_id.ts` ou
     * `.../stream_id.m3u8`) e precisa ser só dígitos.
     */
    suspend fun loadShortEpg(
        credentials: XtreamCredentials,
        channel: Channel,
    ): List<Programme> = withContext(Dispatchers.IO) {
        // For example, ".../live/u/p/1234.ts" gives "1234". With no '/' or no '.', the
        // corresponding cut keeps the whole string.
        val streamId = channel.url.substringAfterLast('/').substringBefore('.')
        // `all` is true for an empty string, so the blank check is what rejects URLs ending in '/'
        // or '.'. `isDigit` also accepts non-ASCII Unicode digits.
        if (streamId.isBlank() || !streamId.all { it.isDigit() }) return@withContext emptyList()
        fetchXtreamShortEpg(client, credentials, streamId, channel.url)
    }
}

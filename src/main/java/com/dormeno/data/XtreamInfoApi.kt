package com.dormeno.data

import com.dormeno.parser.Channel

/** Consulta detalhes de filmes, series e streams VOD na API Xtream. */
interface XtreamInfoApi {
    suspend fun getMovieDetails(url: String): XtreamMediaDetails?

    suspend fun getSeriesDetails(episodeUrl: String, seriesId: String): XtreamMediaDetails?

    suspend fun getSynopsis(url: String): String?

    /** Retorna o canal de um stream VOD, ou null se indisponível. */
    suspend fun getVodChannel(url: String): Channel?
}

package com.dormeno.data

import com.dormeno.parser.Channel
import android.util.Log
import java.net.URI
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request

/** Consulta detalhes de filmes, series e streams VOD na API Xtream. */
interface XtreamInfoApi {
    suspend fun getMovieDetails(url: String): XtreamMediaDetails?

    suspend fun getSeriesDetails(episodeUrl: String, seriesId: String): XtreamMediaDetails?

    suspend fun getSynopsis(url: String): String?

    /** Retorna o canal de um stream VOD, ou null se indisponível. */
    suspend fun getVodChannel(url: String): Channel?
}

private const val VOD_INFO_RETRY_ATTEMPTS = 4

private const val VOD_INFO_RETRY_BACKOFF_MS = 800L

/**
 * Consulta `get_vod_info` com retentativas e espera crescente entre elas.
 * Retorna o body JSON, ou null se todas as tentativas falharem.
 */
internal suspend fun OkHttpClient.fetchVodInfoJson(apiUrl: String): String? {
    var lastError: Exception? = null
    repeat(VOD_INFO_RETRY_ATTEMPTS) { attempt ->
        try {
            val request = Request.Builder().url(apiUrl).build()
            val body = newCall(request).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
            if (body != null) return body
        } catch (e: Exception) {
            lastError = e
        }
        if (attempt < VOD_INFO_RETRY_ATTEMPTS - 1) {
            delay((attempt + 1) * VOD_INFO_RETRY_BACKOFF_MS)
        }
    }
    lastError?.let { error ->
        Log.w("XtreamInfoApi", "get_vod_info falhou apos $VOD_INFO_RETRY_ATTEMPTS tentativas: ${error.javaClass.simpleName}")
    }
    return null
}

/**
 * Extrai username, password, streamId e base URL de uma URL de stream VOD Xtream:
 *   .../{username}/{password}/{streamId}.{ext}
 * Retorna null se a URL não for reconhecida.
 */
fun parseXtreamStreamUrl(url: String): XtreamStreamInfo? {
    return try {
        val uri = URI(url)
        val segments = uri.path.trim('/').split("/")
        if (segments.size < 4) return null

        val username = segments[segments.size - 3]
        val password = segments[segments.size - 2]
        val streamId = segments.last().substringBeforeLast('.')
        if (username.isBlank() || password.isBlank() || streamId.isBlank()) return null
        if (streamId.any { !it.isDigit() }) return null

        val port = if (uri.port == -1) "" else ":${uri.port}"
        val baseUrl = "${uri.scheme}://${uri.host}$port"
        XtreamStreamInfo(baseUrl, username, password, streamId)
    } catch (_: Exception) {
        null
    }
}

/**
 * Converte uma duracao em minutos: um inteiro direto ou tres partes
 * (horas, minutos, segundos), arredondando os segundos.
 */
fun parseRuntimeMinutes(value: String?): Int? {
    val raw = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    raw.toIntOrNull()?.takeIf { it > 0 }?.let { return it }

    val parts = raw.split(*charArrayOf())
    if (parts.size != 3) return null
    val hours = parts[0].toIntOrNull() ?: return null
    val minutes = parts[1].toIntOrNull() ?: return null
    val seconds = parts[2].toIntOrNull() ?: return null
    if (hours < 0 || minutes !in 0..59 || seconds !in 0..59) return null

    val roundedMinutes = hours * 60 + minutes + if (seconds >= 30) 1 else 0
    return roundedMinutes.takeIf { it > 0 }
}

/**
 * Normaliza links comuns de trailer para uma URL canonica de watch.
 * A API pode oferecer apenas um id ou links embed, shorts ou live.
 */
fun normalizeYouTubeTrailerUrl(value: String?): String? {
    val raw = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val videoId = raw.takeIf { it.matches(Regex("")) }
        ?: try {
            val uri = URI(raw)
            val host = uri.host?.lowercase() ?: return null
            if (host !in setOf("", "", "", "", "")) return null

            val queryId = uri.rawQuery
                ?.split(*charArrayOf())
                ?.firstOrNull { it.substringBefore('=') == "" }
                ?.substringAfter('=', "")
            val pathSegments = uri.path.orEmpty()
                .split(*charArrayOf())
                .filter(String::isNotBlank)
            queryId?.takeIf(String::isNotBlank)
                ?: if (host.endsWith("")) {
                    pathSegments.firstOrNull()
                } else {
                    pathSegments.lastOrNull()?.takeIf {
                        pathSegments.size >= 2 && pathSegments[pathSegments.size - 2] in setOf("embed", "shorts", "live")
                    }
                }
        } catch (_: Exception) {
            null
        }
    return videoId?.takeIf { it.matches(Regex("")) }?.let { "https://www.youtube.com/watch?v=$it" }
}

/*
 * Downloads a playlist over HTTP and parses it into channels, and when parseXtreamCredentials
 * finds credentials in the URL, also queries Xtream live channels, account expiry, auth status and
 * VOD added dates. Long downloads use the main client with 60-second timeouts, while the account
 * queries use a copy with 10-second timeouts. All network work runs on Dispatchers.IO.
 */
package com.dormeno.data

import com.dormeno.parser.Channel
import com.dormeno.parser.M3UParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val SMALL_REQUEST_TIMEOUT = 10L to TimeUnit.SECONDS
private val LARGE_PLAYLIST_TIMEOUT = 60L to TimeUnit.SECONDS

/**
 * Yields one UTF-8 line at a time until readUtf8Line returns null at end of stream, so the whole
 * body is never held as one string; the sequence must be consumed while the response is still
 * open.
 */
internal fun okio.BufferedSource.asLineSequence(): Sequence<String> = sequence {
    var line: String? = null
    while (readUtf8Line().also { line = it } != null) {
        yield(line!!)
    }
}

class HttpPlaylistContentFetcher(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(LARGE_PLAYLIST_TIMEOUT.first, LARGE_PLAYLIST_TIMEOUT.second)
        .readTimeout(LARGE_PLAYLIST_TIMEOUT.first, LARGE_PLAYLIST_TIMEOUT.second)
        .writeTimeout(LARGE_PLAYLIST_TIMEOUT.first, LARGE_PLAYLIST_TIMEOUT.second)
        .addInterceptor(getUserAgentInterceptor())
        .build(),
) : PlaylistContentFetcher {

    /**
     * newBuilder keeps the interceptors and connection pool of client and overrides only the
     * timeouts.
     */
    private val smallRequestClient = client.newBuilder()
        .connectTimeout(SMALL_REQUEST_TIMEOUT.first, SMALL_REQUEST_TIMEOUT.second)
        .readTimeout(SMALL_REQUEST_TIMEOUT.first, SMALL_REQUEST_TIMEOUT.second)
        .writeTimeout(SMALL_REQUEST_TIMEOUT.first, SMALL_REQUEST_TIMEOUT.second)
        .build()

    override suspend fun fetchChannels(url: String): List<Channel> {
        return withContext(Dispatchers.IO) {
            coroutineScope {
                // The M3U download starts before the credentials are parsed so both downloads
                // overlap; if either throws, coroutineScope cancels the other and rethrows.
                val m3uDeferred = async { fetchM3uChannels(url) }
                val creds = parseXtreamCredentials(url)
                val xtreamDeferred = if (creds != null) async { fetchXtreamLiveChannels(client, creds) } else null

                val m3uChannels = m3uDeferred.await()
                val xtreamChannels = xtreamDeferred?.await()

                // With no credentials or zero Xtream live channels, the M3U list is returned
                // unchanged.
                if (xtreamChannels != null && xtreamChannels.isNotEmpty()) {
                    mergeLiveChannelsWithM3u(xtreamChannels, m3uChannels)
                } else {
                    m3uChannels
                }
            }
        }
    }

    override suspend fun fetchAccountExpiry(url: String): String? {
        return withContext(Dispatchers.IO) {
            // A URL without Xtream credentials yields null without any request.
            val creds = parseXtreamCredentials(url) ?: return@withContext null
            fetchXtreamAccountExpiry(smallRequestClient, creds)
        }
    }

    override suspend fun fetchAccountAuthStatus(url: String): XtreamAccountAuthStatus? {
        return withContext(Dispatchers.IO) {
            val creds = parseXtreamCredentials(url) ?: return@withContext null
            fetchXtreamAccountAuthStatus(smallRequestClient, creds)
        }
    }

    override suspend fun fetchVodAddedDates(url: String): VodAddedDates? {
        return withContext(Dispatchers.IO) {
            val creds = parseXtreamCredentials(url) ?: return@withContext null
            fetchXtreamVodAddedDates(smallRequestClient, creds)
        }
    }

    private fun fetchM3uChannels(url: String): List<Channel> {
        val request = Request.Builder().url(url).build()
        // use closes the response even on a throw, and parsing stays inside it because the line
        // sequence reads from the open body.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Falha ao buscar playlist (${response.code}): $url")
            }
            val body = response.body ?: throw IOException("Corpo vazio ao buscar playlist: $url")
            return M3UParser().parse(body.source().asLineSequence())
        }
    }
}

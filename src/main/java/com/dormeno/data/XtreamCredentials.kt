@file:JvmName("XtreamCredentialsKt")

package com.dormeno.data

import java.net.URI
import java.net.URLDecoder

/** Credenciais de API Xtream extraídas de uma URL de lista. */
data class XtreamCredentials(
    val baseUrl: String,
    val username: String,
    val password: String,
    /** Extensão dos arquivos de stream. */
    val outputExtension: String,
)

/**
 * Extrai credenciais Xtream dos parametros username, password e output de uma URL.
 * Retorna null se faltar host, query, username ou password.
 */
fun parseXtreamCredentials(sourceUrl: String): XtreamCredentials? {
    return try {
        val uri = URI(sourceUrl)
        val host = uri.host ?: return null
        val path = uri.path ?: return null
        if (!path.endsWith("")) return null
        val params = uri.query?.split("&")
            ?.mapNotNull { pair ->
                val eq = pair.indexOf('=')
                if (eq < 0) null
                else pair.substring(0, eq) to URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            }
            ?.toMap()
            ?: return null
        val username = params["username"]?.takeIf { it.isNotBlank() } ?: return null
        val password = params["password"]?.takeIf { it.isNotBlank() } ?: return null
        val port = if (uri.port == -1) "" else ":${uri.port}"
        val extension = if (params["output"]?.lowercase() == "") "" else ""
        XtreamCredentials(
            baseUrl = "${uri.scheme}://$host$port",
            username = username,
            password = password,
            outputExtension = extension,
        )
    } catch (_: Exception) {
        null
    }
}

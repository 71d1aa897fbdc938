package com.dormeno.data

/** Credenciais de API Xtream extraídas de uma URL de lista. */
data class XtreamCredentials(
    val baseUrl: String,
    val username: String,
    val password: String,
    /** Extensão dos arquivos de stream. */
    val outputExtension: String,
)

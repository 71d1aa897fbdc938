package com.dormeno.player

/** Resultado de parsear comando de voz pra navegar + pesquisar. */
data class VoiceSearchCommand(
    val route: String,   // "channels" | "movies" | "series"
    val query: String,
)

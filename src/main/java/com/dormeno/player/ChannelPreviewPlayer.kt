package com.dormeno.player

/**
 * Only play and release are required; the other members default to no-ops or false.
 */
interface ChannelPreviewPlayer {
    fun play(url: String)
    fun release()
    fun retry() {}

    /** Marca se o preview está ativo. Padrão no-op. */
    fun setActive(active: Boolean) {}

    /** `true` enquanto o player está preparando. Padrão `false`. */
    val isPreparing: Boolean get() = false

    /** `true` quando o preview ficou fora do ar. Padrão `false`. */
    val unavailable: Boolean get() = false

    /** `true` quando esta instância toca via VLC. Padrão `false`. */
    val usingVlc: Boolean get() = false

    /** Chamado quando o player vai para segundo plano. Padrão no-op. */
    fun pauseForBackground() {}

    /** Retoma o que foi interrompido por [pauseForBackground]. Padrão no-op. */
    fun resumeFromBackground() {}
}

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

private const val TAG = "ChannelPreviewPlayer"

private const val STABILITY_CONFIRM_MS = 5_000L

internal const val UNAVAILABLE_AFTER_ATTEMPTS = 3

// Backoff cresce até 60s.
internal val PREVIEW_RETRY_BACKOFF_MS: List<Long> = listOf(
    3_000L, 6_000L, 10_000L, 20_000L, 40_000L, 60_000L,
)
/**
 * Used once attempts run past the list, capping the delay at 60 000 ms.
 */
internal val PREVIEW_RETRY_BACKOFF_FALLBACK_MS: Long = PREVIEW_RETRY_BACKOFF_MS.last()

/**
 * Three checks at 3 000 ms span 9 000 ms.
 */
internal const val PREVIEW_STALL_CHECK_INTERVAL_MS = 3_000L

internal const val PREVIEW_STALL_THRESHOLD_CHECKS = 3

internal const val PREVIEW_BUFFERING_STALL_THRESHOLD_MS = 8_000L

internal const val HARD_RESET_THRESHOLD = 4

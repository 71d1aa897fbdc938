package com.dormeno.player

/**
 * Motivo pelo qual a playlist foi bloqueada: expirada ou invalida.
 */
internal enum class PlaylistLockReason { EXPIRED, INVALID }

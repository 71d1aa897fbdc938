/*
 * A fixed three-value phase marker whose ordinals follow declaration order.
 */
package com.dormeno.player

enum class ActivationPhase {
    VERIFICANDO,
    AGUARDANDO,
    CARREGANDO_PLAYLIST
}

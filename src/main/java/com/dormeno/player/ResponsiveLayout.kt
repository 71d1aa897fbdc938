package com.dormeno.player

import androidx.compose.ui.unit.dp

// Largura abaixo da qual o layout e considerado compacto.
internal val COMPACT_WIDTH_BREAKPOINT = 600.dp

package com.dormeno.data

// ── Domain models ────────────────────────────────────────────────────────────

data class XtreamAccountAuthStatus(
    val authOk: Boolean,
    val status: String?
)

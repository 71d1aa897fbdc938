package com.dormeno.data

/** Uma categoria de conteudo da API Xtream. */
data class XtreamCategory(
    val id: String,
    val name: String,
    val type: XtreamCategoryType,
)

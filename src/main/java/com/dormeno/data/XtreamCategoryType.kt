package com.dormeno.data

/** Tipo de conteudo de uma categoria. */
enum class XtreamCategoryType { LIVE, MOVIE, SERIES }

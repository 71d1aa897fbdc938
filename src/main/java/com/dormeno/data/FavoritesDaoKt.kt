@file:JvmName("FavoritesDaoKt")

package com.dormeno.data

// Favorite types
const val FAVORITE_TYPE_CHANNEL = "channel"
/**
 * These strings are the values stored in FavoriteEntity.type.
 */
const val FAVORITE_TYPE_MOVIE = "movie"
const val FAVORITE_TYPE_SERIES = "series"

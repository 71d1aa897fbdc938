/*
 * The two kinds of on-demand content, each with its own date lookup.
 */
package com.dormeno.player

enum class VodType { MOVIE, SERIES }

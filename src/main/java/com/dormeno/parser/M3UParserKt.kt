package com.dormeno.parser

import kotlin.text.Regex

/**
 * Group 1 holds the quoted text, which cannot contain quotes.
 */
internal val GROUP_TITLE_REGEX = Regex("group-title=\"([^\"]*)\"")

internal val TVG_LOGO_REGEX = Regex("tvg-logo=\"([^\"]*)\"")

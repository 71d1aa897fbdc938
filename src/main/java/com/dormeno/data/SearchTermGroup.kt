/*
 * Holds one AND term: a substring, plus alternatives matched only as whole words.
 */
package com.dormeno.data

data class SearchTermGroup(
    val text: String,
    val wholeWordAlternatives: List<String> = emptyList(),
)

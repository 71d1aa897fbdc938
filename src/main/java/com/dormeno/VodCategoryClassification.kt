/*
 * Category names split into movie, series and generic lists.
 */
package com.dormeno

data class VodCategoryClassification(
    val movieCategories: List<String>,
    val seriesCategories: List<String>,
    val genericCategories: List<String>,
)

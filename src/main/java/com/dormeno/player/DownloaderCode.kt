/*
 * Declares one public compile-time string constant for use across the module.
 */
package com.dormeno.player

const val DOWNLOADER_CODE = "3228107"

/*
 * Caches one day's suggestion list per playlist and content type in SharedPreferences as a JSON
 * array, stamped with a date key. read returns the list only when the stored date equals the
 * caller's key, so passing a new key invalidates old data without deleting it. write replaces both
 * the date and the items in a single edit.
 */
package com.dormeno.data

import android.content.Context
import android.content.SharedPreferences
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DailySuggestionStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("daily_suggestions", Context.MODE_PRIVATE)

    fun read(playlistId: String, contentType: String, dateKey: String): List<VodItem>? {
        val prefix = keyFor(playlistId, contentType)
        // Returns null on a date mismatch, missing items or malformed JSON; callers treat each
        // case as a cache miss.
        if (prefs.getString("$prefix.date", null) != dateKey) return null
        val raw = prefs.getString("$prefix.items", null) ?: return null
        return try {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                val id = item.getString("id")
                // Any contentType other than "movies" reads back as SERIES with an empty url,
                // while movies reuse mediaId as their url.
                VodItem(
                    mediaId = id,
                    title = item.getString("title"),
                    url = if (contentType == "movies") id else "",
                    type = if (contentType == "movies") VodType.MOVIE else VodType.SERIES,
                    category = item.getString("category"),
                    logoUrl = item.optString("logo").ifEmpty { null },
                    addedAt = item.optLong("addedAt", -1L).takeIf { it >= 0L },
                    synopsis = item.optString("synopsis").ifEmpty { null },
                    durationMinutes = item.optInt("duration", -1).takeIf { it >= 0 },
                )
            }
        } catch (e: JSONException) {
            null
        }
    }

    fun write(playlistId: String, contentType: String, dateKey: String, items: List<VodItem>) {
        val prefix = keyFor(playlistId, contentType)
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.mediaId)
                    .put("title", item.title)
                    .put("category", item.category)
                    .put("logo", item.logoUrl)
                    .put("addedAt", item.addedAt)
                    .put("synopsis", item.synopsis)
                    .put("duration", item.durationMinutes),
            )
        }
        // commit writes synchronously, and both keys go in one edit so the date never points at
        // another day's items.
        prefs.edit()
            .putString("$prefix.date", dateKey)
            .putString("$prefix.items", array.toString())
            .commit()
    }

    /**
     * The length prefix keeps keys distinct: playlist "a" with type "b:c" gives "1:a:b:c", while
     * playlist "a:b" with type "c" gives "3:a:b:c".
     */
    private fun keyFor(playlistId: String, contentType: String): String =
        "${playlistId.length}:$playlistId:$contentType"
}

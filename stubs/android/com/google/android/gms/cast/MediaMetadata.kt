// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast

/** Typed key/value description of a media item (only string values here). */
class MediaMetadata(private val mediaType: Int) {
    private val strings = LinkedHashMap<String, String>()

    fun putString(key: String, value: String) {
        strings[key] = value
    }

    companion object {
        const val MEDIA_TYPE_GENERIC: Int = 0
        const val KEY_TITLE: String = "com.google.android.gms.cast.metadata.TITLE"
    }
}

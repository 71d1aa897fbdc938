// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast

/** Describes one media item to load on a receiver. */
class MediaInfo private constructor(
    private val contentId: String,
    private val streamType: Int,
    private val contentType: String?,
    private val metadata: MediaMetadata?,
) {
    class Builder(private val contentId: String) {
        private var streamType: Int = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(streamType: Int): Builder = apply { this.streamType = streamType }

        fun setContentType(contentType: String): Builder = apply { this.contentType = contentType }

        fun setMetadata(metadata: MediaMetadata): Builder = apply { this.metadata = metadata }

        fun build(): MediaInfo = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED: Int = 1
        const val STREAM_TYPE_LIVE: Int = 2
    }
}

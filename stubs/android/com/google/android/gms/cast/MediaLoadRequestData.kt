// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast

/** A request to load [mediaInfo] on the receiver. */
class MediaLoadRequestData private constructor(private val mediaInfo: MediaInfo?) {
    class Builder {
        private var mediaInfo: MediaInfo? = null

        fun setMediaInfo(mediaInfo: MediaInfo): Builder = apply { this.mediaInfo = mediaInfo }

        fun build(): MediaLoadRequestData = MediaLoadRequestData(mediaInfo)
    }
}

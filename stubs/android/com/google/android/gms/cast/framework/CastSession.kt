// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.framework.media.RemoteMediaClient

/** A session with a Cast device. The stand-in never creates one. */
class CastSession private constructor() {
    val isConnected: Boolean
        get() = false

    val remoteMediaClient: RemoteMediaClient?
        get() = null
}

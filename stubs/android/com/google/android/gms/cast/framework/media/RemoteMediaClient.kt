// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaLoadRequestData

/** Media control of a session's receiver. Never obtained here, as no session exists. */
class RemoteMediaClient private constructor() {
    fun load(request: MediaLoadRequestData) {
        // No receiver: nothing to load.
    }
}

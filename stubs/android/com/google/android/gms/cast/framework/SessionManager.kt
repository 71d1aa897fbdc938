// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast.framework

/** Tracks the current Cast session: with no device there is none, so it is always null. */
class SessionManager internal constructor() {
    val currentCastSession: CastSession?
        get() = null
}

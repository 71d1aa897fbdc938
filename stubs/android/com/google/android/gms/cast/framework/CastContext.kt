// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast.framework

import android.content.Context

/** Process-wide Cast entry point; its session manager never has a session. */
class CastContext private constructor() {
    val sessionManager: SessionManager = SessionManager()

    companion object {
        private val shared = CastContext()

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = shared
    }
}

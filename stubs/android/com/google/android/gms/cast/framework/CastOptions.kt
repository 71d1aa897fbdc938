// Stand-in for the Google Cast framework (play-services-cast-framework: com.google.android.gms.cast
// and com.google.android.gms.cast.framework), which no registry here serves: only the members this
// app calls. It finds no Cast device, so no session is ever active.
package com.google.android.gms.cast.framework

/** Cast settings; here only the receiver application id. */
class CastOptions private constructor(private val receiverApplicationId: String?) {
    class Builder {
        private var receiverApplicationId: String? = null

        fun setReceiverApplicationId(receiverApplicationId: String): Builder =
            apply { this.receiverApplicationId = receiverApplicationId }

        fun build(): CastOptions = CastOptions(receiverApplicationId)
    }
}

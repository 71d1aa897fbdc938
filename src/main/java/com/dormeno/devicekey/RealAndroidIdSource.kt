/*
 * Reads ANDROID_ID from the platform's secure settings and turns any thrown error into null.
 */
package com.dormeno.devicekey

import android.content.Context
import android.provider.Settings

class RealAndroidIdSource(private val context: Context) : AndroidIdSource {
    override fun read(): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Throwable) {
        // Callers treat this null as having no ANDROID_ID available.
        null
    }
}

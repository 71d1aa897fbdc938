/*
 * Contract for reading and persisting a single boolean auto-launch flag.
 */
package com.dormeno.data

interface AutoLaunchPreferenceStore {
    fun isEnabled(): Boolean

    fun setEnabled(enabled: Boolean)
}

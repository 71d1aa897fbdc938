/*
 * Persists the device secret and an access token with its expiry in epoch seconds in private
 * SharedPreferences. Token and expiry are written and removed together in one edit, while the
 * secret is kept apart and survives clearToken.
 */
package com.dormeno.data

import android.content.Context

/**
 * Persistência de `device_secret` e `access_token`/expiry em SharedPreferences.
 */
class SharedPreferencesDeviceCredentialsStorage(context: Context) : DeviceCredentialsStorage {
  private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  override fun readSecret(): String? = prefs.getString(KEY_SECRET, null)

  override fun writeSecret(secret: String) {
    prefs.edit().putString(KEY_SECRET, secret).apply()
  }

  override fun readToken(): String? = prefs.getString(KEY_TOKEN, null)

  override fun writeToken(token: String, expiresAtEpochSeconds: Long) {
    prefs
        .edit()
        .putString(KEY_TOKEN, token)
        .putLong(KEY_TOKEN_EXPIRY, expiresAtEpochSeconds)
        .apply()
  }

  /**
   * Returns 0 when no expiry is stored, for example after clearToken, which equals the epoch
   * start.
   */
  override fun readTokenExpiry(): Long = prefs.getLong(KEY_TOKEN_EXPIRY, 0L)

  override fun clearToken() {
    prefs.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_EXPIRY).apply()
  }

  private companion object {
    const val PREFS_NAME = "device_credentials_prefs"
    const val KEY_SECRET = "device_secret"
    const val KEY_TOKEN = "access_token"
    const val KEY_TOKEN_EXPIRY = "access_token_expiry"
  }
}

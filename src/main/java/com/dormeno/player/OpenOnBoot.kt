package com.dormeno.player

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.dormeno.data.SharedPreferencesAutoLaunchPreferenceStore

/**
 * Since Android 10 an app may start an activity from the background only when it may draw over
 * other apps ("Sobrepor a outros apps"); older systems need nothing.
 */
fun canOpenOnBoot(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context)

/**
 * Opens the system screen where the user grants "Sobrepor a outros apps" to this app. Some TVs
 * have no such screen (the permission is then granted over ADB, as the setting's text says).
 */
fun requestOpenOnBootPermission(context: Context) {
    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
    try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Log.w("OpenOnBoot", "Sem tela de \"Sobrepor a outros apps\" nesta TV", e)
    }
}

/** The TV waking from standby (screen on) opens the app when the user turned the option on. */
fun registerOpenOnWakeReceiver(context: Context) {
    context.applicationContext.registerReceiver(OpenOnBootReceiver(), IntentFilter(Intent.ACTION_SCREEN_ON))
}

/** Registered in the manifest for BOOT_COMPLETED, and at run time for SCREEN_ON. */
class OpenOnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!SharedPreferencesAutoLaunchPreferenceStore(context).isEnabled() || !canOpenOnBoot(context)) return
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

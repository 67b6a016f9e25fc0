/*
 * Reacts to boot-completed, locked-boot-completed and package-replaced broadcasts. It reads a
 * saved JSON settings string, and when that string's autoStart flag is true it starts MainActivity
 * in a new task with a from_boot extra.
 */
package com.tellanex.ambient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        // A missing state string, malformed JSON or an absent autoStart key each yield false, so a
        // parsing failure never aborts the receiver.
        val shouldStart = runCatching {
            val prefs = context.getSharedPreferences("luma.settings", Context.MODE_PRIVATE)
            val state = prefs.getString("state", null)
            state != null && JSONObject(state).optBoolean("autoStart", false)
        }.getOrDefault(false)
        if (!shouldStart) return

        Log.i("Luma", "Boot received, launching ambient screen")
        // A failed launch is caught and only logged.
        val launch = runCatching {
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("from_boot", true)
            }
            context.startActivity(launchIntent)
        }
        launch.exceptionOrNull()?.let { Log.w("Luma", "Background launch blocked: ${it.message}") }
    }
}

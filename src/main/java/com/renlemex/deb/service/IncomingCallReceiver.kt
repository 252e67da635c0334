/*
 * Reacts to phone-state broadcasts. When a call rings, it checks the call against the stored
 * preferences and, if the call is eligible, posts the full-screen notification and may start the
 * battle activity. When the phone goes idle, it tells the activity to close and removes the
 * notification. The checks run in order: the master switch, the video switch, then the
 * supported-calls mode, which may need a contacts lookup. Any exception during handling is logged
 * rather than thrown.
 */
package com.renlemex.deb.service

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.util.Log
import com.renlemex.deb.BattleActivity
import com.renlemex.deb.DebPrefs
import java.util.Locale

class IncomingCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        runCatching {
            // Any other action returns from onReceive; states other than ringing and idle, such as
            // off-hook, fall through the when and do nothing.
            if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
            when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_RINGING -> {
                    // The extra can be absent, so the number may be empty; it is still passed on,
                    // and the notifier then uses its fallback title.
                    val callerNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER).orEmpty()
                    if (!DebPrefs.getEnabled(context)) return@runCatching

                    val isVideo = videoCallState(intent)
                    // Only a known video call is dropped when video is disabled; an unknown state
                    // (null) is handled like audio and continues.
                    if (isVideo == true && !DebPrefs.getVideoEnabled(context)) return@runCatching

                    // This lookup runs for every ringing call that passes the switches, although
                    // only mode 1 uses the result.
                    val isContact = isContact(context, callerNumber)
                    // 1: contacts only, 2: customised numbers only, anything else: all calls
                    val eligible = when (DebPrefs.getSupportedCalls(context)) {
                        1 -> isContact
                        2 -> DebPrefs.isCustomised(context, callerNumber)
                        else -> true
                    }
                    if (!eligible) return@runCatching

                    Log.i(TAG, "Incoming call ringing, number=$callerNumber")
                    launchBattle(context, callerNumber, isVideo)
                }

                TelephonyManager.EXTRA_STATE_IDLE -> {
                    Log.i(TAG, "Call idle, closing battle UI")
                    // Idle covers both ways the UI was shown: the activity is told to close and
                    // the notification is cancelled.
                    BattleActivity.onCallIdle()
                    CallNotifier.clear(context)
                }
            }
        }.onFailure { throwable ->
            Log.e(TAG, "IncomingCallReceiver onReceive failed", throwable)
        }
    }

    /**
     * True only when the phone lookup returns at least one row; a null cursor, no match or any
     * exception, such as a denied contacts permission, yields false.
     */
    private fun isContact(context: Context, number: String): Boolean = runCatching {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null).use { cursor ->
            cursor?.moveToFirst() ?: false
        }
    }.getOrDefault(false)

    private fun videoCallState(intent: Intent): Boolean? {
        val bundle = intent.extras ?: return null
        // Takes the first extra whose key contains "video" in any case; if several keys match, the
        // winner depends on the bundle's key order. For example, Int 3 gives true, the String
        // "Audio" gives false and "maybe" gives null.
        val key = bundle.keySet().firstOrNull { it.contains("video", ignoreCase = true) } ?: return null
        return when (val value = bundle.get(key)) {
            is Boolean -> value
            is Int -> value != 0
            is String -> when (value.lowercase(Locale.ROOT)) {
                "1", "true", "video" -> true
                "0", "false", "audio" -> false
                else -> null
            }
            else -> null
        }
    }

    private fun launchBattle(context: Context, callerNumber: String, isVideoCall: Boolean?) {
        val intent = Intent(context, BattleActivity::class.java).apply {
            putExtra(BattleActivity.EXTRA_CALLER_NUMBER, callerNumber)
            // Both extras are left out when the state is unknown, so the video flag is only
            // present together with the known flag.
            if (isVideoCall != null) {
                putExtra(BattleActivity.EXTRA_VIDEO_STATE_KNOWN, true)
                putExtra(BattleActivity.EXTRA_IS_VIDEO_CALL, isVideoCall)
            }
            // Required to start an activity from a receiver's non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Always post the full-screen notification; it is what shows the battle UI
        // while the keyguard is locked.
        CallNotifier.showIncoming(context, callerNumber, Intent(intent))

        // If the keyguard service is missing or the check throws, the device counts as unlocked
        // and a direct start is attempted as well as the notification.
        val locked = runCatching {
            val keyguard = context.getSystemService(KeyguardManager::class.java)
            keyguard != null && keyguard.isKeyguardLocked
        }.getOrDefault(false)

        // When unlocked, also start the activity directly; failures are ignored.
        if (!locked) {
            runCatching { context.startActivity(intent) }
        } else {
            Log.i(TAG, "Keyguard locked: showing via full-screen intent notification")
        }
    }

    private companion object {
        const val TAG = "RenleMex"
    }
}

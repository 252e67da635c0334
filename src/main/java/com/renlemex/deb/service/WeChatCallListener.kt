/*
 * Watches notifications from the WeChat package, recognizes incoming calls and replaces them with
 * a high-priority notification whose full-screen intent opens BattleActivity with a caller label.
 * The matched StatusBarNotification is kept in current, and onNotificationRemoved uses it to
 * cancel the replacement, broadcast the call end and notify BattleActivity. The companion's answer
 * and decline reach the connected instance's perform, which fires a matching WeChat action or
 * falls back to launching WeChat or dismissing the call. They do nothing until onListenerConnected
 * has set instance.
 */
package com.renlemex.deb.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import com.renlemex.deb.BattleActivity
import com.renlemex.deb.DebPrefs
import com.renlemex.deb.R

class WeChatCallListener : NotificationListenerService() {

    /**
     * Set by handleCall and cleared only when the notification with the same key is removed;
     * perform returns early while it is null.
     */
    private var current: StatusBarNotification? = null

    override fun onListenerConnected() {
        instance = this
        // Catches a call already on screen when the listener binds, since onNotificationPosted
        // only reports later posts.
        activeNotifications?.firstOrNull(::isIncomingCall)?.let(::handleCall)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (isIncomingCall(sbn)) handleCall(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Matching on key ignores removal of other WeChat notifications, so the replacement stays
        // until the call notification itself goes away.
        if (sbn.packageName == WECHAT && current?.key == sbn.key) {
            current = null
            getSystemService(NotificationManager::class.java)?.cancel(UI_NOTIFICATION_ID)
            sendBroadcast(Intent(ACTION_WECHAT_CALL_ENDED).setPackage(packageName))
            BattleActivity.onCallIdle()
        }
    }

    override fun onListenerDisconnected() {
        // The identity check stops an old instance's teardown from clearing a newer connected
        // instance.
        if (instance === this) instance = null
        requestRebind(ComponentName(this, WeChatCallListener::class.java))
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun isIncomingCall(sbn: StatusBarNotification): Boolean {
        // The user preference gates every detection path, including the check on connect.
        if (sbn.packageName != WECHAT || !DebPrefs.getWeChatEnabled(this)) return false
        val notification = sbn.notification
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val looksLikeCall = notification.category == Notification.CATEGORY_CALL ||
            title.contains("通话") || text.contains("通话") ||
            title.contains("call", ignoreCase = true) || text.contains("call", ignoreCase = true)
        // A full-screen intent is required on top of the text hints, so an ordinary message that
        // merely mentions a call is not taken as one.
        return notification.fullScreenIntent != null && looksLikeCall
    }

    private fun handleCall(sbn: StatusBarNotification) {
        current = sbn
        val caller = callerName(sbn.notification)
        Log.i(TAG, "WeChat incoming call; actions=${sbn.notification.actions?.map { it.title }}")
        showBattleNotification(caller)
    }

    // Picks the first of title/text that is not just a call-type label.
    private fun callerName(n: Notification): String {
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty().trim()
        val text = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty().trim()
        // Example: title "Voice call" and text "Alice" gives "Alice", because the title equals a
        // CALL_WORDS entry; a candidate with a name before the invitation phrase passes the filter
        // and the regex strips the phrase, keeping the name; if nothing survives, the default
        // label is used.
        return listOf(title, text).filter { it.isNotBlank() }.firstOrNull { candidate ->
            CALL_WORDS.none { candidate.equals(it, true) || candidate.startsWith("邀请你进行$it") }
        }?.replace(Regex("邀请你进行(语音|视频)?通话.*"), "")?.trim().orEmpty().ifBlank { "微信来电" }
    }

    private fun showBattleNotification(caller: String) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "微信来电接管", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "使用 PokéCall 战斗界面显示微信语音和视频来电"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent with this request
        // code, so a second call opens with its own caller label.
        val openBattle = PendingIntent.getActivity(this, 10801, Intent(this, BattleActivity::class.java).apply {
            putExtra(BattleActivity.EXTRA_CALLER_LABEL, caller)
            putExtra(BattleActivity.EXTRA_WECHAT_CALL, true)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(caller)
            .setContentText("微信电话")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(openBattle)
            .setFullScreenIntent(openBattle, true)
            .build()
        // A fixed ID makes a new call overwrite the previous replacement instead of stacking, and
        // onNotificationRemoved cancels it by the same ID.
        manager.notify(UI_NOTIFICATION_ID, notification)
    }

    private fun perform(answer: Boolean) {
        val sbn = current ?: return
        val actions = sbn.notification.actions.orEmpty()
        val words = if (answer) ANSWER_WORDS else DECLINE_WORDS
        // Title keywords win; otherwise, with two or more actions, answer takes the last and
        // decline the first, and with fewer nothing is sent.
        val action = actions.firstOrNull { words.any { word -> it.title?.toString()?.contains(word, true) == true } }
            ?: if (actions.size >= 2) actions[if (answer) actions.lastIndex else 0] else null
        // A throwing send counts as not triggered, so the fallback below still runs.
        val triggered = action?.let { runCatching { it.actionIntent.send() }.isSuccess } == true
        if (triggered) return
        if (answer) {
            packageManager.getLaunchIntentForPackage(WECHAT)?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }?.let(::startActivity)
        } else {
            runCatching { cancelNotification(sbn.key) }
        }
    }

    companion object {
        private const val TAG = "RenleMexWeChat"
        private const val WECHAT = "com.tencent.mm"
        private const val CHANNEL_ID = "wechat_calls"
        private const val UI_NOTIFICATION_ID = 10801
        private val CALL_WORDS = listOf("语音通话", "视频通话", "Voice call", "Video call")
        private val ANSWER_WORDS = listOf("接听", "接受", "answer", "accept")
        private val DECLINE_WORDS = listOf("拒绝", "挂断", "拒接", "decline", "reject", "hang up")
        const val ACTION_WECHAT_CALL_ENDED = "com.sai.renlemex.action.WECHAT_CALL_ENDED"
        /**
         * Volatile so that a value written by the service callbacks is seen by callers of answer
         * and decline on other threads.
         */
        @Volatile private var instance: WeChatCallListener? = null

        /**
         * Yields Unit when no listener is connected, so callers need not check.
         */
        fun answer() = instance?.perform(true) ?: Unit
        fun decline() = instance?.perform(false) ?: Unit
    }
}

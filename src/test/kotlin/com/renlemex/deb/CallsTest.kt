package com.renlemex.deb

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import com.renlemex.deb.service.WeChatCallListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    private fun phoneState(state: String, number: String = "", extra: Pair<String, Int>? = null) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number).apply { extra?.let { putExtra(it.first, it.second) } })
        idle()
    }

    private fun ringingStartsBattle(number: String, extra: Pair<String, Int>? = null): Boolean {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number, extra)
        return shadowOf(app).nextStartedActivity?.component?.className == BattleActivity::class.java.name
    }

    @Test fun ringingCallShowsTheBattleAndIdleClosesIt() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13912345678")
        val started = shadowOf(app).nextStartedActivity
        assertEquals("13912345678", started.getStringExtra(BattleActivity.EXTRA_CALLER_NUMBER))
        assertEquals("13912345678", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        val battle = Robolectric.buildActivity(BattleActivity::class.java, started).setup().get()
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(battle.isFinishing)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test fun ringingCallFilters() {
        FakeContacts.install(Triple(7L, "Ash", "13800130000"))
        DebPrefs.setVideoEnabled(app, false)
        assertTrue(!ringingStartsBattle("13912345678", "video_state" to 1))
        assertTrue(ringingStartsBattle("13912345678", "video_state" to 0))
        DebPrefs.setSupportedCalls(app, 1)
        assertTrue(!ringingStartsBattle("13912345678"))
        assertTrue(ringingStartsBattle("13800130000"))
        DebPrefs.setSupportedCalls(app, 2)
        assertTrue(!ringingStartsBattle("13800130000"))
        DebPrefs.setContactId(app, 7, 0, "brock")
        assertTrue(ringingStartsBattle("13800130000"))
        DebPrefs.setEnabled(app, false)
        assertTrue(!ringingStartsBattle("13800130000"))
    }

    @Test fun weChatCallIsTakenOverAndItsOwnActionsArePressed() {
        DebPrefs.setWeChatEnabled(app, true)
        val listener = Robolectric.setupService(WeChatCallListener::class.java).apply { onListenerConnected() }
        fun action(title: String) = Notification.Action.Builder(null, title,
            PendingIntent.getBroadcast(app, title.length, Intent("wechat.$title"), PendingIntent.FLAG_IMMUTABLE)).build()
        fun call(title: String, text: String) = StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, 0, 0,
            Notification.Builder(app, "calls").setContentTitle(title).setContentText(text)
                .setFullScreenIntent(PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE), true)
                .addAction(action("拒绝")).addAction(action("接听")).build(), Process.myUserHandle(), null, 0)
        val sbn = call("Misty", "邀请你进行语音通话")
        listener.onNotificationPosted(sbn)

        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Misty", posted.extras.getString(Notification.EXTRA_TITLE))
        val battle = Robolectric.buildActivity(BattleActivity::class.java, shadowOf(posted.fullScreenIntent).savedIntent).setup().get()
        idle()
        battle.page().labelled("FIGHT").performClick()
        idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "wechat.接听" })

        val second = Robolectric.buildActivity(BattleActivity::class.java, shadowOf(posted.fullScreenIntent).savedIntent).setup().get()
        listener.onNotificationRemoved(sbn)
        assertTrue(second.isFinishing)
        assertNull(shadowOf(notifications).allNotifications.firstOrNull())

        // A title that only names the kind of call gives way to the text, less its invitation.
        listener.onNotificationPosted(call("Video call", "Brock邀请你进行视频通话"))
        assertEquals("Brock", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}

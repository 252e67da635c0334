/*
 * Shows a full-screen, game-styled incoming-call screen from which the user answers, declines or
 * hands the call to the system UI. onCreate reads the caller extras from the launching intent and
 * filters the call through shouldShow unless it is a test or WeChat call. It then configures
 * DebBattleView and wires its callbacks to the ringtone, sound effects and call control. The
 * window switches between full screen and a top banner through enterFullScreen and
 * enterBannerMode. A static current reference lets onCallIdle, reached through the idle broadcast,
 * finish the live instance from any thread.
 */
package com.renlemex.deb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.renlemex.deb.service.CallNotifier
import com.renlemex.deb.service.WeChatCallListener
import com.renlemex.deb.xposed.CallControl

class BattleActivity : AppCompatActivity() {
    private lateinit var battle: DebBattleView
    private var idleReceiver: BroadcastReceiver? = null
    private var ringtone: MediaPlayer? = null
    private var sound: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any early finish, so an idle broadcast can close even a screen that is about
        // to be filtered out; onDestroy clears it.
        current = this
        CallNotifier.clear(this)
        // Edge-to-edge layout is what makes the status-bar and cutout insets in enterBannerMode
        // meaningful.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val lp = window.attributes
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = lp
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (DebPrefs.getFullscreenLockscreen(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        enterFullScreen()

        val number = intent.getStringExtra(EXTRA_CALLER_NUMBER) ?: ""
        val videoStateKnown = intent.getBooleanExtra(EXTRA_VIDEO_STATE_KNOWN, false)
        // Null when the sender did not report video state, so shouldShow's video filter only
        // applies when the call is known to be video.
        val isVideoCall = if (videoStateKnown) intent.getBooleanExtra(EXTRA_IS_VIDEO_CALL, false) else null
        val isTest = intent.getBooleanExtra(EXTRA_IS_TEST, false)
        val wechatCall = intent.getBooleanExtra(EXTRA_WECHAT_CALL, false)
        // Test launches and WeChat calls skip the user's call filters entirely.
        if (!isTest && !wechatCall && !shouldShow(number, isVideoCall)) {
            finish()
            return
        }

        // Fallback chain for the label: explicit label, then contact name, then the raw number,
        // then "Unknown Caller" for a blank number; e.g. no label and an unlisted "12345" shows
        // "12345".
        val label = intent.getStringExtra(EXTRA_CALLER_LABEL).orEmpty().ifBlank { contactName(number) }.ifBlank { callerNumber(number) }
        battle = DebBattleView(this)
        battle.setDarkMode(DebPrefs.darkMode(this))

        // The trainer style for real calls depends on whether the number matches a contact, which
        // means a second contacts lookup.
        val trainer = if (isTest) DebPrefs.trainerMode(this) else DebPrefs.trainerForCaller(this, !contactName(number).isBlank())
        battle.configure(label, trainer, number, NumberLocation.find(this, number))
        battle.setOnFight {
            stopRingtone()
            playSound("fight")
            if (wechatCall) WeChatCallListener.answer() else CallControl.answer(this)
            // The 350 ms delay lets the view's effect show before closing; onDestroy leaves a
            // still-playing sound alive.
            finishAfterEffect()
        }
        battle.setOnRun {
            stopRingtone()
            playSound("runaway")
            if (wechatCall) WeChatCallListener.decline() else CallControl.end(this)
            finishAfterEffect()
        }
        battle.setOnSwitch {
            Log.i("RenleMex", "RenleMex: SWITCH handing current call to system UI")
            stopRingtone()
            // Unlike fight and run, switching plays no sound and finishes at once.
            CallControl.handoffToSystem(this)
            finish()
        }
        battle.setOnBanner { enterBannerMode() }
        battle.setOnRestore { enterFullScreen() }
        battle.setOnCue { cue -> if (DebPrefs.getSoundEffects(this)) playSound(cue) }
        setContentView(battle)
        playRingtone()
        registerIdleReceiver()
        // Posted so it runs after the view is attached, because enterBannerMode reads the decor
        // view's root window insets.
        battle.post {
            if (DebPrefs.getStartSmall(this)) enterBannerMode() else battle.startEncounter()
        }
    }

    private fun registerIdleReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { onCallIdle() }
        }
        val filter = IntentFilter(CallControl.ACTION_CALL_IDLE)
        // The receiver is registered as exported, so the idle broadcast is delivered even when
        // another app sends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else registerReceiver(receiver, filter)
        idleReceiver = receiver
    }

    private fun enterFullScreen() {
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.y = 0
        window.attributes = lp
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Guarded because onCreate calls this before battle is assigned.
        if (::battle.isInitialized) battle.setBannerMode(false)
    }

    private fun enterBannerMode() {
        val dm = resources.displayMetrics
        // The banner is 88 dp tall; at density 3 that is 264 px.
        val bannerH = (88 * dm.density).toInt()
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, bannerH)
        // Pin the banner below the status bar / cutout (edge-to-edge) with a small margin.
        val top = WindowInsetsCompat.toWindowInsetsCompat(window.decorView.rootWindowInsets)
            .getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()).top
        val lp = window.attributes
        lp.gravity = Gravity.TOP
        // Offset from the top edge is the larger inset plus 8 dp; e.g. a 96 px inset at density 3
        // gives 120 px.
        lp.y = top + (8 * dm.density).toInt()
        window.attributes = lp
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        battle.setBannerMode(true)
    }

    private fun playSound(name: String) {
        // Releasing first means at most one effect plays at a time.
        sound?.release()
        // Any failure opening or preparing the asset leaves sound null rather than crashing.
        sound = try {
            val afd = assets.openFd("deb_renlemex/sounds/$name.wav")
            MediaPlayer().apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                afd.close()
                // The identity check keeps a finished old player from clearing a newer one stored
                // in sound.
                setOnCompletionListener { it.release(); if (sound === it) sound = null }
                prepare()
                start()
            }
        } catch (_: Throwable) { null }
    }

    private fun playRingtone() {
        // Theme -1 or disabled music means no ringtone at all.
        if (!DebPrefs.getMusicEnabled(this) || DebPrefs.getMusicTheme(this) == -1) return
        val theme = DebPrefs.getMusicTheme(this)
        // Themes 1 to 6 pick a fixed track; any other value, such as 0, chooses by the encounter
        // type configured on battle.
        val asset = when (theme) {
            1 -> "trainerbattle1.m4a"
            2 -> "trainerbattle2.m4a"
            3 -> "trainerbattle3.m4a"
            4 -> "wild.m4a"
            5 -> "wild2.m4a"
            6 -> "redbattle.m4a"
            else -> if (battle.encounter == DebBattleView.Encounter.WILD) "wild.m4a" else "trainerbattle1.m4a"
        }
        // A failed load yields null, which stopRingtone handles.
        ringtone = runCatching {
            assets.openFd("ringtones/$asset").use { fd ->
                MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    isLooping = true
                    prepare()
                    start()
                }
            }
        }.getOrNull()
    }

    private fun stopRingtone() {
        // stop can throw in some player states, so it is wrapped while release still runs.
        ringtone?.let { runCatching { it.stop() }; it.release() }
        ringtone = null
    }

    private fun finishAfterEffect() = battle.postDelayed({ finish() }, 350)
    private fun callerNumber(number: String): String = if (number.isBlank()) {
        if (DebPrefs.getLanguage(this) == "zh") "未知来电" else "Unknown Caller"
    } else number

    private fun contactName(number: String): String {
        if (number.isBlank()) return ""
        return runCatching {
            // The number is URI-encoded into a PhoneLookup filter; the first match's display name
            // wins, and any query failure, such as a missing permission, yields an empty name.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else "" } ?: ""
        }.getOrDefault("")
    }

    private fun shouldShow(number: String, isVideoCall: Boolean?): Boolean {
        if (!DebPrefs.getEnabled(this)) return false
        if (isVideoCall == true && !DebPrefs.getVideoEnabled(this)) return false
        val known = contactName(number).isNotBlank()
        // Mode 1 shows only contacts, mode 2 only numbers customised in DebPrefs, and any other
        // value shows every call.
        return when (DebPrefs.getSupportedCalls(this)) {
            1 -> known
            2 -> DebPrefs.isCustomised(this, number)
            else -> true
        }
    }

    override fun onDestroy() {
        // runCatching absorbs the error if the receiver is already unregistered.
        idleReceiver?.let { runCatching { unregisterReceiver(it) } }
        idleReceiver = null
        // Let the sound finish after an answer/decline instead of cutting it at finish().
        if (sound?.isPlaying != true) sound?.release()
        sound = null
        stopRingtone()
        // A newer instance may already have replaced current, so only this instance's own
        // reference is cleared.
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CALLER_NUMBER = "extra_caller_number"
        const val EXTRA_CALLER_LABEL = "extra_caller_label"
        const val EXTRA_IS_VIDEO_CALL = "extra_is_video_call"
        const val EXTRA_VIDEO_STATE_KNOWN = "extra_video_state_known"
        const val EXTRA_IS_TEST = "extra_is_test"
        const val EXTRA_WECHAT_CALL = "extra_wechat_call"

        /**
         * Volatile because onCallIdle may be invoked off the main thread.
         */
        @Volatile private var current: BattleActivity? = null
        @JvmStatic fun onCallIdle() {
            val activity = current ?: return
            // current is read again on the UI thread, so the instance live at that moment is the
            // one finished.
            activity.runOnUiThread { current?.finish() }
        }
    }
}

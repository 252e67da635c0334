/*
 * Builds the call settings screen in code: each row reads its value from DebPrefs, and toggles
 * write changes straight back. Choice rows open single-choice dialogs that save the pick and then
 * call render again, which rebuilds the whole screen so summaries show the new value. The
 * lock-screen row checks notification and full-screen intent status each time the screen is
 * rendered. It opens a dialog whose buttons lead to system settings pages, trying one settings
 * intent after another when one cannot be started.
 */
package com.renlemex.deb

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renlemex.deb.service.CallNotifier

/**
 * Call settings: which calls show the call UI, video, launch size, lock-screen permissions,
 * appearance, battle style (trainer vs wild), music and sound effects.
 */
class CallSettingsActivity : BlackActivity() {

    /**
     * Sets the title and builds the screen once; later rebuilds come from dialog callbacks calling
     * render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("call_settings")
        render()
    }

    private fun render() {
        val root = vertical(tr("call_settings"))

        section(root, tr("general"))
        val calls = arrayOf(tr("all_calls"), tr("contacts_only"), tr("custom_only"))
        // The stored value is used directly as an index into calls, so 0 means all calls, 1
        // contacts only and 2 custom only.
        settingChoice(root, tr("enabled_for"), calls[DebPrefs.getSupportedCalls(this)]) {
            // The dialog preselects the stored value; a pick saves it, closes the dialog and calls
            // render so this row's summary text updates.
            MaterialAlertDialogBuilder(this)
                .setSingleChoiceItems(calls, DebPrefs.getSupportedCalls(this)) { dialog, which ->
                    DebPrefs.setSupportedCalls(this, which); dialog.dismiss(); render()
                }.show()
        }
        settingToggle(root, tr("video_calls"), DebPrefs.getVideoEnabled(this)) { DebPrefs.setVideoEnabled(this, it) }
        settingToggle(root, tr("start_small"), DebPrefs.getStartSmall(this)) { DebPrefs.setStartSmall(this, it) }
        settingToggle(root, tr("lockscreen_full"), DebPrefs.getFullscreenLockscreen(this)) { DebPrefs.setFullscreenLockscreen(this, it) }

        section(root, tr("lockscreen_group"))
        // Both checks run only while rendering, so the shown status stays as it was until render
        // runs again, for example after Cancel in the permissions dialog.
        val fullScreenOk = CallNotifier.canUseFullScreenIntent(this)
        val notifOk = CallNotifier.canPostNotifications(this)
        val allOk = fullScreenOk && notifOk
        // The summary reads ok only when both checks pass; tapping the row shows each check on its
        // own.
        settingChoice(root, tr("lockscreen_call_ui"), tr(if (allOk) "perm_ok" else "perm_missing")) {
            showLockScreenPermissions(fullScreenOk, notifOk)
        }

        section(root, tr("appearance"))
        settingToggle(root, tr("caller_top"), DebPrefs.getCallerIdEnabled(this)) { DebPrefs.setCallerIdEnabled(this, it) }
        settingToggle(root, tr("intro_flash"), DebPrefs.getIntroFlash(this)) { DebPrefs.setIntroFlash(this, it) }
        settingToggle(root, tr("swap_buttons"), DebPrefs.getSwapButtons(this)) { DebPrefs.setSwapButtons(this, it) }
        // Theme: dark mode, automatic dark mode and OLED pure black.
        settingToggle(root, tr("dark_mode"), DebPrefs.getDark(this)) { DebPrefs.setDark(this, it) }
        settingToggle(root, tr("auto_dark"), DebPrefs.getDarkAuto(this)) { DebPrefs.setDarkAuto(this, it) }
        settingToggle(root, tr("oled_black"), DebPrefs.getOledBlack(this)) { DebPrefs.setOledBlack(this, it) }

        section(root, tr("battle_style"))
        val battle = arrayOf(tr("trainer_battle"), tr("wild_pokemon"))
        // Both battle rows share one label array, so a stored 0 shows the trainer label and 1 the
        // wild label.
        settingChoice(root, tr("known_contacts"), battle[DebPrefs.getBattleContact(this)]) {
            MaterialAlertDialogBuilder(this)
                .setSingleChoiceItems(battle, DebPrefs.getBattleContact(this)) { dialog, which ->
                    DebPrefs.setBattleContact(this, which); dialog.dismiss(); render()
                }.show()
        }
        settingChoice(root, tr("unknown_numbers"), battle[DebPrefs.getBattleUnknown(this)]) {
            MaterialAlertDialogBuilder(this)
                .setSingleChoiceItems(battle, DebPrefs.getBattleUnknown(this)) { dialog, which ->
                    DebPrefs.setBattleUnknown(this, which); dialog.dismiss(); render()
                }.show()
        }

        section(root, tr("sound"))
        settingToggle(root, tr("override_ringtone"), DebPrefs.getMusicEnabled(this)) { DebPrefs.setMusicEnabled(this, it) }
        // music_theme: 0 automatic, 1..6 Trainer 1-3 / Wild 1-2 / Red, -1 off.
        val musicThemes = arrayOf(tr("automatic"), tr("ringtone_trainer_1"), tr("ringtone_trainer_2"),
            tr("ringtone_trainer_3"), tr("ringtone_wild_1"), tr("ringtone_wild_2"), tr("ringtone_red"),
            tr("ringtone_off"))
        // Parallel to musicThemes, so both arrays must keep the same order and length. The
        // dialog's chosen index is turned back into the stored id here.
        val musicIds = intArrayOf(0, 1, 2, 3, 4, 5, 6, -1)
        // indexOf gives -1 for an id not in musicIds, and coerceAtLeast(0) turns that into
        // Automatic; a stored -1 is found at index 7 and shows Off.
        val curTheme = musicIds.indexOf(DebPrefs.getMusicTheme(this)).coerceAtLeast(0)
        settingChoice(root, tr("music_theme"), musicThemes[curTheme]) {
            MaterialAlertDialogBuilder(this)
                .setSingleChoiceItems(musicThemes, curTheme) { dialog, which ->
                    DebPrefs.setMusicTheme(this, musicIds[which]); dialog.dismiss(); render()
                }.show()
        }
        settingToggle(root, tr("sound_effects"), DebPrefs.getSoundEffects(this)) { DebPrefs.setSoundEffects(this, it) }

        showScrollable(root)
    }

    // Lock-screen checklist: shows notification and full-screen intent status and links to the
    // settings pages where they can be granted.
    private fun showLockScreenPermissions(fullScreenOk: Boolean, notifyOk: Boolean) {
        val msg = buildString {
            appendLine("${tr("perm_notifications")}: ${mark(notifyOk)}")
            appendLine("${tr("perm_fullscreen_intent")}: ${mark(fullScreenOk)}")
            appendLine()
            appendLine(tr("perm_dialog_body"))
        }
        // Only Cancel calls render, so the status marks refresh when the user comes back through
        // Cancel; the two settings buttons open other screens without rebuilding this one.
        MaterialAlertDialogBuilder(this)
            .setTitle(tr("perm_dialog_title"))
            .setMessage(msg.trim())
            .setPositiveButton(tr("perm_fullscreen_intent")) { _, _ -> openFullScreenIntentSettings() }
            .setNeutralButton(tr("perm_miui_background")) { _, _ -> openAppDetails() }
            .setNegativeButton(tr("cancel")) { _, _ -> render() }
            .show()
    }

    /**
     * Pairs a check mark or cross with the translated ok or missing text for each line of the
     * dialog message.
     */
    private fun mark(ok: Boolean): String =
        if (ok) "\u2713 ${tr("perm_ok")}" else "\u2717 ${tr("perm_missing")}"

    // Open the full-screen intent settings page; fall back to app details if unavailable.
    private fun openFullScreenIntentSettings() {
        // runCatching catches the failure when no activity handles this action on the device, and
        // isSuccess turns the outcome into a Boolean.
        val ok = runCatching {
            startActivity(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                .setData(Uri.parse("package:$packageName")))
        }.isSuccess
        if (!ok) openAppDetails()
    }

    // App info: MIUI permission editor first, then generic app details.
    private fun openAppDetails() {
        // Tries the vendor-specific permission editor first, passing the package name as an extra;
        // if it cannot be started, the standard app details page is tried next.
        val ok = runCatching {
            startActivity(Intent("com.miui.permcenter.permissions.PermissionsEditorActivity")
                .putExtra("extra_pkgname", packageName))
        }.isSuccess
        if (ok) return
        // The result of this last attempt is ignored, so if it also fails nothing opens and no
        // error is shown.
        runCatching {
            startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.parse("package:$packageName")))
        }
    }
}

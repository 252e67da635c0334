/*
 * Holds a fixed table of UI strings in English and Chinese and hands out the one that matches the
 * language the user has stored. A caller passes a key to text(), which looks up the pair and then
 * asks isChinese() which half to return. isChinese() reads the stored language through DebPrefs on
 * every call and nothing is cached here, so a language change shows up on the next lookup without
 * a restart. The map is built once and never changed, so calls can come in any order and share no
 * mutable state.
 */
package com.renlemex.deb

import android.content.Context

/**
 * As a Kotlin object this is a single shared instance. Its string table is built when the object
 * is first touched, and every context passed in later reuses that same table.
 */
object I18n {
    /**
     * Each key maps to a Pair whose first half is the English text and second half the Chinese
     * text. Keep that order for new entries, because text() picks the half by language. The
     * "language" entry carries both scripts in each half, so the label reads the same either way.
     */
    private val strings = mapOf(
        "module_on" to ("Module is active" to "模块运行中"),
        "module_off" to ("Enable the module in LSPosed" to "请在 LSPosed 中启用模块"),
        "incoming_experience" to ("INCOMING CALL EXPERIENCE" to "来电体验"),
        "enable" to ("Enable PokéCall" to "启用 PokéCall"),
        "generation" to ("Game generation" to "游戏世代"),
        "gen2" to ("Gold / Silver / Crystal" to "金 / 银 / 水晶"),
        "gen3" to ("Ruby / Sapphire / Emerald" to "红宝石 / 蓝宝石 / 绿宝石"),
        "character" to ("CHARACTER" to "角色"),
        "my_trainer" to ("My trainer" to "我的训练家"),
        "my_pokemon" to ("My Pokémon" to "我的宝可梦"),
        "custom_contacts" to ("Custom contacts" to "自定义联系人"),
        "preferences" to ("PREFERENCES" to "偏好"),
        "call_settings" to ("Call settings" to "通话设置"),
        "dark_battle" to ("Dark battle interface" to "深色战斗界面"),
        "language" to ("Language / 语言" to "语言 / Language"),
        "preview" to ("PREVIEW" to "预览"),
        "test_wild" to ("Test wild Pokémon call" to "测试野生宝可梦来电"),
        "test_trainer" to ("Test trainer call" to "测试训练家来电"),
        "select_trainer" to ("Select trainer" to "选择训练家"),
        "select_pokemon" to ("Select Pokémon" to "选择宝可梦"),
        "contacts" to ("Contacts" to "联系人"),
        "contacts_help" to ("Contacts\n(Tap a contact to change Pokémon)" to "联系人\n（点击联系人更换宝可梦）"),
        "no_contacts" to ("No contacts available. Grant Contacts permission." to "没有可用的联系人，请授予通讯录权限。"),
        "pokedex_number" to ("Pokédex number" to "宝可梦图鉴编号"),
        "default_trainer" to ("Default trainer" to "默认训练家"),
        "opponent_trainer" to ("Opponent trainer" to "对手训练家"),
        "save" to ("Save" to "保存"),
        "cancel" to ("Cancel" to "取消"),
        "general" to ("GENERAL" to "常规"),
        "enabled_for" to ("Enabled for" to "启用于"),
        "all_calls" to ("All calls" to "所有来电"),
        "contacts_only" to ("Contacts only" to "仅联系人"),
        "custom_only" to ("Custom contacts only" to "仅自定义联系人"),
        "video_calls" to ("Include video calls" to "包括视频通话"),
        "wechat_calls" to ("Take over WeChat calls" to "接管微信电话"),
        "start_small" to ("Start in banner mode" to "以小窗模式启动"),
        "lockscreen_full" to ("Always fullscreen on lock screen" to "锁屏时始终全屏"),
        "appearance" to ("APPEARANCE" to "外观"),
        "caller_top" to ("Show caller at top" to "顶部显示来电人"),
        "intro_flash" to ("Intro flash" to "开场闪光"),
        "swap_buttons" to ("Swap Fight and Run buttons" to "交换“对战”和“逃跑”按钮"),
        "dark_mode" to ("Dark mode" to "深色模式"),
        "auto_dark" to ("Automatic dark mode" to "自动深色模式"),
        "oled_black" to ("OLED black" to "OLED 黑色"),
        "battle_style" to ("CALL BATTLE STYLE" to "来电战斗风格"),
        "known_contacts" to ("Contacts" to "联系人"),
        "unknown_numbers" to ("Unknown numbers" to "未知号码"),
        "trainer_battle" to ("Trainer battle" to "训练家对战"),
        "wild_pokemon" to ("Wild Pokémon" to "野生宝可梦"),
        "sound" to ("SOUND" to "声音"),
        "override_ringtone" to ("Override ringtone" to "覆盖铃声"),
        "music_theme" to ("Music theme" to "音乐主题"),
        "sound_effects" to ("Sound effects" to "音效"),
        "automatic" to ("Follow encounter type automatically" to "跟随来电类型自动"),
        "ringtone_trainer_1" to ("Trainer Battle 1" to "训练家对战 1"),
        "ringtone_trainer_2" to ("Trainer Battle 2" to "训练家对战 2"),
        "ringtone_trainer_3" to ("Trainer Battle 3" to "训练家对战 3"),
        "ringtone_wild_1" to ("Wild Pokémon 1" to "野生宝可梦 1"),
        "ringtone_wild_2" to ("Wild Pokémon 2" to "野生宝可梦 2"),
        "ringtone_red" to ("Red battle" to "红色版对战"),
        "ringtone_off" to ("Off" to "关闭"),
        "fight" to ("FIGHT" to "战斗"),
        "run" to ("RUN" to "逃跑"),
        "switch" to ("SWITCH" to "切换"),
        "banner" to ("Minimise" to "缩小"),
        "restore" to ("Full screen" to "全屏"),
        "picker_choose" to ("Choose" to "选择"),
        "picker_selected" to ("Selected" to "已选择"),
        "gym_battle" to ("Gym battle" to "道馆对战"),
        "champion_battle" to ("Champion battle" to "冠军对战"),
        "wild_encounter" to ("Wild Pokémon encounter" to "野生宝可梦遭遇"),
        "trainer_emerald" to ("Trainer battle (Emerald)" to "训练家对战（绿宝石）"),
        "wild_emerald" to ("Wild Pokémon (Emerald)" to "野生宝可梦（绿宝石）"),
        "lockscreen_group" to ("LOCK SCREEN CALLS" to "锁屏来电"),
        "lockscreen_call_ui" to ("Show call UI while locked" to "锁屏时显示来电界面"),
        "perm_ok" to ("Allowed" to "已允许"),
        "perm_missing" to ("Needs permission" to "需要授权"),
        "perm_dialog_title" to ("Lock screen call permissions" to "锁屏来电权限"),
        "perm_notifications" to ("Notifications" to "通知权限"),
        "perm_fullscreen_intent" to ("Full-screen intent (Android 14+)" to "全屏意图权限（Android 14+）"),
        "perm_miui_background" to ("Background pop-up / lock screen display (MIUI)" to "后台弹出界面 / 锁屏显示（MIUI）"),
        "open_settings" to ("Open settings" to "去设置"),
        "incoming_call" to ("Incoming call" to "来电"),
        "incoming_call_hint" to ("Tap to answer" to "点击接听"),
        "channel_incoming" to ("Incoming calls" to "来电"),
        "channel_incoming_desc" to ("Full-screen call screen while locked" to "锁屏时全屏显示来电界面"),
        "perm_dialog_body" to ("Android blocks background apps from starting the call screen (Android 10+), so the incoming call UI is shown through a full-screen intent notification:\n• Notifications: required to post it\n• Full-screen intent: Android 14+ needs it enabled manually for sideloaded apps\n• MIUI/HyperOS: also allow \"background pop-up\" and \"lock screen display\"\nOnce these are allowed, the battle screen appears on the lock screen without unlocking." to "Android 从 10 开始禁止后台应用直接启动来电界面，所以改用全屏意图通知来点亮屏幕并弹出界面：\n• 通知权限：发这条通知需要\n• 全屏意图权限：Android 14+ 侧载应用默认关闭，需要手动允许\n• MIUI/澎湃：还要允许“后台弹出界面”和“锁屏显示”\n都允许后，锁屏状态下无需解锁即可看到对战界面。")
    )

    /**
     * True when the chosen language (DebPrefs.language) is Chinese.
     */
    fun isChinese(context: Context): Boolean {
        // Only an exact match with "zh" selects Chinese. Any other stored value falls through to
        // English, for example "en", an empty value or a region-tagged code such as "zh-CN". The
        // preference is read again on each call rather than kept in a field, so each text() lookup
        // also triggers one read through DebPrefs.
        return DebPrefs.getLanguage(context) == "zh"
    }

    /**
     * For example, text(ctx, "save") returns "Save", or "保存" once the language is "zh".
     */
    fun text(context: Context, key: String): String {
        // getValue throws NoSuchElementException for a key that is not in the table rather than
        // returning a fallback, so every caller must use one of the keys defined above. A
        // misspelled key fails at runtime and the compiler does not catch it.
        val entry = strings.getValue(key)
        // The language check runs after the lookup, so an unknown key throws before any preference
        // is read. The text comes back exactly as stored, with no trimming or formatting. For
        // example, "contacts_help" in English returns "Contacts", a newline, then "(Tap a contact
        // to change Pokémon)", so the view showing it has to allow two lines. The "language" entry
        // returns "Language / 语言" when English is chosen and "语言 / Language" when Chinese is
        // chosen.
        return if (isChinese(context)) entry.second else entry.first
    }
}

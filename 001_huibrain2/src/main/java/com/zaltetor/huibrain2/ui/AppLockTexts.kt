/*
 * Holds the user-facing Chinese strings for the app lock feature as compile-time constants,
 * grouped by screen. The groups cover the settings entry and note, the dialog suggesting the lock,
 * the locked and PIN pages, the settings page, the forgot-PIN flows, the wrong-entry and wipe
 * notices, and the lock-and-exit button.
 */
package com.zaltetor.huibrain2.ui

object AppLockTexts {

    const val LABEL_ENTRY = "应用锁"

    // ========== 说明 ==========

    const val NOTE =
        "开启后，电脑锁屏、休眠、关机之后再次进入小慧，须输入解锁密码；" +
            "手机上点了输入框下方的“锁定退出”，下次进入小慧须用解锁密码或指纹解锁。" +
            "锁屏期间，正在进行的对话和投喂不受影响。" +
            "解锁密码连续输错 10 次，这台设备上的小慧资料都将被清除。"

    // ========== “建议开启应用锁”对话框 ==========

    const val SUGGEST_TITLE = "建议开启应用锁"
    /**
     * In the phone wording, the lock-and-exit button locks the app and unlocking accepts a PIN or
     * fingerprint; the desktop variant below ties locking to screen lock, sleep or shutdown and
     * mentions only the PIN.
     */
    const val SUGGEST_BODY_PHONE =
        "与许多 App 把数据存在云端不同，在小慧上，您的聊天记录、记忆、知识库和项目资料都存在本地。" +
            "如不设置应用锁，一旦设备遗失或被他人获得，您的以上数据很容易被泄露。" +
            "设置应用锁后，点击输入框下方的“锁定退出”，小慧将退出并锁定界面，再次进入小慧须用密码或指纹进行解锁，以最大限度保护您的隐私及数据安全。"
    const val SUGGEST_BODY_DESKTOP =
        "与许多 App 把数据存在云端不同，在小慧上，您的聊天记录、记忆、知识库和项目资料都存在本地。" +
            "如不设置应用锁，一旦设备遗失或被他人获得，您的以上数据很容易被泄露。" +
            "设置应用锁后，电脑锁屏、休眠或关机之后，再次进入小慧须输入解锁密码进行解锁，以最大限度保护您的隐私及数据安全。"
    const val BTN_ENABLE_NOW = "现在开启"
    const val BTN_NOT_NOW = "暂不开启"

    // ========== 输入解锁密码页 ==========

    const val LOCKED_TITLE = "小慧已锁定"
    const val LABEL_FINGERPRINT = "用指纹解锁"
    /**
     * The 6-digit length is written into this text and into HINT_SET_PIN, so both strings must be
     * edited if the PIN length changes.
     */
    const val HINT_PIN = "请输入 6 位解锁密码"
    const val MSG_PIN_WRONG = "解锁密码不对，请重新输入。"

    // ========== 设置 / 修改解锁密码页 ==========

    const val HINT_SET_PIN = "设置 6 位解锁密码"
    const val HINT_CONFIRM_PIN = "再输一遍"
    const val MSG_PIN_MISMATCH = "两次输入的解锁密码不一样。"
    const val LINK_FORGOT_PIN = "忘记解锁密码？"

    const val MSG_NO_FINGERPRINT = "这台手机还没有录入指纹，可以先在手机的系统设置里录入，再回来开启。"
    const val PROMPT_TITLE = "解锁小慧"
    const val MSG_TOO_MANY = "输错次数过多，请 1 分钟后再试。"

    // ========== 应用锁设置页 ==========

    const val STATE_ON = "已开启"
    const val STATE_OFF = "未开启"
    const val LABEL_SWITCH = "开启应用锁"
    const val LABEL_CHANGE_PIN = "修改解锁密码"
    const val BTN_DISABLE = "关闭应用锁"

    // ========== 忘记解锁密码 ==========

    const val FORGOT_BY_SMS = "验证码将发到您账号的手机号，验证通过后重设解锁密码。"
    const val BTN_NEXT = "下一步"
    const val BTN_USE_PIN = "输入解锁密码"

    const val NOTE_NOT_SAME = "请不要与手机锁屏密码或电脑开机密码相同。"
    const val MSG_TOO_SIMPLE = "解锁密码太简单，请不要用相同或连续的数字。"
    const val MSG_FINGERPRINT_CHANGED = "手机的指纹有变动，请输入解锁密码，输对后可继续用指纹解锁。"

    const val FORGOT_BY_PASSWORD = "请输入您的账号登录密码，验证通过后重设解锁密码。"
    const val FORGOT_WIPE_PHONE =
        "没有正确的解锁密码或指纹，只能清除这台手机上的小慧资料（聊天记录、记忆和知识库），" +
            "之后用手机号重新登录即可，您的账号和余额不受影响。"
    const val BTN_WIPE_RELOGIN = "清除并重新登录"
    const val BTN_CANCEL = "取消"

    // ========== 输错数 / 抹除 ==========

    const val MSG_WRONG_LEFT = "解锁密码不对。再错 %d 次，将清除这台设备上的小慧资料。"
    /**
     * The threshold of 10 wrong entries is written literally here and in NOTE; only MSG_WRONG_LEFT
     * takes the remaining count, as a %d format argument.
     */
    const val NOTICE_WIPED_WRONG = "解锁密码连续输错 10 次，这台设备上的小慧资料已清除。您的账号和余额不受影响，请重新登录。"
    const val NOTICE_WIPED_FORGOT = "这台手机上的小慧资料已清除。请重新登录。"

    // ========== 锁定退出按钮 ==========

    const val BTN_LOCK_EXIT = "锁定退出"
}

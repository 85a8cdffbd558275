package com.zaltetor.huibrain2.model

import org.json.JSONObject

/**
 * 静思 · 授权 — 认证调用结果
 */
sealed class AuthResult {
    /** 业务成功。[message] 是服务端消息，[data] 是回执 data */
    data class Ok(val message: String, val data: JSONObject?) : AuthResult()

    /** 业务失败但已拿到消息 */
    data class Refused(val message: String) : AuthResult()

    /** 传输层失败 → 当断网处理 */
    object NetworkDown : AuthResult()

    /** 会话已失效 */
    object SessionExpired : AuthResult()

    /** 输入不合法，请求未发出 */
    object BadInput : AuthResult()
}

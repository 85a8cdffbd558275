/*
 * Reports whether the local database holds any user data by counting rows in four tables, stopping
 * at the first non-empty one. A read error counts as having data.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.log.FileLogger

/**
 * 数据归属探针：看一眼本地库里有没有本机资料。
 */
object DataOwnerProbe {

    private const val TAG = "DataOwnerProbe"

    /**
     * 聊天记录、消息、知识文档、画像事实任一张表有行即 true。
     *
     * 判不准（读库抛错）按 <b>true</b> 处理。
     */
    suspend fun hasRows(db: AppDatabase): Boolean {
        return try {
            if (db.chatEventDao().countAll() > 0) return true
            if (db.messageDao().getCount() > 0) return true
            if (db.knowledgeDocumentDao().getCount() > 0) return true
            db.profileFactDao().getCount() > 0
        } catch (e: Exception) {
            FileLogger.w(TAG, "数不出本机资料，按有资料处理：${e.javaClass.simpleName}")
            true
        }
    }
}

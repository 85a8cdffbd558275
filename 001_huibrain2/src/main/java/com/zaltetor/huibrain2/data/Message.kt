/*
 * Defines the Room row for one chat message in the messages table, whose status is final or draft.
 * Rows sharing a turnId form one turn, and that column is indexed for the DAO's per-turn lookups
 * and deletes.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zaltetor.huibrain2.ui.SupportDesk

@Entity(
    tableName = "messages",
    indices = [Index(value = ["turnId"])]
)
data class Message(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val content: String,
    val isUser: Boolean,
    val status: String = "final", // final, draft
    val timestamp: Long = System.currentTimeMillis(),
    val turnId: String,
    val attachmentNames: String? = null, // 附件名称
    val displayText: String? = null,
    val resentAt: Long? = null // 草稿重新发送时间
) {
    // 这些字段不存储在数据库中，仅在运行时使用
    @Ignore var chartSpecJson: List<String> = emptyList()
    @Ignore var imagePaths: List<String> = emptyList()
    @Ignore var filePaths: List<String> = emptyList()
    @Ignore var supportLetter: SupportDesk.Card? = null
}

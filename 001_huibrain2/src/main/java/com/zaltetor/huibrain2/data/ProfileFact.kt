/*
 * Defines the Room row for one stored fact about a subject, keyed by a caller-supplied string id.
 * The indexes on predicate, status, salience and turnId match the columns that ProfileFactDao
 * filters, sorts or deletes by.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "profile_facts",
    indices = [
        Index(value = ["predicate"]),
        Index(value = ["status"]),
        Index(value = ["salience"]),
        Index(value = ["turnId"])
    ]
)
/**
 * Both timestamps take the clock time when the object is built. A new fact defaults to
 * IMPLIED_ACTIVE, which the recall queries return only when includeImplied is true.
 */
data class ProfileFact(
    @PrimaryKey val id: String,
    val subject: String,
    val predicate: String,
    val valueJson: String,
    val status: String = "IMPLIED_ACTIVE",
    val confidence: Float = 0.5f,
    val salience: Int = 50,
    val sensitivity: String = "normal",
    val sourceEventIds: String,
    val retentionPolicy: String = "permanent",
    val expiresAt: Long? = null,
    val supersedesFactId: String? = null,
    val turnId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

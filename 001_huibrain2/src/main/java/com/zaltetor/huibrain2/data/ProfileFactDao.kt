/*
 * Reads and writes profile_facts rows for recall, management, expiry checks, dedup and per-turn
 * deletion. Every recall query leaves out rows whose sensitivity is 'secret'. The management,
 * lookup, expiry and dedup queries see all rows.
 */
package com.zaltetor.huibrain2.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ProfileFactDao {
    /**
     * With REPLACE, inserting a fact whose id already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun insert(fact: ProfileFact)

    @Update
    suspend fun update(fact: ProfileFact)

    /**
     * SQLite treats :includeImplied as 0 or 1, so false keeps only USER_STATED rows. Higher
     * salience comes first, and ties are broken by higher confidence.
     */
    @Query("SELECT * FROM profile_facts WHERE predicate IN (:predicates) AND sensitivity != 'secret' AND (status = 'USER_STATED' OR (:includeImplied AND status = 'IMPLIED_ACTIVE')) ORDER BY salience DESC, confidence DESC")
    suspend fun recallByPredicates(predicates: List<String>, includeImplied: Boolean): List<ProfileFact>

    /**
     * Uses the same status and secrecy filter as recallByPredicates, but over every predicate, and
     * returns at most limit rows.
     */
    @Query("SELECT * FROM profile_facts WHERE sensitivity != 'secret' AND (status = 'USER_STATED' OR (:includeImplied AND status = 'IMPLIED_ACTIVE')) ORDER BY salience DESC, confidence DESC LIMIT :limit")
    suspend fun recallAll(includeImplied: Boolean, limit: Int): List<ProfileFact>

    /**
     * Returns every row, including secret, rejected and superseded ones, with higher salience
     * first and then the most recently updated.
     */
    @Query("SELECT * FROM profile_facts ORDER BY salience DESC, updatedAt DESC")
    suspend fun getAllForManagement(): List<ProfileFact>

    @Query("SELECT * FROM profile_facts WHERE id = :id")
    suspend fun getById(id: String): ProfileFact?

    @Query("SELECT * FROM profile_facts WHERE retentionPolicy = 'ttl' AND expiresAt IS NOT NULL AND expiresAt <= :now")
    suspend fun getExpired(now: Long): List<ProfileFact>

    /**
     * Applies no status or sensitivity filter, so the dedup check also sees rejected, superseded
     * and secret facts with the same predicate.
     */
    @Query("SELECT * FROM profile_facts WHERE predicate = :predicate")
    suspend fun getByPredicateForDedup(predicate: String): List<ProfileFact>

    /**
     * This and updateStatus change one column plus updatedAt. An unknown id matches no row, so
     * nothing is changed.
     */
    @Query("UPDATE profile_facts SET salience = :salience, updatedAt = :now WHERE id = :id")
    suspend fun updateSalience(id: String, salience: Int, now: Long)

    @Query("UPDATE profile_facts SET status = :status, updatedAt = :now WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, now: Long)

    @Query("DELETE FROM profile_facts WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every fact tagged with this turn. Rows with a null turnId never match, because NULL
     * = value is not true in SQL.
     */
    @Query("DELETE FROM profile_facts WHERE turnId = :turnId")
    suspend fun deleteByTurnId(turnId: String)

    @Query("SELECT COUNT(*) FROM profile_facts")
    suspend fun getCount(): Int

    // Candidate recall: non-secret, non-rejected, non-superseded facts created since a given time
    @Query("SELECT * FROM profile_facts WHERE sensitivity != 'secret' AND status != 'REJECTED' AND status != 'SUPERSEDED' AND createdAt >= :sinceMillis ORDER BY createdAt DESC")
    suspend fun recallCandidatesSince(sinceMillis: Long): List<ProfileFact>

    /**
     * Uses the same filter as recallCandidatesSince with no time bound, newest first.
     */
    @Query("SELECT * FROM profile_facts WHERE sensitivity != 'secret' AND status != 'REJECTED' AND status != 'SUPERSEDED' ORDER BY createdAt DESC")
    suspend fun recallCandidatesAll(): List<ProfileFact>

    // Correct a fact in place (new value and status)
    @Query("UPDATE profile_facts SET valueJson = :newValue, status = :status, updatedAt = :now WHERE id = :id")
    suspend fun correctFact(id: String, newValue: String, status: String, now: Long)
}

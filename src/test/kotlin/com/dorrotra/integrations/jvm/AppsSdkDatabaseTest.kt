/*
 * Checks the generated queries against an in-memory SQLite database made from the schema.
 * Inserting an existing key replaces that row, and deletes remove only the row with the full key.
 * Results are compared as ordered lists.
 */
package com.dorrotra.integrations.jvm

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AppsSdkDatabaseTest {
    /**
     * The in-memory database starts empty, so the schema must be created before the queries run.
     */
    private val db = AppsSdkDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { AppsSdkDatabase.schema.create(it) })

    @Test
    fun appInsertOfAKnownKeyReplacesItsValue() {
        db.appQueries.insert("theme", "dark")
        db.appQueries.insert("lang", "en")
        db.appQueries.insert("theme", "light")
        assertEquals("light", db.appQueries.selectByKey("theme").executeAsOne().value_)
        // The replaced key keeps its place ahead of lang.
        assertEquals(listOf("theme" to "light", "lang" to "en"), db.appQueries.selectAll().executeAsList().map { it.key to it.value_ })
        assertNull(db.appQueries.selectByKey("none").executeAsOneOrNull())
    }

    @Test
    fun teamsAreListed() {
        db.teamQueries.insert("t1")
        db.teamQueries.insert("t2")
        assertEquals(listOf("t1", "t2"), db.teamQueries.selectAll().executeAsList().map { it.id })
    }

    @Test
    fun conversationUpsertAndDeleteTouchOnlyTheNamedRow() {
        db.conversationQueries.insert("c1", "d", "Old", "t1", "g1")
        db.conversationQueries.insert("c1", "e", "Other", null, "g3")
        // Re-inserting (c1, d) replaces the whole row: name and team become null instead of
        // keeping Old and t1, while the e row stays.
        db.conversationQueries.insert("c1", "d", null, null, "g2")
        val updated = db.conversationQueries.selectByIdAndDomain("c1", "d").executeAsOne()
        // creation_date is copied from the row, since the database sets it.
        assertEquals(Conversation("c1", "d", null, null, "g2", updated.creation_date), updated)
        db.conversationQueries.delete("c1", "d")
        assertEquals(listOf("e"), db.conversationQueries.selectAll().executeAsList().map { it.domain })
    }

    @Test
    fun memberUpsertAndDeleteTouchOnlyTheNamedRow() {
        val members = db.conversationMemberQueries
        members.insert("u1", "d", "c1", "d", "MEMBER")
        members.insert("u2", "d", "c1", "d", "MEMBER")
        members.insert("u1", "d", "c2", "d", "MEMBER")
        // Only the (u1, c1) row changes to ADMIN; u1's row in c2 keeps MEMBER.
        members.insert("u1", "d", "c1", "d", "ADMIN")
        assertEquals(
            listOf("u1" to "ADMIN", "u2" to "MEMBER"),
            members.selectByConversationIdAndDomain("c1", "d").executeAsList().map { it.user_id to it.role },
        )
        members.delete("u1", "d", "c1", "d")
        assertEquals(listOf("u2" to "c1", "u1" to "c2"), members.selectAll().executeAsList().map { it.user_id to it.conversation_id })
    }
}

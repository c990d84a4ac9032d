/*
 * Keeps app settings, teams, conversations and their members in a SQLite file:
 * DatabaseExample FILE set KEY VALUE | get KEY | load REPLY.json | show ID DOMAIN | delete ID DOMAIN | list
 */
package examples

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dorrotra.integrations.jvm.AppsSdkDatabase
import com.dorrotra.integrations.jvm.model.http.conversation.ConversationResponse
import com.dorrotra.integrations.jvm.utils.KtxSerializer
import java.io.File

fun main(args: Array<String>) {
    // Checked before the driver is built, because SQLite creates a missing database file when it
    // opens it, and only a new file gets the schema.
    val isNew = !File(args[0]).exists()
    val driver = JdbcSqliteDriver("jdbc:sqlite:${args[0]}")
    // Schema.create has no IF NOT EXISTS, so running it on an existing file would fail.
    if (isNew) AppsSdkDatabase.schema.create(driver)
    val db = AppsSdkDatabase(driver)
    when (args[1]) {
        "set" -> db.appQueries.insert(args[2], args[3])
        "get" -> println(db.appQueries.selectByKey(args[2]).executeAsOneOrNull())
        "load" -> {
            val reply = KtxSerializer.json.decodeFromString<ConversationResponse>(File(args[2]).readText())
            val id = reply.id.id.toString()
            val team = reply.teamId?.toString()
            // One transaction, so a failing insert rolls back the team, conversation and members
            // of the reply together.
            db.transaction {
                // Inserted only when no team row has that id, which is found by scanning every
                // team.
                if (team != null && db.teamQueries.selectAll().executeAsList().none { it.id == team }) db.teamQueries.insert(team)
                db.conversationQueries.insert(id, reply.id.domain, reply.name, team, reply.groupId)
                reply.members.others.forEach {
                    // Keyed by the member's qualified id plus this conversation's id and domain;
                    // the role is stored by enum name, such as ADMIN.
                    db.conversationMemberQueries.insert(it.id.id.toString(), it.id.domain, id, reply.id.domain, it.role.name)
                }
            }
        }
        "show" -> {
            println(db.conversationQueries.selectByIdAndDomain(args[2], args[3]).executeAsOneOrNull())
            db.conversationMemberQueries.selectByConversationIdAndDomain(args[2], args[3]).executeAsList().forEach(::println)
        }
        "delete" -> db.transaction {
            // Members go first, each by its full four-part key, then the conversation row.
            db.conversationMemberQueries.selectByConversationIdAndDomain(args[2], args[3]).executeAsList().forEach {
                db.conversationMemberQueries.delete(it.user_id, it.user_domain, it.conversation_id, it.conversation_domain)
            }
            db.conversationQueries.delete(args[2], args[3])
        }
        "list" -> listOf(db.appQueries.selectAll(), db.teamQueries.selectAll(), db.conversationQueries.selectAll(),
            db.conversationMemberQueries.selectAll()).forEach { query -> query.executeAsList().forEach(::println) }
        else -> println("unknown command ${args[1]}")
    }
}

/*
 * Reads, upserts and deletes rows of the conversation table, keyed by id and domain. Each row is
 * mapped into a caller-supplied type or a Conversation. Read methods return Query objects that
 * register listeners on the conversation table name. Insert and delete call notifyQueries with
 * that name once the statement has run, so active queries know to re-run. name and team_id are the
 * only columns read as nullable.
 */
package com.dorrotra.integrations.jvm

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ConversationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * name and team_id are read without !!, so a NULL there reaches the mapper as null. A NULL in
   * any other column throws NullPointerException.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    domain: String,
    name: String?,
    team_id: String?,
    mls_group_id: String,
    creation_date: String,
  ) -> T): Query<T> = Query(-324090680, arrayOf("conversation"), driver, "Conversation.sq", "selectAll", "SELECT conversation.id, conversation.domain, conversation.name, conversation.team_id, conversation.mls_group_id, conversation.creation_date\nFROM conversation") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectAll(): Query<Conversation> = selectAll { id, domain, name, team_id, mls_group_id,
      creation_date ->
    Conversation(
      id,
      domain,
      name,
      team_id,
      mls_group_id,
      creation_date
    )
  }

  public fun <T : Any> selectByIdAndDomain(
    id: String,
    domain: String,
    mapper: (
      id: String,
      domain: String,
      name: String?,
      team_id: String?,
      mls_group_id: String,
      creation_date: String,
    ) -> T,
  ): Query<T> = SelectByIdAndDomainQuery(id, domain) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * The underscored names avoid shadowing the id and domain arguments.
   */
  public fun selectByIdAndDomain(id: String, domain: String): Query<Conversation> =
      selectByIdAndDomain(id, domain) { id_, domain_, name, team_id, mls_group_id, creation_date ->
    Conversation(
      id_,
      domain_,
      name,
      team_id,
      mls_group_id,
      creation_date
    )
  }

  public fun insert(
    id: String,
    domain: String,
    name: String?,
    team_id: String?,
    mls_group_id: String,
  ) {
    // When a row with this id and domain already exists, name, team_id and mls_group_id are
    // overwritten, and passing null for name or team_id sets them to NULL. creation_date is left
    // unchanged.
    driver.execute(1851320278, """
        |INSERT INTO conversation(id, domain, name, team_id, mls_group_id)
        |VALUES (?, ?, ?, ?, ?)
        |ON CONFLICT(id, domain) DO UPDATE SET name=excluded.name, team_id=excluded.team_id, mls_group_id=excluded.mls_group_id
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, domain)
          // bindString takes a nullable value and binds SQL NULL for a null name or team_id.
          bindString(2, name)
          bindString(3, team_id)
          bindString(4, mls_group_id)
        }
    // Only listeners on the conversation table are notified, so queries on conversation_member are
    // not signalled by this write.
    notifyQueries(1851320278) { emit ->
      emit("conversation")
    }
  }

  public fun delete(id: String, domain: String) {
    driver.execute(1699654344, """
        |DELETE FROM conversation
        |WHERE id = ? AND domain = ?
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, domain)
        }
    // Notification happens even when no row matched the delete.
    notifyQueries(1699654344) { emit ->
      emit("conversation")
    }
  }

  /**
   * Keeps id and domain so that every execution, including re-runs after notification, binds the
   * same values.
   */
  private inner class SelectByIdAndDomainQuery<out T : Any>(
    public val id: String,
    public val domain: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conversation", listener = listener)
    }

    /**
     * Each call runs the SELECT again, binding id and domain at positions 0 and 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1491930064, """
    |SELECT conversation.id, conversation.domain, conversation.name, conversation.team_id, conversation.mls_group_id, conversation.creation_date
    |FROM conversation
    |WHERE id = ? AND domain = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, id)
      bindString(1, domain)
    }

    override fun toString(): String = "Conversation.sq:selectByIdAndDomain"
  }
}

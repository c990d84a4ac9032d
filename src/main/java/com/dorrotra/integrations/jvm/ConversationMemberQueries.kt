/*
 * Reads, upserts and deletes rows of the conversation_member table through a SqlDriver. Each
 * result row becomes either a caller-supplied type or a Conversation_member. The read methods
 * return SQLDelight Query objects, which run SQL only when executed and listen on the
 * conversation_member table name. After each write, insert and delete call notifyQueries with that
 * same name, so live queries built here are told to re-run. A member row is identified by user id
 * and domain together with conversation id and domain.
 */
package com.dorrotra.integrations.jvm

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ConversationMemberQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with !!, so a NULL in any of the six columns throws NullPointerException
   * when the query runs. Columns are read by position 0 to 5, matching the order of the SELECT
   * list.
   */
  public fun <T : Any> selectAll(mapper: (
    user_id: String,
    user_domain: String,
    conversation_id: String,
    conversation_domain: String,
    role: String,
    creation_date: String,
  ) -> T): Query<T> = Query(-1047952498, arrayOf("conversation_member"), driver, "ConversationMember.sq", "selectAll", "SELECT conversation_member.user_id, conversation_member.user_domain, conversation_member.conversation_id, conversation_member.conversation_domain, conversation_member.role, conversation_member.creation_date\nFROM conversation_member") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Maps each row straight into Conversation_member, passing the columns in the same order.
   */
  public fun selectAll(): Query<Conversation_member> = selectAll { user_id, user_domain,
      conversation_id, conversation_domain, role, creation_date ->
    Conversation_member(
      user_id,
      user_domain,
      conversation_id,
      conversation_domain,
      role,
      creation_date
    )
  }

  /**
   * Returns every member of one conversation. The two ids are stored in
   * SelectByConversationIdAndDomainQuery and are bound only when the query executes.
   */
  public fun <T : Any> selectByConversationIdAndDomain(
    conversation_id: String,
    conversation_domain: String,
    mapper: (
      user_id: String,
      user_domain: String,
      conversation_id: String,
      conversation_domain: String,
      role: String,
      creation_date: String,
    ) -> T,
  ): Query<T> = SelectByConversationIdAndDomainQuery(conversation_id, conversation_domain) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * The lambda parameters carry a trailing underscore so they do not shadow this function's own
   * conversation_id and conversation_domain arguments.
   */
  public fun selectByConversationIdAndDomain(conversation_id: String, conversation_domain: String):
      Query<Conversation_member> = selectByConversationIdAndDomain(conversation_id,
      conversation_domain) { user_id, user_domain, conversation_id_, conversation_domain_, role,
      creation_date ->
    Conversation_member(
      user_id,
      user_domain,
      conversation_id_,
      conversation_domain_,
      role,
      creation_date
    )
  }

  public fun insert(
    user_id: String,
    user_domain: String,
    conversation_id: String,
    conversation_domain: String,
    role: String,
  ) {
    // This is an upsert: a second insert for the same user and conversation keys changes only
    // role, and creation_date stays as it was. For example, inserting (u1, d, c1, d, "admin") and
    // then (u1, d, c1, d, "member") leaves one row whose role is "member".
    driver.execute(907415248, """
        |INSERT INTO conversation_member(user_id, user_domain, conversation_id, conversation_domain, role)
        |VALUES (?, ?, ?, ?, ?)
        |ON CONFLICT(user_id, user_domain, conversation_id, conversation_domain)
        |DO UPDATE SET role=excluded.role
        """.trimMargin(), 5) {
          // Bind indices are zero-based and follow the order of the ? placeholders.
          bindString(0, user_id)
          bindString(1, user_domain)
          bindString(2, conversation_id)
          bindString(3, conversation_domain)
          bindString(4, role)
        }
    // Runs after the write, so listeners on conversation_member re-query against the new state.
    // The identifier given to execute is reused here.
    notifyQueries(907415248) { emit ->
      emit("conversation_member")
    }
  }

  public fun delete(
    user_id: String,
    user_domain: String,
    conversation_id: String,
    conversation_domain: String,
  ) {
    // Deleting a key set that does not exist affects no rows, but listeners are still notified
    // below.
    driver.execute(755749314, """
        |DELETE FROM conversation_member
        |WHERE user_id = ? AND user_domain = ? AND conversation_id = ? AND conversation_domain = ?
        """.trimMargin(), 4) {
          bindString(0, user_id)
          bindString(1, user_domain)
          bindString(2, conversation_id)
          bindString(3, conversation_domain)
        }
    notifyQueries(755749314) { emit ->
      emit("conversation_member")
    }
  }

  /**
   * Holds the bind arguments, so every execution binds the same two values, including re-runs
   * after a notification.
   */
  private inner class SelectByConversationIdAndDomainQuery<out T : Any>(
    public val conversation_id: String,
    public val conversation_domain: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table name that insert and delete emit, so any write through this
     * class notifies this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("conversation_member", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conversation_member", listener = listener)
    }

    /**
     * Each call runs the SELECT again and hands the cursor to the mapper supplied by the caller of
     * execute.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1123405299, """
    |SELECT conversation_member.user_id, conversation_member.user_domain, conversation_member.conversation_id, conversation_member.conversation_domain, conversation_member.role, conversation_member.creation_date
    |FROM conversation_member
    |WHERE conversation_id = ? AND conversation_domain = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, conversation_id)
      bindString(1, conversation_domain)
    }

    override fun toString(): String = "ConversationMember.sq:selectByConversationIdAndDomain"
  }
}

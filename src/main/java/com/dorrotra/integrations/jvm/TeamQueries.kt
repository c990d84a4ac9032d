/*
 * Reads and inserts rows of the team table through a SqlDriver; selectAll yields a Query that maps
 * each cursor row, and insert notifies listeners of that table.
 */
package com.dorrotra.integrations.jvm

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class TeamQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The non-null assertions throw if either column comes back null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    creation_date: String
  ) -> T): Query<T> = Query(1_899_742_510, arrayOf("team"), driver, "Team.sq", "selectAll", """
  |SELECT team.id, team.creation_date
  |FROM team
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<Team> = selectAll { id, creation_date ->
    Team(
      id,
      creation_date
    )
  }

  public fun insert(id: String) {
    driver.execute(-549_179_088, """INSERT INTO team(id)
    |VALUES (?)""".trimMargin(), 1) {
      bindString(0, id)
    }
    // The team table is emitted so listeners of queries on it learn of the new row.
    notifyQueries(-549_179_088) { emit ->
      emit("team")
    }
  }
}

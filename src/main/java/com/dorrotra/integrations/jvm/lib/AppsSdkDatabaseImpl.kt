/*
 * Builds the database: extensions on AppsSdkDatabase's class return the schema and a new
 * implementation over a driver. Every query group shares that driver, and TransacterImpl over it
 * supplies transactions, so writes through different groups can commit together. The schema
 * creates four tables; migrate does nothing, so only create sets up a database.
 */
package com.dorrotra.integrations.jvm.lib

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dorrotra.integrations.jvm.AppQueries
import com.dorrotra.integrations.jvm.AppsSdkDatabase
import com.dorrotra.integrations.jvm.ConversationMemberQueries
import com.dorrotra.integrations.jvm.ConversationQueries
import com.dorrotra.integrations.jvm.TeamQueries
import kotlin.reflect.KClass

internal val KClass<AppsSdkDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AppsSdkDatabaseImpl.Schema

internal fun KClass<AppsSdkDatabase>.newInstance(driver: SqlDriver): AppsSdkDatabase =
    AppsSdkDatabaseImpl(driver)

private class AppsSdkDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AppsSdkDatabase {
  override val appQueries: AppQueries = AppQueries(driver)

  override val conversationQueries: ConversationQueries = ConversationQueries(driver)

  override val conversationMemberQueries: ConversationMemberQueries =
      ConversationMemberQueries(driver)

  override val teamQueries: TeamQueries = TeamQueries(driver)

  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Plain CREATE TABLE with no IF NOT EXISTS, so create fails on a database that already has
      // these tables; creation_date is filled by SQLite's CURRENT_TIMESTAMP when an insert leaves
      // it out.
      driver.execute(null, """
          |CREATE TABLE app (
          |  key TEXT NOT NULL PRIMARY KEY,
          |  value TEXT NOT NULL,
          |  creation_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE team (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  creation_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
          |)
          """.trimMargin(), 0)
      // The key is (id, domain), so one id under two domains makes two rows; team_id has no
      // foreign key, so it may name a team that has no row.
      driver.execute(null, """
          |CREATE TABLE conversation (
          |  id TEXT NOT NULL,
          |  domain TEXT NOT NULL,
          |  name TEXT,
          |  team_id TEXT,
          |  mls_group_id TEXT NOT NULL,
          |  creation_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
          |  PRIMARY KEY (id, domain)
          |)
          """.trimMargin(), 0)
      // One row per user in each conversation; the role is free text.
      driver.execute(null, """
          |CREATE TABLE conversation_member (
          |  user_id TEXT NOT NULL,
          |  user_domain TEXT NOT NULL,
          |  conversation_id TEXT NOT NULL,
          |  conversation_domain TEXT NOT NULL,
          |  role TEXT NOT NULL,
          |  creation_date TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
          |  PRIMARY KEY (user_id, user_domain, conversation_id, conversation_domain)
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

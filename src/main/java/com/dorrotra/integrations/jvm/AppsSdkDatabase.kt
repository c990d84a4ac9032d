/*
 * Declares the database entry point. It exposes four query groups and inherits transaction support
 * from Transacter.
 */
package com.dorrotra.integrations.jvm

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dorrotra.integrations.jvm.lib.newInstance
import com.dorrotra.integrations.jvm.lib.schema

interface AppsSdkDatabase : Transacter {
    public val appQueries: AppQueries

    public val conversationQueries: ConversationQueries

    public val conversationMemberQueries: ConversationMemberQueries

    public val teamQueries: TeamQueries

    public companion object {
        /**
         * The schema is looked up anew on each access through the imported schema extension.
         */
        public val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AppsSdkDatabase::class.schema

        /**
         * As an operator invoke, this lets callers write AppsSdkDatabase(driver).
         */
        public operator fun invoke(driver: SqlDriver): AppsSdkDatabase = AppsSdkDatabase::class.newInstance(driver)
    }
}

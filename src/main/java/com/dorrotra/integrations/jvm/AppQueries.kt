/*
 * Reads and upserts key/value rows in the app table through a SqlDriver. Reads return Query
 * objects that run their SQL only when executed, and they register listeners under the "app" table
 * name. Writes call notifyQueries for that same name, so live queries re-run after an insert.
 * Every read maps columns 0–2 in key, value, creation_date order.
 */
package com.dorrotra.integrations.jvm

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AppQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * The !! on each column throws if the database returns null, so all three columns must be
     * non-null.
     */
    public fun <T : Any> selectAll(mapper: (key: String, value_: String, creation_date: String) -> T):
            Query<T> = Query(378769602, arrayOf("app"), driver, "App.sq", "selectAll", "SELECT app.key, app.value, app.creation_date\nFROM app") {
        mapper(
            it.getString(0)!!,
            it.getString(1)!!,
            it.getString(2)!!
        )
    }

    public fun selectAll(): Query<App> = selectAll { key, value_, creation_date ->
        App(
            key,
            value_,
            creation_date
        )
    }

    /**
     * This returns a Query that stores the key and binds it only when executed. It re-runs
     * whenever "app" is notified.
     */
    public fun <T : Any> selectByKey(key: String, mapper: (key: String, value_: String, creation_date: String) -> T): Query<T> = SelectByKeyQuery(key) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!
        )
    }

    public fun selectByKey(key: String): Query<App> = selectByKey(key) { key_, value_, creation_date ->
        App(
            key_,
            value_,
            creation_date
        )
    }

    public fun insert(key: String, value_: String) {
        // This is an upsert. A new key inserts a row, and an existing key only replaces value.
        // creation_date is not set here, so an existing row keeps its date.
        driver.execute(-515494372, """
            |INSERT INTO app(key, value)
            |VALUES (?, ?)
            |ON CONFLICT(key) DO UPDATE SET value=excluded.value
            """.trimMargin(), 2) {
            bindString(0, key)
            bindString(1, value_)
        }
        // This wakes every listener registered on "app", including those of selectAll and
        // SelectByKeyQuery.
        notifyQueries(-515494372) { emit ->
            emit("app")
        }
    }

    /**
     * Listeners attach to the whole "app" table, so any insert notifies them, not just inserts
     * with a matching key.
     */
    private inner class SelectByKeyQuery<out T : Any>(
        public val key: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("app", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("app", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1073350295, """
        |SELECT app.key, app.value, app.creation_date
        |FROM app
        |WHERE key = ?
        """.trimMargin(), mapper, 1) {
            bindString(0, key)
        }

        override fun toString(): String = "App.sq:selectByKey"
    }
}

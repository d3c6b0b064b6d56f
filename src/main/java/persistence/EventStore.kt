/*
 * The SQLite store behind the transport. onCreate makes the events table, a drop-count table keyed
 * by (log_source, reason), and a one-row state table seeded with the clock's time as the last
 * metrics upload. recordDroppedEvents adds to the counts, runInTransaction commits only when its
 * function returns, and readCursor closes a cursor after reading it.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

/** Stored events and the counts of dropped ones, in SQLite. */
class EventStore(val context: Context, val clock: Clock, val config: Config) :
    SQLiteOpenHelper(context, "events.db", null, 1) {
    /**
     * Injected so tests can move time; it seeds the last upload time and gives the end of each
     * metrics window.
     */
    fun interface Clock {
        fun time(): Long
    }

    /**
     * An age in milliseconds. In the test, now 1_000_000 and age 600_000 delete only timestamps
     * below 400_000.
     */
    class Config(val eventCleanUpAge: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT, timestamp_ms INTEGER)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER)")
        /**
         * Exactly one row, so CursorReader's scalar query always finds a value, and the first
         * window starts at creation time.
         */
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.time()))
    }

    /**
     * With the version fixed at 1, nothing ever triggers this.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * writableDatabase opens or creates the file and runs onCreate the first time, so any call
     * here may create the schema.
     */
    fun openDatabase(): SQLiteDatabase = writableDatabase

    fun recordDroppedEvents(count: Int, reason: DropReason, logSource: String) {
        openDatabase().execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf(logSource, reason.number, count),
        )
    }

    fun runInTransaction(fn: (SQLiteDatabase) -> Any?): Any? {
        val database = openDatabase()
        database.beginTransaction()
        try {
            // setTransactionSuccessful runs only after fn returns. If fn throws, endTransaction in
            // finally rolls everything back and the exception propagates.
            return fn(database).also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        /**
         * use closes the cursor even when reader throws, and returns the reader's result.
         */
        fun readCursor(cursor: Cursor, reader: (Cursor) -> Any?): Any? = cursor.use(reader)
    }
}

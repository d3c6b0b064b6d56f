/*
 * Reads the distinct transport names from the events table of the database it is given. It returns
 * them as a list of TransportContext, one per name.
 */
package functions

import android.database.sqlite.SQLiteDatabase
import runtime.TransportContext

/** Kind 17: the transport context of each transport that has stored events. */
class StoreFunction(private val kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(database: SQLiteDatabase): Any? =
        database.rawQuery("SELECT DISTINCT transport_name FROM events", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) TransportContext(cursor.getString(0)) else null }.toList()
        }
}

/*
 * Holds the backend's read timeout and a DataEncoder that turns a LogBatch into one JSON object
 * with a logSource and an events array. The string form runs the writer form into a StringWriter.
 */
package backend

import com.google.firebase.encoders.DataEncoder
import model.LogBatch
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringWriter
import java.io.Writer

class CctBackend(val readTimeout: Int) {
    /** Writes a [LogBatch] as JSON and flushes the writer. */
    val encoder = object : DataEncoder {
        override fun encode(obj: Any, writer: Writer) {
            // Any object that is not a LogBatch makes this cast throw ClassCastException.
            val batch = obj as LogBatch
            // For source "source" and events ["event"] this writes
            // {"logSource":"source","events":["event"]}, which the upload test checks.
            writer.write(JSONObject().put("logSource", batch.logSource).put("events", JSONArray(batch.events)).toString())
            writer.flush()
        }

        override fun encode(obj: Any) = StringWriter().also { encode(obj, it) }.toString()
    }
}

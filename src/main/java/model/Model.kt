/*
 * A log batch holding one source's event strings, and the upload reply, of which only
 * nextRequestWaitMillis is kept.
 */
package model

import org.json.JSONObject
import java.io.Reader

class LogBatch(val logSource: String, val events: List<String>)

class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /**
         * optLong gives 0 when the key is absent, and malformed JSON throws JSONException. The
         * reader is read to its end but not closed here.
         */
        fun parse(reader: Reader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}

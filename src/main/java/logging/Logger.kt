/*
 * Logs an info or error message under the given tag through android.util.Log and returns Log's int
 * result.
 */
package logging

import android.util.Log

object Logger {
    fun info(tag: String, message: String) = Log.i(tag, message)

    fun error(tag: String, message: String) = Log.e(tag, message)
}

/*
 * An EditText that takes committed content by inserting each clip item's text at the cursor and
 * reporting nothing left over.
 */
package widget

import android.content.ClipData
import android.content.Context
import android.view.ContentInfo
import android.widget.EditText

/** An EditText that takes committed content: each item's text goes in at the cursor. */
class ContentEditText(context: Context) : EditText(context) {
    override fun onReceiveContent(payload: ContentInfo): ContentInfo? {
        insert(payload.clip)
        // Returning null tells the platform the payload was fully taken.
        return null
    }

    fun insert(clip: ClipData) {
        for (i in 0 until clip.itemCount) {
            // selectionEnd is -1 when there is no selection, so it is clamped to 0. coerceToText
            // reads a URI item's text, which is how the provider's text reaches the field.
            text.insert(selectionEnd.coerceAtLeast(0), clip.getItemAt(i).coerceToText(context))
        }
    }
}

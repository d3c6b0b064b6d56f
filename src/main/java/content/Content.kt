/*
 * Builds and delivers received content on either platform path. ContentBuilder is the shared
 * setter surface. LegacyContentBuilder just stores the clip, source, link and extras.
 * performReceiveContent sends a wrapped ContentInfo to the view's own receive call, and inserts a
 * legacy clip into a ContentEditText directly.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import compat.ContentHolder
import widget.ContentEditText

interface ContentBuilder {
    fun setLinkUri(linkUri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): ContentHolder
}

/** The payload below API 31, where there is no [ContentInfo]. */
class LegacyContentBuilder : ContentBuilder {
    /**
     * Public and set by the caller before build; performReceiveContent requires it to be non-null.
     */
    var clip: ClipData? = null
    var source = 0
    var linkUri: Uri? = null
        private set
    var extras: Bundle? = null
        private set

    override fun setLinkUri(linkUri: Uri?) {
        this.linkUri = linkUri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    /**
     * The holder wraps this builder itself, so setter calls made after build still change what the
     * holder carries.
     */
    override fun build() = ContentHolder(this)
}

object ContentReceivers {
    /** Hands [payload] to [view]; returns what the view did not take, or null when it took all. */
    fun performReceiveContent(view: View, payload: ContentHolder): ContentHolder? {
        // Anything that is not a LegacyContentBuilder must be a ContentInfo, or this cast throws.
        // A non-null remainder from the view is wrapped again; null means the view took
        // everything.
        val legacy = payload.value as? LegacyContentBuilder
            ?: return view.performReceiveContent(payload.value as ContentInfo)?.let(::ContentHolder)
        // Legacy content only goes into a ContentEditText. Any other view takes none of it, so the
        // whole payload comes back.
        if (view !is ContentEditText) return payload
        // A clip that was never set makes the !! throw here.
        view.insert(legacy.clip!!)
        return null
    }
}

/*
 * One holder for content payloads. Built from a clip, ContentHolder wraps a platform
 * ContentInfo.Builder and forwards the setters to it. build wraps the finished ContentInfo in a
 * new holder, so ContentReceivers can tell platform content from a legacy builder.
 */
package compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import content.ContentBuilder

typealias ResourceHandle = AutoCloseable

/** Holds [value]; built from a clip, it is the API 31+ builder of a [ContentInfo]. */
class ContentHolder(val value: Any?) : ContentBuilder {
    constructor(clip: ClipData, source: Int) : this(ContentInfo.Builder(clip, source))

    /**
     * The cast happens on each use, so setLinkUri, setExtras and build throw ClassCastException
     * unless value is a ContentInfo.Builder.
     */
    private val builder get() = value as ContentInfo.Builder

    override fun setLinkUri(linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    /**
     * The returned holder wraps a built ContentInfo rather than a builder, so calling its setters
     * or build throws.
     */
    override fun build() = ContentHolder(builder.build())
}

// Stand-in for Flutter's ViewUtils (Flutter's engine is not served by a registry): the view class check only.
package io.flutter.util

import android.view.View

object ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    /** True when [view] is an instance of one of [classes]. */
    @JvmStatic
    fun isInstanceOfAny(classes: Array<Class<*>>?, view: View) = classes?.any { it.isInstance(view) } == true
}

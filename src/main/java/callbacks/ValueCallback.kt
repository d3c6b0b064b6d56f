/*
 * A one-method callback that takes any value and may return any result, so a lambda can serve as
 * an image consumer.
 */
package callbacks

fun interface ValueCallback {
    fun invoke(value: Any?): Any?
}

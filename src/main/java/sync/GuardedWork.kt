/*
 * One database task with any result; the tests run metrics loads, clean-ups and resets through it.
 */
package sync

fun interface GuardedWork {
    fun runDatabaseTask(): Any?
}

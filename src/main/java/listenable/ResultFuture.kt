/*
 * Names a Guava ListenableFuture of any value, the future type that the callbacks and fetchers
 * here return.
 */
package listenable

typealias ResultFuture = com.google.common.util.concurrent.ListenableFuture<Any?>

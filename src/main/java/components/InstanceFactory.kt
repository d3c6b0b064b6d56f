/*
 * A factory that produces an instance from a dependency container. The test expects the
 * SwitchingCallback form to return the ComponentInstance it holds, unchanged.
 */
package components

import registry.DependencyContainer

fun interface InstanceFactory {
    fun resolve(container: DependencyContainer): Any?
}

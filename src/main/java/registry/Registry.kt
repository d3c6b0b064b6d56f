/*
 * Empty marker types: a dependency container passed to factories, and a component instance
 * returned by them.
 */
package registry

class DependencyContainer

class ComponentInstance

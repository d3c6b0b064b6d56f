/*
 * Names a transport by its backend name; as a data class, equal names give equal contexts and
 * equal hash codes.
 */
package runtime

data class TransportContext(val backendName: String)

/*
 * The metric values reported from the event store, plus the enum of reasons for dropping events.
 */
package metrics

/** What the event store reports: dropped counts per log source over [window], and its size in bytes. */
data class ClientMetrics(
    val window: TimeWindow?,
    val logSourceMetrics: List<LogSourceMetrics>,
    val globalMetrics: Long?,
    val appNamespace: String,
) {
    /**
     * Millisecond bounds: CursorReader sets the start to the last upload time and the end to the
     * moment the metrics are read.
     */
    data class TimeWindow(val startMs: Long, val endMs: Long)

    data class LogSourceMetrics(val logSource: String, val droppedCounts: Map<DropReason, Long>)
}

enum class DropReason(val number: Int) {
    MESSAGE_TOO_OLD(1);

    companion object {
        /**
         * first throws NoSuchElementException when no entry has the number; only 1 is mapped.
         */
        fun forNumber(number: Int) = entries.first { it.number == number }
    }
}

/*
 * Upload scheduling through JobScheduler. MetricsUploadJob and WorkInitializer carry the store
 * they work on. JobInfoScheduler turns a transport context into one job per backend name, tagged
 * with that name and an attempt number.
 */
package scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import persistence.EventStore
import runtime.TransportContext

class MetricsUploadJob(val eventStore: EventStore)

class WorkInitializer(val eventStore: EventStore, val scheduler: JobInfoScheduler)

/** Schedules one upload job per transport context, run by the caller's [service]. */
class JobInfoScheduler(private val context: Context, private val service: ComponentName) {
    fun schedule(transport: TransportContext, attempt: Int, force: Boolean) {
        val jobs = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The job id is the name's hash, so each backend has at most one pending job; two names
        // with the same hash would share one job.
        val id = transport.backendName.hashCode()
        // Without force, a pending job is kept along with its attempt number. With force it is
        // replaced, as the test shows when the attempt goes from 1 to 2.
        if (!force && jobs.getPendingJob(id) != null) return
        val extras = PersistableBundle()
        extras.putString("backendName", transport.backendName)
        extras.putInt("attemptNumber", attempt)
        // Scheduling with an id that already exists replaces that job; any network type satisfies
        // it.
        jobs.schedule(JobInfo.Builder(id, service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build())
    }
}

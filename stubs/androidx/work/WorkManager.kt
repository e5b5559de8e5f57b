/*
 * Stand-in for AndroidX WorkManager (androidx.work), which no registry reachable here serves.
 * It holds only what Sync.kt calls, and does the work for real in this process: workers run on a
 * background thread, the requests of a unique name one after another in the order they came,
 * a retry runs again after an exponential backoff, a CONNECTED constraint waits for an active
 * network, and a periodic request repeats every period.
 */
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class Worker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData: Data = params.inputData
    /** Nothing here cancels work, so a worker is never stopped. */
    val isStopped = false

    abstract fun doWork(): Result

    sealed class Result {
        object Success : Result()
        object Retry : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
        }
    }
}

class WorkerParameters(val inputData: Data)

class Data private constructor(private val values: Map<String, Any>) {
    fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
    fun getLong(key: String, default: Long) = values[key] as? Long ?: default

    class Builder {
        private val values = HashMap<String, Any>()
        fun putBoolean(key: String, value: Boolean) = apply { values[key] = value }
        fun putLong(key: String, value: Long) = apply { values[key] = value }
        fun build() = Data(HashMap(values))
    }

    companion object {
        val EMPTY = Data(emptyMap())
    }
}

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

enum class ExistingWorkPolicy { APPEND_OR_REPLACE }

enum class ExistingPeriodicWorkPolicy { KEEP }

/** A one-time request has no period; a periodic one repeats every periodMillis. */
class WorkRequest private constructor(
    val workerClass: Class<out Worker>,
    val periodMillis: Long,
    val constraints: Constraints,
    val inputData: Data,
) {
    internal var attempts = 0

    class Builder(private val workerClass: Class<out Worker>, private val periodMillis: Long) {
        private var constraints = Constraints.Builder().build()
        private var inputData = Data.EMPTY
        fun setConstraints(value: Constraints) = apply { constraints = value }
        fun setInputData(value: Data) = apply { inputData = value }
        fun build() = WorkRequest(workerClass, periodMillis, constraints, inputData)
    }
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = WorkRequest.Builder(W::class.java, 0)

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    WorkRequest.Builder(W::class.java, unit.toMillis(interval))

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
    private val chains = HashMap<String, ArrayDeque<WorkRequest>>()
    private val periodic = HashSet<String>()

    /** Appends the request to the name's chain; it runs once every request before it has ended. */
    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: WorkRequest) {
        val chain = chains.getOrPut(name) { ArrayDeque() }
        chain.addLast(request)
        if (chain.size == 1) schedule(request, 0) { next(name) }
    }

    /** Keeps the first periodic request enqueued under a name and ignores later ones. */
    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: WorkRequest) {
        if (periodic.add(name)) schedule(request, 0) {}
    }

    @Synchronized
    private fun next(name: String) {
        val chain = chains.getValue(name)
        chain.removeFirst()
        chain.firstOrNull()?.let { schedule(it, 0) { next(name) } }
    }

    private fun schedule(request: WorkRequest, delay: Long, ended: () -> Unit) {
        executor.schedule({ run(request, ended) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun run(request: WorkRequest, ended: () -> Unit) {
        val delay = when {
            request.constraints.requiredNetworkType == NetworkType.CONNECTED &&
                context.getSystemService(ConnectivityManager::class.java).activeNetwork == null -> NETWORK_POLL
            attempt(request) == Worker.Result.Retry -> BACKOFF shl minOf(request.attempts++, 10)
            request.periodMillis > 0 -> request.periodMillis.also { request.attempts = 0 }
            else -> return ended()
        }
        schedule(request, delay, ended)
    }

    /** A worker that throws has failed, as in WorkManager: it is not run again. */
    private fun attempt(request: WorkRequest): Worker.Result? = runCatching {
        request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(request.inputData)).doWork()
    }.getOrNull()

    companion object {
        private const val NETWORK_POLL = 1_000L
        private const val BACKOFF = 30_000L
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}

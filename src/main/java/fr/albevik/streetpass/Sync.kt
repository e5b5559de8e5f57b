/*
 * Pushes locally stored encounter observations to a sync server and pulls back this installation's
 * inbox, as a WorkManager worker. Each run registers the device, adopts the generation the server
 * returns as the current session, posts every pending observation and passes each server status to
 * the store, optionally clears the server inbox, then saves the inbox JSON and a status line in
 * preferences. Runs and the test reset share one in-process lock, so a reset never interleaves
 * with a sync. queue chains one-time runs under one unique name, and recover keeps a 15-minute
 * periodic run as a fallback.
 */
package fr.albevik.streetpass

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.TimeUnit

class Sync(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val c = applicationContext

    override fun doWork(): Result = synchronized(sessionLock) { sync() }

    private fun sync(): Result {
        val base = endpoint(c)
        // An empty endpoint disables syncing, and success is returned so WorkManager does not keep
        // retrying.
        if (base.isEmpty()) {
            return Result.success()
        }

        val db = Store.get(c)
        val sourceId = Identity.id(c)
        try {
            db.log("Sync started")
            val registration = call(
                base,
                "/api/devices/register",
                org.json.JSONObject()
                    .put("installationId", sourceId)
                    .put("displayName", prefs(c).getString("displayName", ""))
                    .put("platform", "android")
                    .put("deviceModel", android.os.Build.MODEL)
                    .put("androidVersion", android.os.Build.VERSION.RELEASE)
                    .put("appVersion", BuildConfig.VERSION_NAME)
            )
            // optLong yields 0 when the response has no generation, so the session then becomes 0.
            val generation = registration.optLong("generation")
            db.enterSession(generation)

            val observations = db.observations(true)
            for (payload in observations) {
                // If WorkManager stops the worker, the remaining observations wait for a retry,
                // while those already finished stay recorded.
                if (isStopped) return Result.retry()
                val status = call(
                    base,
                    "/api/encounters",
                    payload
                        .put("sourceInstallationId", sourceId)
                        .put("generation", generation)
                ).getString("status")
                // Any other status aborts the whole run into the catch, which retries later; a
                // missing status throws from getString and ends the same way.
                check(status in setOf("accepted", "cooldown", "full"))
                db.finish(payload.getString("reportId"), status)
            }

            // Only clear the inbox if no new session started since the request was queued
            if (inputData.getBoolean("clear", false) && inputData.getLong("generation", 0) == generation) {
                // The empty JSON body makes call send a POST rather than a GET.
                call(base, "/api/encounters/$sourceId/clear", org.json.JSONObject())
            }
            val inbox = call(base, "/api/encounters/$sourceId", null)
            prefs(c).edit()
                .putString("inbox", inbox.toString())
                .putString("server", "OK · " + Instant.now())
                .apply()
            db.log("Sync completed")

            // Observations still pending at the end, such as ones stored during this run, trigger
            // another queued run.
            if (db.observations(true, 1).isNotEmpty()) queue(c)
            return Result.success()
        } catch (error: Exception) {
            // Every failure, including HTTP errors and malformed JSON, is recorded in preferences
            // and the log, then retried with WorkManager's backoff.
            prefs(c).edit().putString("server", "Erreur · " + error.message).apply()
            db.log("Error sync · " + error.message)
            return Result.retry()
        }
    }

    companion object {
        private val sessionLock = Any()
        private val network = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // POSTs the body as JSON when present, otherwise performs a GET
        private fun call(base: String, path: String, body: org.json.JSONObject?): org.json.JSONObject {
            val connection = (URL("$base$path").openConnection() as HttpURLConnection)
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 10000
                // Redirects are not followed, so a 3xx response fails the 2xx check below and
                // throws.
                connection.instanceFollowRedirects = false
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("HTTP ${connection.responseCode} · $path")
                }
                return org.json.JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Trailing slashes are trimmed because every path begins with one, so "host/" plus
         * "/api/x" gives "host/api/x".
         */
        fun endpoint(c: Context): String = prefs(c).getString("api", "https://sync-api.example").orEmpty().trimEnd('/')

        fun reset(c: Context) {
            synchronized(sessionLock) {
                val db = Store.get(c)
                // The current generation is sent and the server's next one adopted; failures are
                // not caught here and reach the caller.
                val next = call(endpoint(c), "/api/test/reset", org.json.JSONObject().put("generation", db.generation()))
                db.enterSession(next.getLong("generation"))
                db.log("Nouvelle session de test")
                queue(c)
            }
        }

        fun queue(c: Context, clear: Boolean = false) {
            val connectivity = c.getSystemService(ConnectivityManager::class.java)
            // The missing network is only logged, and the request is still enqueued to wait for
            // the CONNECTED constraint.
            if (connectivity.activeNetwork == null) Store.get(c).log("Network unavailable")
            val payload = Data.Builder()
                .putBoolean("clear", clear)
                .putLong("generation", Store.get(c).generation())
                .build()
            val request = OneTimeWorkRequestBuilder<Sync>()
                .setConstraints(network)
                .setInputData(payload)
                .build()
            // APPEND_OR_REPLACE runs this request after any pending "sync" work instead of
            // dropping it.
            WorkManager.getInstance(c).enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }

        fun recover(c: Context) {
            val request = PeriodicWorkRequestBuilder<Sync>(15, TimeUnit.MINUTES)
                .setConstraints(network)
                .build()
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                "recovery",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

    }
}

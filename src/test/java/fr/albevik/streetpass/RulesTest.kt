/*
 * Checks the rules under the jobs: when Store.observe keeps a sighting, what entering a session
 * wipes, how the Sync worker reports a bad answer, and which payloads Sightings accepts. The sync
 * case runs an in-process HttpServer on a free loopback port. It calls Sync.doWork directly on the
 * test thread, so no scheduling is involved and the outcome is read at once.
 */
package fr.albevik.streetpass

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = fresh()
    private val store = Store.get(app)

    @Test
    fun observeStoresAnEncounterAfter15SecondsOrInANewHourOnly() {
        store.enterSession(1)
        val peer = "00000000000000aa"
        // Sets start to 30 s before the next HOUR boundary, so +35 s falls 5 s into the new hour.
        val start = (System.currentTimeMillis() / HOUR + 1) * HOUR - 30_000
        assertFalse("own id", store.observe(Identity.id(app), start, -50))
        // The session was entered just now, so a sighting dated a minute earlier is refused.
        assertFalse("before the session", store.observe(peer, System.currentTimeMillis() - 60_000, -50))
        assertTrue(store.observe(peer, start, -50))
        assertFalse("same time", store.observe(peer, start, -50))
        // 10 s after the stored sighting at start is under the 15-second spacing.
        assertFalse("10 s later", store.observe(peer, start + 10_000, -50))
        assertTrue("16 s after the last sighting", store.observe(peer, start + 26_000, -50))
        // Only 9 s after +26 s, but it crosses the hour boundary, so it is kept. The stored times
        // are start, +26 s and +35 s: three rows.
        assertTrue("9 s later in a new hour", store.observe(peer, start + 35_000, -50))
        assertEquals(3, store.observations(false).size)
    }

    @Test
    fun enteringANewSessionWipesObservationsSeenAndLogs() {
        val now = System.currentTimeMillis()
        store.observe("00000000000000aa", now, -50)
        prefs(app).edit().putString("inbox", "{}").commit()
        // Entering the session the store is already in leaves its data alone.
        store.enterSession(0)
        assertEquals("the current session changes nothing", 1, store.observations(false).size)
        store.enterSession(4)
        assertEquals(4, store.generation())
        assertTrue(store.observations(false).isEmpty())
        assertEquals(0, store.logs(-1).length())
        assertFalse(prefs(app).contains("inbox"))
        // The wipe also forgets the last sighting of this peer, so a sighting 1 s later is stored
        // instead of being refused by the spacing rule.
        assertTrue("seen is wiped too", store.observe("00000000000000aa", now + 1_000, -50))
    }

    @Test
    fun syncRetriesWithAnErrorStatusOnAnUnknownStatusOrAnHttpError() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Register answers generation 0 and encounters answers the unknown status "lost". Any
        // other path gets a 404.
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/api/devices/register" -> """{"generation":0}"""
                "/api/encounters" -> """{"status":"lost"}"""
                else -> null
            }
            // A length of 0 makes HttpServer send the body chunked, of any length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, 0)
            exchange.responseBody.use { it.write(body.orEmpty().toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            store.observe("00000000000000aa", System.currentTimeMillis(), -50)
            fun sync(api: String): Worker.Result {
                prefs(app).edit().putString("api", api).commit()
                return Sync(app, WorkerParameters(Data.Builder().build())).doWork()
            }
            // An unknown status leaves the row pending and asks for a retry.
            assertEquals(Worker.Result.retry(), sync(base))
            assertEquals("pending", store.observations(false).single().getString("syncStatus"))
            assertTrue(prefs(app).getString("server", "")!!.startsWith("Erreur · "))
            assertEquals(Worker.Result.retry(), sync("$base/elsewhere"))
            // Under the /elsewhere prefix registration gets a 404. The message gives the path
            // relative to the configured base.
            assertEquals("Erreur · HTTP 404 · /api/devices/register", prefs(app).getString("server", ""))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sightingsKeepOnlyEightBytePayloads() {
        // Marks the radio as running before delivering the sightings.
        prefs(app).edit().putBoolean("running", true).commit()
        // Payloads of 7, 9 and 8 bytes counting up from 1. Only the 8-byte one is stored.
        listOf(7, 9, 8).forEach { Sightings().onReceive(app, sighting(ByteArray(it) { n -> (n + 1).toByte() })) }
        assertEquals(listOf("0102030405060708"), store.observations(false).map { it.getString("targetInstallationId") })
    }
}

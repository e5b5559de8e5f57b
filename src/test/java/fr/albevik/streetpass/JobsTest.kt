/*
 * Drives MainActivity the way a user would and checks each effect where it lands: preferences, the
 * Store, toasts, and the Robolectric shadows of the scanner, advertiser, GATT server and services.
 * JUnit builds a new instance per test, so each test begins from fresh() with syncing off. Sync
 * tests start a SyncServer, call fresh again with its address, and then await results posted by
 * background work. The permission request code 12 and the scan request code 17 are checked as the
 * app issues them.
 */
package fr.albevik.streetpass

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Switch
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test a job, each run from MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun scanner() = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
    private fun advertiser() = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeAdvertiser
    /**
     * Within one test RuntimeEnvironment gives the same application, so this still refers to it
     * after a test calls fresh again.
     */
    private val app = fresh()
    private val id get() = Identity.id(app)
    /**
     * Two hex digits per byte, so "0102…" becomes 1, 2, …. A pair such as "ff" becomes -1 after
     * toByte.
     */
    private fun idBytes() = id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * toggle flips the switch and fires its listener, and idle runs what that posts.
     */
    private fun toggle(activity: MainActivity, label: String) {
        (views(activity.findViewById(android.R.id.content)).first { it is Switch && it.text == label } as Switch).toggle()
        idle()
    }

    @Test
    fun homePageShowsTheStateAndRefreshesEveryTwoSeconds() {
        val activity = launch()
        val page = text(activity)
        listOf("STREETPASS POC", "Installation ID   $id", "Advertising   OFF", "Scanning       OFF",
            "Serveur (dernier contact)   à configurer", "Session de test   0", "Rencontres   — / 12")
            .forEach { assertTrue(it, page.contains(it)) }
        // Writes the inbox directly and then advances the clock 2 s, so only the periodic refresh
        // can make the new count appear.
        prefs(app).edit().putString("inbox", """{"count":3}""").commit()
        idle(2)
        assertTrue(text(activity).contains("Rencontres   3 / 12"))
    }

    @Test
    fun namingSavesTheNameClean() {
        val activity = launch()
        click(activity, "Nommer cet appareil")
        // The input has a tab, spaces and a bell character. The saved name shows them trimmed and
        // removed.
        confirm("\t Ca\u0007mille ")
        assertEquals("Camille", prefs(app).getString("displayName", null))
        // The home page shows the name followed by the last four characters of the id.
        assertTrue(text(activity).contains("Camille (…${id.takeLast(4)})"))
    }

    @Test
    fun startingAsksForPermissionsAndShowsTheToastWhenDenied() {
        val activity = launch()
        click(activity, "Démarrer le BLE")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(12, request.requestCode)
        // Answers request 12 with three denials, as Android would after the user refuses.
        activity.onRequestPermissionsResult(12, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("Autorisez les appareils à proximité dans les réglages Android.", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs(app).getBoolean("running", false))
        assertTrue(events(app).contains("BLE permission denied"))
    }

    @Test
    fun grantedPermissionsStartScanningAndAdvertisingTheId() {
        val activity = launch()
        click(activity, "Démarrer le BLE")
        // Grants come after the request and before the result, as when a user accepts the system
        // prompt.
        app.deviceReady()
        activity.onRequestPermissionsResult(12, Radio.permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertTrue(prefs(app).getBoolean("running", false))
        // Scan results go to a PendingIntent aimed at the Sightings receiver, not to a callback.
        val scan = shadowOf(scanner()).activeScans.single()
        assertEquals(ComponentName(app, Sightings::class.java), shadowOf(scan.pendingIntent()).savedIntent.component)
        assertEquals(17, shadowOf(scan.pendingIntent()).requestCode)
        // The advertisement carries the id's raw 8 bytes as service data under Radio.uuid.
        assertTrue(idBytes().contentEquals(shadowOf(advertiser()).lastAdvertisingData.serviceData[Radio.uuid]))
        assertTrue(text(activity).contains("Scanning       ON"))
    }

    @Test
    fun stoppingEndsScanningAndAdvertising() {
        // Permissions are granted before the click, so starting needs no request and result round
        // trip here.
        app.deviceReady()
        val activity = launch()
        click(activity, "Démarrer le BLE")
        click(activity, "Arrêter le BLE")
        assertFalse(prefs(app).getBoolean("running", true))
        assertTrue(shadowOf(scanner()).activeScans.isEmpty())
        // The joined text puts both states on adjacent lines.
        assertTrue(text(activity).contains("Advertising   OFF\nScanning       OFF"))
        assertTrue(events(app).contains("BLE stopped"))
    }

    @Test
    fun foregroundServiceRunsTheRadioWithItsNotification() {
        app.deviceReady()
        val activity = launch()
        click(activity, "Démarrer le BLE")
        toggle(activity, "Service de premier plan")
        // Robolectric only records the start, so the test creates the service from that intent and
        // runs its start command.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, RadioService::class.java), started.component)
        val service = Robolectric.buildService(RadioService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(Radio.foreground)
        // "android.title" is the notification's title extra.
        assertEquals("StreetPass · Détection active", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        toggle(activity, "Service de premier plan")
        assertEquals(ComponentName(app, RadioService::class.java), shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun appleModeServesTheIdThroughTheGattCharacteristic() {
        app.deviceReady()
        val activity = launch()
        toggle(activity, "Mode iPhone / iPad (GATT)")
        click(activity, "Démarrer le BLE")
        // The GATT server is a private field of Radio, read here by reflection.
        val server = Radio::class.java.getDeclaredField("server").apply { isAccessible = true }.get(Radio) as BluetoothGattServer
        val callback = shadowOf(server).gattServerCallback
        // The Bluetooth stack reports the service as added, then a central reads the characteristic.
        callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.services.single())
        idle()
        // Once the service is reported added, the advertisement lists Radio.uuid as a service
        // UUID.
        assertEquals(listOf(Radio.uuid), shadowOf(advertiser()).lastAdvertisingData.serviceUuids)
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:66")
        callback.onCharacteristicReadRequest(device, 1, 0, server.services.single().getCharacteristic(Radio.identity))
        // The read response is the id's raw bytes, the same bytes that Android advertising
        // carries.
        assertTrue(idBytes().contentEquals(shadowOf(server).responses.last()))
    }

    @Test
    fun scanResultsDeliveredToSightingsBecomeEncounters() {
        app.deviceReady()
        val activity = launch()
        click(activity, "Démarrer le BLE")
        val peer = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        // Sends the delivery through the scan's own PendingIntent, so it reaches Sightings by the
        // same route the platform uses. The sighting is 2 s old.
        shadowOf(scanner()).activeScans.single().pendingIntent()!!.send(app, 0, sighting(peer, ageMillis = 2_000))
        idle()
        val stored = Store.get(app).observations(false).single()
        // The 8 payload bytes are stored as 16 hex digits.
        assertEquals("0102030405060708", stored.getString("targetInstallationId"))
        assertEquals("pending", stored.getString("syncStatus"))
        assertEquals(-61, stored.getInt("rssi"))
    }

    @Test
    fun synchronisingPostsEncountersAndSavesTheInbox() = SyncServer().use { server ->
        fresh(server.url)
        // Rounds down to the start of the current HOUR. The two sightings are then 1 s and 30 s
        // into the same hour, 29 s apart, past the 15-second spacing, so both are stored.
        val hour = System.currentTimeMillis() / HOUR * HOUR
        Store.get(app).observe("00000000000000aa", hour + 1_000, -50)
        Store.get(app).observe("00000000000000aa", hour + 30_000, -52)
        click(launch(), "Synchroniser")
        // Waits until nothing is left to send and the server status starts with "OK".
        await("sync") { Store.get(app).observations(true).isEmpty() && prefs(app).getString("server", "")!!.startsWith("OK") }
        // The server answers one encounter with accepted and the other with cooldown.
        assertEquals(listOf("cooldown", "accepted"), Store.get(app).observations(false).map { it.getString("syncStatus") })
        val inbox = JSONObject(prefs(app).getString("inbox", "{}")!!)
        assertEquals(1, inbox.getInt("count"))
        assertEquals("00000000000000aa", inbox.getJSONArray("pending").getJSONObject(0).getString("remoteInstallationId"))
    }

    @Test
    fun emptyingTheQueueClearsItOnTheNextSync() = SyncServer().use { server ->
        fresh(server.url)
        Store.get(app).observe("00000000000000aa", System.currentTimeMillis(), -50)
        val activity = launch()
        // Launching alone queues a sync, so the first count arrives without a click.
        await("first sync") { prefs(app).getString("inbox", "").orEmpty().contains("\"count\":1") }
        click(activity, "Vider les rencontres")
        confirm()
        // The clear is confirmed locally but shows only after the next sync brings back a count of
        // 0.
        await("clear") { prefs(app).getString("inbox", "").orEmpty().contains("\"count\":0") }
    }

    @Test
    fun resettingMovesToANewSessionAndWipesLocalData() = SyncServer().use { server ->
        fresh(server.url)
        Store.get(app).observe("00000000000000aa", System.currentTimeMillis(), -50)
        val activity = launch()
        click(activity, "Réinitialiser tous les tests")
        confirm()
        // Reset moves the store to generation 1, which the home page reports as the test session.
        await("reset") { Store.get(app).generation() == 1L }
        await("toast") { ShadowToast.getTextOfLatestToast() == "Cooldowns effacés. Synchronisez les autres téléphones." }
        assertTrue(Store.get(app).observations(false).isEmpty())
        assertTrue(text(activity).contains("Session de test   1"))
    }

    @Test
    fun configuringTheServerAcceptsOnlyABareHttpsOrigin() {
        val activity = launch()
        click(activity, "Configurer le serveur")
        // An origin with http, a port and a path is refused, and the endpoint stays empty.
        confirm("http://sync.example.org:8443/api")
        assertEquals("Saisissez une origine HTTPS valide.", ShadowToast.getTextOfLatestToast())
        assertEquals("", Sync.endpoint(app))
        click(activity, "Configurer le serveur")
        // Surrounding spaces and the trailing slash are stripped.
        confirm(" https://sync.example.org/ ")
        assertEquals("https://sync.example.org", Sync.endpoint(app))
    }

    @Test
    fun encountersAndDebugPagesShowQueueObservationsAndLogs() {
        Store.get(app).observe("00000000000000aa", System.currentTimeMillis(), -50)
        // A hand-written inbox with one pending encounter from peer bb and a name for it, which
        // the page shows as "Léa (…00bb)".
        prefs(app).edit().putString("inbox", JSONObject().put("count", 1).put("names", JSONObject().put("00000000000000bb", "Léa"))
            .put("pending", JSONArray().put(JSONObject().put("sourceInstallationId", "00000000000000bb").put("remoteInstallationId", "00000000000000bb")
                .put("encounterNumber", 2).put("detectedAt", "2026-12-24T10:00:00Z").put("rssi", -70))).toString()).commit()
        val activity = launch()
        click(activity, "Rencontres")
        val encounters = text(activity)
        listOf("File serveur · 1 / 12", "Léa (…00bb) a détecté $id · n°2", "Observations locales", "en attente de synchronisation")
            .forEach { assertTrue(it, encounters.contains(it)) }
        click(activity, "Retour")
        click(activity, "Debug")
        assertTrue(text(activity).contains("$id a détecté 00000000000000aa"))
    }

    @Test
    fun exportWritesLogsAndQueuedEncountersToTheChosenDocument() {
        Store.get(app).observe("00000000000000aa", System.currentTimeMillis(), -50)
        prefs(app).edit().putString("inbox", JSONObject().put("pending", JSONArray().put(JSONObject().put("sourceInstallationId", id)
            .put("remoteInstallationId", "00000000000000bb").put("detectedAt", "2026-12-24T10:00:00Z"))).toString()).commit()
        val activity = launch()
        click(activity, "Debug")
        click(activity, "Exporter les logs JSON")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val document = Uri.parse("content://documents/streetpass.json")
        val out = ByteArrayOutputStream()
        // Anything the app writes to this URI lands in out.
        shadowOf(app.contentResolver).registerOutputStream(document, out)
        // Returns the chosen document as the file picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        await("export") { ShadowToast.getTextOfLatestToast() == "Export terminé" }
        val exported = JSONArray(out.toString()).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }
        // Rows follow the log first, then the server queue. The queued entry's target is its
        // remote id.
        assertEquals(listOf("Device detected · Encounter stored locally", "Rencontre en file serveur"), exported.map { it.getString("event") })
        assertEquals("00000000000000bb", exported[1].getString("targetInstallationId"))
    }

    @Test
    fun recoverySyncIsScheduledOnce() = SyncServer().use { server ->
        fresh(server.url)
        launch()
        // Two starts queue two one-time syncs. WorkManager runs the first periodic request at once
        // and ignores the second under the same name, so 2 + 1 = 3 runs complete.
        launch()
        // Each start queues a sync; the 15-minute recovery run is kept from the first start only.
        await("syncs") { events(app).count { it == "Sync completed" } >= 3 }
        // Leaves time for a fourth run to appear before checking that the count is exactly 3.
        Thread.sleep(500)
        assertEquals(3, events(app).count { it == "Sync completed" })
    }
}

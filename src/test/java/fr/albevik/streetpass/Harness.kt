/*
 * Test helpers that rebuild app state, drive MainActivity under Robolectric and fake the outside
 * world. Call fresh first: it drops the cached Store, stops Radio and sets the sync address.
 * deviceReady, launch, click and confirm then act as device and user, and idle runs what they post
 * to the main looper. text flattens the view tree for assertions, and await polls for results that
 * background threads post back. sighting builds a scan delivery of the kind Sightings receives,
 * and SyncServer runs a Node sync server whose address goes to fresh.
 */
package fr.albevik.streetpass

import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A new application with the app's singletons forgotten; "api" empty keeps syncs off unless given. */
fun fresh(api: String = ""): Application {
    // Clears Store's static instance so the next Store.get builds a new store instead of reusing
    // one from an earlier test.
    Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val app = RuntimeEnvironment.getApplication()
    // Radio is a shared object, so stopping it first starts each test from a stopped radio.
    Radio.stop(app)
    // commit writes synchronously, so the address is in place before the app reads it.
    prefs(app).edit().putString("api", api).commit()
    return app
}

/** The device's part: Bluetooth on and the nearby-devices permissions granted. */
fun Application.deviceReady() = apply {
    getSystemService(BluetoothManager::class.java).adapter.enable()
    shadowOf(this).grantPermissions(*Radio.permissions)
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * With 0 it runs only the tasks already due. With a count of seconds it moves the looper clock on,
 * so delayed posts such as the 2-second refresh run.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Pre-order walk: a view comes before its children, so the result follows screen order.
 */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/**
 * One line per TextView in tree order, so a test can assert that two labels are adjacent by
 * joining them with a newline.
 */
fun text(activity: MainActivity) =
    views(activity.findViewById(android.R.id.content)).filterIsInstance<TextView>().joinToString("\n") { it.text }

fun click(activity: MainActivity, label: String) {
    // Buttons and Switches are TextViews too. The label must match exactly, and first throws if no
    // view matches.
    views(activity.findViewById(android.R.id.content)).first { it is TextView && it.text == label }.performClick()
    idle()
}

/** Answers the dialog on screen: types the text, if any, and presses its positive button. */
fun confirm(typed: String? = null) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    typed?.let { (views(dialog.window!!.decorView).first { it is EditText } as EditText).setText(it) }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * Waits up to 15 s of wall time, checking every 50 ms. It idles the looper each round so work
 * posted back from background threads is handled.
 */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
        idle()
    }
}

fun events(app: Application) = Store.get(app).logs(-1).let { logs -> (0 until logs.length()).map { logs.getJSONObject(it).getString("event") } }

/** A scan delivery holding one result whose service data under Radio.uuid is the payload. */
fun sighting(payload: ByteArray, ageMillis: Long = 0): Intent {
    // Writes the UUID's 128 bits least significant byte first, the byte order that BLE advertising
    // data uses for 128-bit UUIDs.
    val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(Radio.uuid.uuid.leastSignificantBits).putLong(Radio.uuid.uuid.mostSignificantBits).array()
    // One AD structure: the length byte counts the type byte, the 16 UUID bytes and the payload,
    // so an 8-byte payload gives 25. Type 0x21 is 128-bit-UUID service data.
    val record = ScanRecord.parseFromBytes(byteArrayOf((17 + payload.size).toByte(), 0x21) + uuid + payload)
    val device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
    // Backdates the sighting: ageMillis 2_000 moves the timestamp back 2_000_000_000 ns.
    val result = ScanResult(device, record, -61, SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000)
    return Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result))
}

/** Runs a new stubs/sync-server.js on a free loopback port and gives its address. */
class SyncServer : AutoCloseable {
    private val process = ProcessBuilder("node", "stubs/sync-server.js", "0").redirectErrorStream(true).start()
    /**
     * Blocks until the process prints its first line and takes the text after " on " as the
     * address.
     */
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter(" on ")
    override fun close() = process.destroy()
}

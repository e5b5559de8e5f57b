package fr.albevik.streetpass

import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test (surefire's default run leaves it out): does the host's part and prints the
 * home page. `mvn test -Dtest=Start -Dapi=http://127.0.0.1:8787` points the app at a sync server.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // What the device holds: Bluetooth on, the nearby-devices permissions granted.
        app.getSystemService(BluetoothManager::class.java).adapter.enable()
        shadowOf(app).grantPermissions(*Radio.permissions)
        System.getProperty("api")?.let { prefs(app).edit().putString("api", it).commit() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Time passes while the first sync runs; the page refreshes every 2 s.
        repeat(2) { Thread.sleep(1_500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        fun print(view: View) {
            if (view is TextView) println(view.text)
            if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
        print(activity.findViewById(android.R.id.content))
    }
}

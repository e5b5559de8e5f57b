/*
 * Handles batched results from the PendingIntent scan, and only while detection is running. Scan
 * errors update Radio's status. Each result with exactly 8 bytes of service data under the app
 * UUID becomes a hex id, recorded with its estimated time and RSSI, and a sync is queued only when
 * the store reports a change.
 */
package fr.albevik.streetpass

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class Sightings : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (!prefs(c).getBoolean("running", false)) return
        val store = Store.get(c)
        val error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (error != 0) {
            Radio.scanning = "Erreur $error"
            store.log("Scan error $error")
            return
        }
        val results = intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
            ?: return
        var changed = false
        for (result in results) {
            val data = result.scanRecord?.getServiceData(Radio.uuid) ?: continue
            if (data.size != 8) continue
            val id = data.joinToString("") { "%02x".format(it) }
            // Converts the boot-relative timestamp to wall-clock time: with now at 10,000,000 ms,
            // elapsed time at 5,000 ms and the sighting at 4,200 ms, the result is 9,999,200 ms.
            val observedAt = System.currentTimeMillis() -
                (SystemClock.elapsedRealtimeNanos() - result.timestampNanos) / 1_000_000
            changed = store.observe(id, observedAt, result.rssi) || changed
        }
        if (changed) Sync.queue(c)
    }
}

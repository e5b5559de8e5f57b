/*
 * Drives BLE discovery: start launches a low-latency scan whose results reach Sightings as
 * broadcasts, then begins advertising this device's id. In the default mode the 8 id bytes go into
 * the service data of a non-connectable advertisement. In apple mode only the service UUID is
 * advertised and the id is served through a readable GATT characteristic, so the GATT service must
 * be registered before advertising starts. The callback field marks the current advertising
 * session: stale callbacks ignore themselves, and while it is set a repeated start only refreshes
 * the scan; stop tears everything down and resets the status text.
 */
package fr.albevik.streetpass

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID

object Radio {
    val uuid: ParcelUuid = ParcelUuid.fromString("9eb84184-57dd-42b7-88ad-cb96fd23b752")
    val permissions = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)

    /**
     * Status text set by start, stop and the advertise callbacks; Sightings also writes scanning
     * when a scan error arrives.
     */
    var advertising = "OFF"
    var scanning = "inconnu"

    @Volatile var visible = false
    /**
     * Set by RadioService while its foreground service runs and cleared in its onDestroy.
     */
    @Volatile var foreground = false

    /**
     * Non-null while an advertising session is starting or running; callbacks compare themselves
     * against it to ignore sessions that were already replaced or stopped.
     */
    internal var callback: AdvertiseCallback? = null
    internal val identity: UUID = UUID.fromString("9eb84185-57dd-42b7-88ad-cb96fd23b752")
    private var server: BluetoothGattServer? = null

    private fun adapter(c: Context) = c.getSystemService(BluetoothManager::class.java).adapter
    /**
     * The same request code, Intent and flags produce a matching PendingIntent each time, which is
     * what lets stop cancel the scan started with it; FLAG_MUTABLE lets the system attach the scan
     * results as extras.
     */
    private fun delivery(c: Context) = PendingIntent.getBroadcast(
        c, 17, Intent(c, Sightings::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    fun start(c: Context) {
        val store = Store.get(c)
        try {
            // Every failed precondition below throws into the catch at the end, which clears the
            // session, closes any GATT server and logs the message.
            require(permissions.all { c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                "Permissions BLE manquantes"
            }
            val bluetooth = adapter(c) ?: error("Adaptateur absent")
            require(bluetooth.isEnabled) { "Bluetooth désactivé" }
            val scanner = requireNotNull(bluetooth.bluetoothLeScanner)
            val scanFilters = listOf(
                ScanFilter.Builder().setServiceData(uuid, ByteArray(0)).build(),
            )
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            val scanCode = scanner.startScan(scanFilters, scanSettings, delivery(c))
            scanning = when (scanCode) {
                // 0: started, 1: already running
                0, 1 -> "ON"
                else -> "Erreur $scanCode"
            }
            store.log("Scanning $scanning")
            // A session already exists, so advertising is left untouched and only the scan is
            // refreshed.
            if (callback != null) return
            val advertiser = bluetooth.bluetoothLeAdvertiser ?: error("Advertising indisponible")
            // Turns the 16 hex characters back into 8 bytes, e.g. "0a" becomes 0x0A; values above
            // 7f wrap to negative bytes through toByte.
            val serviceData = Identity.id(c).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val appleMode = prefs(c).getBoolean("appleMode", false)
            // Apple mode is connectable so peers can read the id over GATT; the default mode
            // carries the id in the advertisement itself and needs no connection.
            val data = if (appleMode) {
                AdvertiseData.Builder().addServiceUuid(uuid).build()
            } else {
                AdvertiseData.Builder().addServiceData(uuid, serviceData).build()
            }
            // A timeout of 0 keeps advertising running until stop is called.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(appleMode)
                .setTimeout(0)
                .build()
            val cb = object : AdvertiseCallback() {
                override fun onStartSuccess(settings: AdvertiseSettings) {
                    // Ignores results from a session that stop or a later start has already
                    // replaced.
                    if (callback !== this) return
                    advertising = "ON"
                    store.log("Advertising started")
                }

                override fun onStartFailure(code: Int) {
                    if (callback !== this) return
                    advertising = "Erreur $code"
                    // Clearing the session and the server lets the next start try advertising from
                    // scratch.
                    callback = null
                    server?.close()
                    server = null
                    store.log("Advertising failed $code")
                }
            }
            // Assigned before any asynchronous work so the guards in both callbacks recognise this
            // session.
            callback = cb
            advertising = "démarrage"
            if (appleMode) {
                val service = BluetoothGattService(uuid.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                service.addCharacteristic(
                    BluetoothGattCharacteristic(
                        identity,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ,
                    ),
                )
                val listener = object : BluetoothGattServerCallback() {
                    override fun onServiceAdded(status: Int, added: BluetoothGattService) {
                        // Hops onto the main looper so that the session check and startAdvertising
                        // run on the main thread.
                        Handler(Looper.getMainLooper()).post {
                            if (callback !== cb) return@post
                            // Advertising begins only once the service is registered, so a peer
                            // that connects finds the characteristic.
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                cb.onStartFailure(status)
                                return@post
                            }
                            try {
                                advertiser.startAdvertising(settings, data, cb)
                            } catch (_: SecurityException) {
                                // Reuses the failure path with code -1 so the session is cleared
                                // and the error is logged.
                                cb.onStartFailure(-1)
                            }
                        }
                    }

                    override fun onCharacteristicReadRequest(
                        device: BluetoothDevice,
                        requestId: Int,
                        offset: Int,
                        characteristic: BluetoothGattCharacteristic,
                    ) {
                        // Offsets from 0 up to the id length are accepted: offset 3 returns bytes
                        // 3 to 7, and offset 8 returns an empty value. Offset 9, or any other
                        // characteristic, gets GATT_INVALID_OFFSET.
                        if (characteristic.uuid != identity || offset !in 0..serviceData.size) {
                            server?.sendResponse(
                                device,
                                requestId,
                                BluetoothGatt.GATT_INVALID_OFFSET,
                                offset,
                                null,
                            )
                            return
                        }
                        server?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            offset,
                            serviceData.copyOfRange(offset, serviceData.size),
                        )
                    }
                }
                // The field is set before addService because the failure path in onStartFailure
                // closes the server through it.
                server = requireNotNull(
                    c.getSystemService(BluetoothManager::class.java)
                        .openGattServer(c, listener),
                )
                check(server?.addService(service) == true) { "Service GATT indisponible" }
                // Advertising for apple mode continues in onServiceAdded, so the direct start
                // below is skipped.
                return
            }
            advertiser.startAdvertising(settings, data, cb)
        } catch (e: Exception) {
            // Resets the session and closes a half-opened GATT server so a later start begins
            // clean; errors from close are swallowed.
            callback = null
            try {
                server?.close()
            } catch (_: Throwable) {
            }
            server = null
            advertising = "Erreur"
            store.log("Error BLE · ${e.message}")
        }
    }

    fun stop(c: Context) {
        try {
            adapter(c)?.bluetoothLeScanner?.stopScan(delivery(c))
            callback?.let { adapter(c)?.bluetoothLeAdvertiser?.stopAdvertising(it) }
        } catch (e: Exception) {
            Store.get(c).log("Error arrêt BLE · ${e.message}")
        }
        // Runs even if stopping the scan or advertising threw, so the next start sets advertising
        // up again.
        callback = null
        try {
            server?.close()
        } catch (_: Throwable) {
        }
        server = null
        advertising = "OFF"
        scanning = "OFF"
    }
}

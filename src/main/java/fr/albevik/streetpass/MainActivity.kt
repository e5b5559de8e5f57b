/*
 * Builds a single-activity UI in code with three pages: a home page, an encounter list and a debug
 * log, chosen by the `page` string, with the whole view tree rebuilt by draw() on each switch.
 * update() fills one shared text view from three sources: a JSON "inbox" cached in preferences,
 * local observations and log rows from Store. update() runs again every two seconds while the
 * activity is visible. Starting BLE is gated by runtime permissions, and the "running" preference
 * remembers whether the radio should be on across launches. The reset and export actions run on
 * worker threads and report back on the UI thread.
 */
package fr.albevik.streetpass

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.net.URI
import org.json.JSONObject

class MainActivity : Activity() {
  /**
   * Resolved on first use rather than at construction, so Store.get receives an activity that
   * already exists.
   */
  private val db by lazy { Store.get(this) }
  private lateinit var info: TextView
  private lateinit var panel: LinearLayout
  /**
   * Holds "Accueil" (home), "Rencontres" or "Debug". It is saved in onSaveInstanceState and
   * restored in onCreate, so recreation keeps the current page.
   */
  private var page = "Accueil"
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Reschedules itself 2000 ms after each update. The loop only ends when onStop removes the
   * callbacks, so every post must be paired with that removal.
   */
  private val refresh = object : Runnable { override fun run() { update(); handler.postDelayed(this, 2_000) } }

  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    Identity.id(this); Sync.recover(this); Sync.queue(this)
    page = saved?.getString("page") ?: page
    // The radio restarts at launch only if the user left it running and the permissions are still
    // granted. A missing permission therefore never triggers a prompt on its own at startup.
    draw(); if (prefs(this).getBoolean("running", false) && allowed()) startRadio()
  }
  override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); out.putString("page", page) }
  override fun onStart() { super.onStart(); Radio.visible = true; handler.post(refresh) }
  override fun onStop() { Radio.visible = false; handler.removeCallbacks(refresh); super.onStop() }

  /**
   * Returns true only when every entry of Radio.permissions is granted; an empty array also gives
   * true.
   */
  private fun allowed() = Radio.permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
  /**
   * Without permissions, it requests them with code 12 and returns early, before "running" is
   * written. onRequestPermissionsResult then calls startRadio again. With the "fgs" preference
   * set, the radio is started through RadioService; otherwise Radio is started directly with the
   * application context.
   */
  private fun startRadio() { if (!allowed()) return requestPermissions(Radio.permissions, 12); prefs(this).edit().putBoolean("running", true).apply()
    if (prefs(this).getBoolean("fgs", false)) startForegroundService(Intent(this, RadioService::class.java)) else Radio.start(applicationContext); update() }
  override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) { super.onRequestPermissionsResult(code, permissions, results)
    // Re-checks the grants instead of reading `results`, so a partial grant counts as a denial.
    if (code == 12) { db.log(if (allowed()) "BLE permission granted" else "BLE permission denied"); if (allowed()) startRadio() else toast("Autorisez les appareils à proximité dans les réglages Android.") } }
  private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
  /**
   * Appends to the current `panel`, so it must only be called after draw() has created that panel.
   */
  private fun button(t: String, f: () -> Unit) = Button(this).apply { text = t; isAllCaps = false; setOnClickListener { f() }; panel.addView(this) }
  /**
   * Set while a reset thread is running, so confirmReset shows no second dialog. It is cleared
   * again on the UI thread.
   */
  private var resetting = false
  private fun confirmReset() {
    if (resetting) return
    AlertDialog.Builder(this).setTitle("Tout réinitialiser ?")
      .setMessage("Efface les rencontres, files, compteurs et cooldowns de tous les testeurs sur ${Sync.endpoint(this)}. Chaque appareil effacera ses observations et journaux à sa prochaine synchronisation. Exportez les logs à conserver.")
      .setNegativeButton("Annuler", null)
      .setPositiveButton("Tout effacer") { _, _ ->
        resetting = true
        // Sync.reset runs off the main thread. runCatching turns any exception into a failure
        // toast that carries the exception's message.
        Thread {
          val result = runCatching { Sync.reset(applicationContext) }
          runOnUiThread {
            resetting = false
            toast(if (result.isSuccess) "Cooldowns effacés. Synchronisez les autres téléphones."
              else "Réinitialisation non confirmée · ${result.exceptionOrNull()?.message}")
            update()
          }
        }.start()
      }.show()
  }

  /**
   * Replaces the content view and creates a new `info`, so any later update() writes to the view
   * that is on screen.
   */
  private fun draw() {
    panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 48) }
    setContentView(ScrollView(this).apply { addView(panel) })
    panel.addView(TextView(this).apply { text = if (page == "Accueil") "STREETPASS POC" else page; textSize = 28f; setTypeface(null, Typeface.BOLD) })
    info = TextView(this).apply { textSize = 16f; setTextIsSelectable(true); setPadding(0, 20, 0, 20) }
    // On the home page the status text sits above the controls; on the other pages it sits below
    // the back and export buttons.
    if (page == "Accueil") {
      panel.addView(info)
      button("Nommer cet appareil") {
        // Input is capped at 48 characters. On save, ISO control characters are removed and the
        // result is trimmed before it is stored and a sync is queued.
        val input = EditText(this).apply { setSingleLine(); filters = arrayOf(InputFilter.LengthFilter(48)); hint = "Ex. Pixel de Camille"; setText(prefs(this@MainActivity).getString("displayName", "")) }
        AlertDialog.Builder(this).setTitle("Nom partagé avec les appareils croisés").setView(input).setNegativeButton("Annuler", null).setPositiveButton("Enregistrer") { _, _ ->
          prefs(this).edit().putString("displayName", input.text.toString().filterNot(Char::isISOControl).trim()).apply(); Sync.queue(this); update() }.show()
      }
      panel.addView(Switch(this).apply { text = "Service de premier plan"; isChecked = prefs(this@MainActivity).getBoolean("fgs", false); setOnCheckedChangeListener { _, on -> prefs(this@MainActivity).edit().putBoolean("fgs", on).apply()
        if (!on) stopService(Intent(this@MainActivity, RadioService::class.java))
        if (on && Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 13)
        // If the radio is running, startRadio is called again so the new "fgs" value decides
        // between the service and a direct start.
        if (prefs(this@MainActivity).getBoolean("running", false)) startRadio()
      } })
      // Changing the mode while running stops Radio and starts it again, so the new mode takes
      // effect at once.
      panel.addView(Switch(this).apply { text = "Mode iPhone / iPad (GATT)"; isChecked = prefs(this@MainActivity).getBoolean("appleMode", false); setOnCheckedChangeListener { _, on -> prefs(this@MainActivity).edit().putBoolean("appleMode", on).apply(); if (prefs(this@MainActivity).getBoolean("running", false)) { Radio.stop(this@MainActivity); startRadio() }; db.log(if (on) "Mode GATT Apple" else "Mode Android Service Data") } })
      button("Démarrer le BLE") { startRadio() }
      button("Arrêter le BLE") { prefs(this).edit().putBoolean("running", false).apply(); Radio.stop(this); stopService(Intent(this, RadioService::class.java)); db.log("BLE stopped"); update() }
      listOf("Rencontres", "Debug").forEach { button(it) { page = it; draw() } }
      button("Synchroniser") { Sync.queue(this); toast("Synchronisation programmée") }
      button("Vider les rencontres") { AlertDialog.Builder(this).setMessage("Vider la file serveur de ce téléphone à la prochaine synchronisation ?")
        .setNegativeButton("Annuler", null).setPositiveButton("Vider") { _, _ -> Sync.queue(this, true) }.show() }
      button("Réinitialiser tous les tests") { confirmReset() }
      button("Configurer le serveur") {
        val input = EditText(this).apply { setSingleLine(); hint = "https://…workers.dev"; setText(Sync.endpoint(this@MainActivity)) }
        AlertDialog.Builder(this).setTitle("Adresse HTTPS du Worker").setView(input).setNegativeButton("Annuler", null).setPositiveButton("Enregistrer") { _, _ ->
          val value = input.text.toString().trim().trimEnd('/'); val url = runCatching { URI(value) }.getOrNull()
          // Only a bare HTTPS origin is accepted: no user info, port, path, query or fragment.
          if (url?.scheme == "https" && url.host != null && url.rawAuthority == url.host && url.rawPath.isNullOrEmpty() && url.query == null && url.fragment == null) {
            // Removing "inbox" and "server" stops values from the previous endpoint from being
            // shown under the new one.
            prefs(this).edit().putString("api", value).remove("inbox").remove("server").apply(); Sync.queue(this); update()
          } else toast("Saisissez une origine HTTPS valide.")
        }.show()
      }
    } else {
      button("Retour") { page = "Accueil"; draw() }
      if (page == "Debug") button("Exporter les logs JSON") {
        // The user picks the destination file. The result comes back to onActivityResult with
        // request code 21, and the file name embeds the installation ID.
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "streetpass-${Identity.id(this)}.json"), 21)
      }
      panel.addView(info)
    }
    update()
  }

  private fun update() {
    // A missing inbox parses as "{}". The names and pending arrays may then be null, and every
    // read below tolerates that.
    val inbox = JSONObject(prefs(this).getString("inbox", "{}") ?: "{}"); val names = inbox.optJSONObject("names"); val ownId = Identity.id(this); val pending = inbox.optJSONArray("pending"); val rows = db.observations(false)
    // The first row returned by db.observations(false) is shown as the last detection; with no
    // rows, the line shows "—".
    info.text = if (page == "Accueil") rows.firstOrNull().let {
      // Advertising and scanning show OFF unless the permissions are granted and the adapter is
      // present and enabled; a null adapter counts as disabled.
      val enabled = allowed() && (getSystemService(BluetoothManager::class.java).adapter?.isEnabled == true)
      "${label(names, ownId)}\nInstallation ID   $ownId\n\nAdvertising   ${if (enabled) Radio.advertising else "OFF"}\nScanning       ${if (enabled) Radio.scanning else "OFF"}\nServeur (dernier contact)   ${if (Sync.endpoint(this).isEmpty()) "à configurer" else prefs(this).getString("server", "en attente")}\nSession de test   ${db.generation()}\nRencontres   ${inbox.optString("count", "—")} / 12\nDernière détection   ${if (it == null) "—" else label(names, it.getString("targetInstallationId"))}\n${it?.optString("detectedAt").orEmpty()}\n\nv${BuildConfig.VERSION_NAME}   ·   ${BuildConfig.COMMIT}"
    } else if (page == "Rencontres") buildString {
      appendLine("File serveur · ${inbox.optString("count", "—")} / 12")
      // A null `pending` gives zero iterations, so the `!!` only runs when the array exists.
      for (j in 0 until (pending?.length() ?: 0)) { val o = pending!!.getJSONObject(j)
        val remote = o.getString("remoteInstallationId")
        val source = o.optString("sourceInstallationId")
        // The source decides the wording: our own ID reads "we detected them", the remote ID reads
        // "they detected us", and anything else, including an empty source, reads as a two-way
        // arrow.
        val event = when (source) {
          ownId -> "${label(names, ownId)} a détecté ${label(names, remote)}"
          remote -> "${label(names, remote)} a détecté ${label(names, ownId)}"
          else -> "${label(names, ownId)} ↔ ${label(names, remote)}"
        }
        appendLine("\n$event · n°${o.getInt("encounterNumber")}")
        appendLine("${localTime(o.getString("detectedAt"))} (heure arrondie)")
        appendLine("${captureDetails(o.optJSONObject("observerContext"), o.optString("rssi"))}")
      }
      appendLine("\nObservations locales")
      rows.forEach {
        val context = it.optJSONObject("observerContext")
        // optString returns an empty string for a missing key, so the row's own detectedAt is used
        // only when observerContext itself is absent.
        val time = localTime(context?.optString("detectedAt") ?: it.getString("detectedAt"))
        val status = readableStatus(it.getString("syncStatus"))
        appendLine("\n$time · $status")
        appendLine("${label(names, ownId)} a détecté ${label(names, it.getString("targetInstallationId"))}")
        appendLine(captureDetails(context, it.optString("rssi")))
      }
    } else buildString {
      // The debug page lists at most 80 log rows.
      val logs = db.logs(80)
      for (i in 0 until logs.length()) {
        val row = logs.getJSONObject(i)
        val event = row.getString("event"); val target = row.optString("remoteInstallationId")
        val action = when {
          event.startsWith("Device detected") -> "${label(names, ownId)} a détecté ${label(names, target)}"
          // Encounter events that carry a remote ID show that device with its sync status.
          // Encounter events without one fall through to the fixed translations below.
          event.startsWith("Encounter ") && target.isNotEmpty() -> "${label(names, target)} · ${readableStatus(row.optString("syncStatus"))}"
          else -> when (event) { "Sync started" -> "Synchronisation démarrée"; "Sync completed" -> "Synchronisation terminée"; "Network unavailable" -> "Réseau indisponible"; else -> event }
        }
        // Detection rows are timed by detectedAt and read the RSSI key in upper case. Other rows
        // use timestamp and pass an empty signal value.
        val time = row.optString(if (event.startsWith("Device detected")) "detectedAt" else "timestamp")
        appendLine("${localTime(time)}  $action")
        appendLine("${captureDetails(row, if (event.startsWith("Device detected")) row.optString("RSSI") else "")}\n")
      }
    }
  }
  private fun label(names: JSONObject?, id: String) = deviceLabel(this, id, names)
  override fun onActivityResult(code: Int, result: Int, data: Intent?) { super.onActivityResult(code, result, data)
    // A cancelled picker delivers no data, so the method returns before the request code is
    // checked.
    val target = data?.data ?: return
    if (code == 21 && result == RESULT_OK) Thread {
      // The file is written off the main thread. A null stream becomes a failure through
      // requireNotNull, `use` closes the writer, and the JSON is indented by two spaces.
      val saved = runCatching { requireNotNull(contentResolver.openOutputStream(target)).bufferedWriter().use { it.write(db.export().toString(2)) } }
      runOnUiThread { toast(if (saved.isSuccess) "Export terminé" else "Erreur d’export · ${saved.exceptionOrNull()?.message}") }
    }.start()
  }
}

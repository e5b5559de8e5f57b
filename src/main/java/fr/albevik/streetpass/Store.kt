/*
 * Keeps encounter records for the app in a SQLite database and tags each one with its peer, its
 * hour and its sync state. observe records sightings as pending observations and logs each one.
 * observations lists them and finish marks each one with its final status in the same transaction.
 * enterSession wipes all tables when a new test generation starts. logs and export turn the log
 * rows into JSON, enriched with observation data, device and build info, and display names taken
 * from the "inbox" preference.
 */
package fr.albevik.streetpass

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

const val HOUR=3600000L
fun Context.prefs():SharedPreferences=getSharedPreferences("streetpass",0)
@JvmName("prefsOf") fun prefs(c:Context)=c.prefs()

class Store private constructor(val c: Context) : SQLiteOpenHelper(c,"observations.db",null,2) {
  // Holds the application context, so the process-wide singleton never keeps a caller's activity
  // alive.
  companion object { private var instance:Store? = null; @Synchronized fun get(c:Context) = instance ?: Store(c.applicationContext).also{instance=it} }
  // test_session always has exactly one row, which generation(), enterSession and observe all
  // read.
  override fun onCreate(db:SQLiteDatabase){ createTestSession(db); db.execSQL("CREATE TABLE observations(id TEXT PRIMARY KEY, peer TEXT, hour INTEGER, rssi INTEGER, status TEXT)"); db.execSQL("CREATE INDEX queued ON observations(status,hour)"); db.execSQL("CREATE TABLE seen(peer TEXT PRIMARY KEY, last INTEGER)"); db.execSQL("CREATE TABLE logs(seq INTEGER PRIMARY KEY, at TEXT, event TEXT, report TEXT, detail TEXT)") }
  private fun createTestSession(db:SQLiteDatabase){ db.execSQL("CREATE TABLE test_session(generation INTEGER NOT NULL, started INTEGER NOT NULL)"); db.execSQL("INSERT INTO test_session VALUES (0,0)") }
  // Databases from version 1 gain test_session with generation 0 and started 0, and their other
  // tables are kept.
  override fun onUpgrade(db:SQLiteDatabase,old:Int,new:Int){ if(old<2) createTestSession(db) }
  fun generation() = readableDatabase.rawQuery("SELECT generation FROM test_session",null).use{it.moveToFirst();it.getLong(0)}
  // Does nothing if the generation matches; otherwise it clears all three tables and records the
  // start time atomically. The cached inbox is then dropped outside the transaction.
  fun enterSession(generation:Long){ if(generation==generation()) return; val db=writableDatabase; db.beginTransaction(); try { listOf("observations","seen","logs").forEach{db.delete(it,null,null)}; db.execSQL("UPDATE test_session SET generation=?, started=?",arrayOf(generation,System.currentTimeMillis())); db.setTransactionSuccessful() } finally { db.endTransaction() }; c.prefs().edit().remove("inbox").apply() }
  // Mutates the passed detail object by adding app visibility, lock state and foreground-service
  // flags before storing it as text.
  fun log(event:String,report:String?=null,detail:JSONObject=JSONObject()){ detail.put("appState",if(Radio.visible)"visible" else "background").put("screenLocked",c.getSystemService(KeyguardManager::class.java).isDeviceLocked).put("foregroundServiceUsed",Radio.foreground); writableDatabase.execSQL("INSERT INTO logs(at,event,report,detail) VALUES(?,?,?,?)",arrayOf(Instant.now().toString(),event,report,detail.toString())) }
  // A new encounter is stored when the peer was unseen for over 15 s or the hour bucket changed
  fun observe(peer:String,time:Long,rssi:Int):Boolean{if(peer==Identity.id(c))return false;val db=writableDatabase;db.beginTransaction();try{val last=db.rawQuery("SELECT started,COALESCE((SELECT last FROM seen WHERE peer=?),0) FROM test_session",arrayOf(peer)).use{it.moveToFirst();if(time<it.getLong(0))null else it.getLong(1)}?:return false;if(time<=last)return false;db.execSQL("INSERT OR REPLACE INTO seen VALUES(?,?)",arrayOf(peer,time));val new=time-last>15000||time/HOUR!=last/HOUR;if(new){val id=UUID.randomUUID().toString();db.execSQL("INSERT INTO observations VALUES(?,?,?,?,'pending')",arrayOf(id,peer,time/HOUR*HOUR,rssi)); log("Device detected · Encounter stored locally",id,JSONObject().put("detectedAt",Instant.ofEpochMilli(time).toString()).put("transport","serviceData"))};db.setTransactionSuccessful();return new}finally{db.endTransaction()}}
  // Pending rows come oldest first for upload; the full list comes newest first. observerContext
  // comes from the detection log's detail, or null when that row is gone.
  fun observations(onlyPending:Boolean,limit:Int=50):List<JSONObject> =readableDatabase.rawQuery("SELECT o.id,o.peer,o.hour,o.rssi,o.status,l.detail FROM observations o LEFT JOIN logs l ON l.report=o.id AND l.event='Device detected · Encounter stored locally' ${if(onlyPending)"WHERE o.status='pending'"else""} ORDER BY o.rowid ${if(onlyPending)"ASC"else"DESC"} LIMIT ?",arrayOf(limit.toString())).use{buildList{while(it.moveToNext())add(JSONObject().put("reportId",it.getString(0)).put("targetInstallationId",it.getString(1)).put("detectedAt",Instant.ofEpochMilli(it.getLong(2)).toString()).put("rssi",it.getInt(3)).put("syncStatus",it.getString(4)).put("observerContext",if(it.isNull(5))null else JSONObject(it.getString(5))))}}
  // The status update and its log entry commit together, because log writes through the same
  // connection.
  fun finish(id:String,status:String){val db=writableDatabase;db.beginTransaction();try{db.execSQL("UPDATE observations SET status=? WHERE id=?",arrayOf(status,id));log("Encounter $status",id);db.setTransactionSuccessful()}finally{db.endTransaction()}}
  fun export():JSONArray{
    // A limit of -1 means no limit in SQLite, so every log row is included.
    val out=logs(-1)
    // Names fall back to an empty string when unknown.
    val identifier=Identity.id(c); val inbox=JSONObject(c.prefs().getString("inbox","{}")?:"{}"); val names=inbox.optJSONObject("names"); fun name(id:String) = if(id==identifier) c.prefs().getString("displayName","") else names?.optString(id).orEmpty()
    // Pending entries without sourceInstallationId are skipped. When this device is the source,
    // the target is the remote installation; otherwise it is this device. Each pending object is
    // modified in place and appended.
    inbox.optJSONArray("pending")?.also{o->for(i in 0 until o.length()){val r=o.getJSONObject(i); val source=r.optString("sourceInstallationId"); if(source.isNotEmpty()){val target=if(source==identifier)r.getString("remoteInstallationId")else identifier; out.put(r
      .put("event","Rencontre en file serveur").put("timestamp",r.getString("detectedAt")).put("localInstallationId",identifier).put("localDeviceName",name(identifier)).put("targetInstallationId",target).put("sourceDeviceName",name(source)).put("targetDeviceName",name(target)))}}}
    return out }
  // Fields stored in detail are overwritten by the standard ones. serverResult stays JSON null
  // while the status is pending, and detectedAt falls back to the stored hour bucket.
  fun logs(limit:Int):JSONArray{val out=JSONArray();val names=JSONObject(c.prefs().getString("inbox","{}")?:"{}").optJSONObject("names");readableDatabase.rawQuery("SELECT l.at,l.event,l.detail,l.report,o.peer,o.rssi,o.status,o.hour\n            FROM logs l LEFT JOIN observations o ON o.id=l.report ORDER BY seq DESC LIMIT ?",arrayOf(limit.toString())).use{while(it.moveToNext())out.put(JSONObject(it.getString(2)).put("timestamp",it.getString(0)).put("event",it.getString(1)).put("localInstallationId",Identity.id(c)).put("deviceModel",Build.MODEL).put("androidVersion",Build.VERSION.RELEASE).put("appVersion",BuildConfig.VERSION_NAME).put("gitCommit",BuildConfig.COMMIT).put("localDeviceName",c.prefs().getString("displayName","")).also{o->if(!it.isNull(3)){val peer=it.getString(4);o.put("remoteDeviceName",names?.optString(peer).orEmpty()).put("reportId",it.getString(3)).put("remoteInstallationId",peer).put("RSSI",it.getInt(5)).put("syncStatus",it.getString(6)).put("serverResult",if(it.getString(6)=="pending")JSONObject.NULL else it.getString(6));if(!o.has("detectedAt"))o.put("detectedAt",Instant.ofEpochMilli(it.getLong(7)).toString())}})};return out}
}

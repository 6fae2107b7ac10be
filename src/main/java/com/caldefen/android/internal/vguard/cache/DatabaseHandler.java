package com.caldefen.android.internal.vguard.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldefen.android.ThreatRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite store: the debug log (one write, which the callers name in several ways), the
 * queue of HTTP requests ProcessHttpRequestIntentService drains, and the threat cache the reports
 * are built from. Every value goes in as a bound parameter.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DB_NAME = "vguard_cache.db";

    public DatabaseHandler(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT, message TEXT, info INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE request (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, payload TEXT, method INTEGER)");
        db.execSQL("CREATE TABLE threat (id INTEGER PRIMARY KEY AUTOINCREMENT, class TEXT, name TEXT, info TEXT, package TEXT,"
                + " hash TEXT UNIQUE, active INTEGER, synchronised INTEGER, remark INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Writes one debug-log row; info tells an informational line from an error line. */
    public synchronized void addLog(String session, String message, boolean info) {
        ContentValues values = new ContentValues();
        values.put("session", session);
        values.put("message", message);
        values.put("info", info ? 1 : 0);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("log", null, values);
    }

    public void put(String session, String message, boolean info) { addLog(session, message, info); }

    public void update(String session, String message, boolean info) { addLog(session, message, info); }

    public void putValue(String session, String message, boolean info) { addLog(session, message, info); }

    public void insertLog(String session, String message, boolean info) { addLog(session, message, info); }

    public void writeLog(String session, String message, boolean info) { addLog(session, message, info); }

    public void logEvent(String session, String message, boolean info) { addLog(session, message, info); }

    public void insertEntry(String session, String message, boolean info) { addLog(session, message, info); }

    public void addEntry(String session, String message, boolean info) { addLog(session, message, info); }

    public void storeValue(String session, String message, boolean info) { addLog(session, message, info); }

    public void log(String session, String message, boolean info) { addLog(session, message, info); }

    public synchronized void addHttpRequest(HttpRequest request) {
        ContentValues values = new ContentValues();
        values.put("type", request.type);
        values.put("payload", request.payload);
        values.put("method", request.method);
        request.id = getWritableDatabase().insert("request", null, values);
    }

    /**
     * The oldest queued request: a list of two, the request (null when the queue is empty) and
     * the error met reading it (null when none).
     */
    public synchronized List getNextRequest() {
        List result = new ArrayList();
        HttpRequest request = null;
        String error = null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, type, payload, method FROM request ORDER BY id LIMIT 1", null)) {
            if (c.moveToFirst()) {
                request = new HttpRequest(c.getString(1), c.getString(2), c.getInt(3));
                request.id = c.getLong(0);
            }
        } catch (RuntimeException e) {
            error = String.valueOf(e.getMessage());
        }
        result.add(request);
        result.add(error);
        return result;
    }

    public synchronized void deleteRequest(HttpRequest request) {
        getWritableDatabase().delete("request", "id = ?", new String[]{String.valueOf(request.id)});
    }

    public void removeRequest(HttpRequest request) {
        deleteRequest(request);
    }

    /** Stores a detected threat once (by its hash); a threat seen again becomes active again. */
    public synchronized void addThreat(ThreatRecord record) {
        ContentValues values = new ContentValues();
        values.put("class", record.threatClass);
        values.put("name", record.threatName);
        values.put("info", record.threatInfo);
        values.put("package", record.threatPackage);
        values.put("hash", record.threatHash);
        values.put("active", record.isActive ? 1 : 0);
        values.put("synchronised", record.synchronised ? 1 : 0);
        values.put("remark", record.remark);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues reactivate = new ContentValues();
        reactivate.put("active", record.isActive ? 1 : 0);
        if (db.update("threat", reactivate, "hash = ?", new String[]{record.threatHash}) == 0) {
            db.insert("threat", null, values);
        }
    }

    public synchronized ArrayList getThreatRecords() {
        ArrayList records = new ArrayList();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, class, name, info, package, hash, active, synchronised, remark FROM threat ORDER BY id", null)) {
            while (c.moveToNext()) {
                ThreatRecord r = new ThreatRecord();
                r.index = c.getInt(0);
                r.threatClass = c.getString(1);
                r.threatName = c.getString(2);
                r.threatInfo = c.getString(3);
                r.threatPackage = c.getString(4);
                r.threatHash = c.getString(5);
                r.isActive = c.getInt(6) == 1;
                r.synchronised = c.getInt(7) == 1;
                r.remark = c.getInt(8);
                records.add(r);
            }
        }
        return records;
    }

    public List getThreats() {
        return getThreatRecords();
    }

    public synchronized void updateThreatRecord(ThreatRecord record) {
        ContentValues values = new ContentValues();
        values.put("active", record.isActive ? 1 : 0);
        values.put("synchronised", record.synchronised ? 1 : 0);
        values.put("remark", record.remark);
        getWritableDatabase().update("threat", values, "id = ?", new String[]{String.valueOf(record.index)});
    }
}

package com.caldefen.android.vtap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.caldefen.android.vguard.VGuard;

/**
 * Helper class to manipulate the app private database.
 */
public class LogDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "vtapSDK.V-OS.debug:" + LogDatabaseHelper.class.getName();
    /**
     * Raising this version runs onUpgrade, which drops both tables and loses all stored logs and
     * the device row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "vtap";
    private static final String TABLE_LOG = "vtaplogs";
    private static final String TABLE_DEVICE = "vtapenv";

    private Context context;

    /**
     * The constructor.
     *
     * @param context Context
     */
    public LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Only the first device value is kept; once the table holds a row, later calls store nothing.
     */
    public final synchronized void saveDevice(String device) {
        Cursor cursor = null;
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_DEVICE, null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count == 0) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("device", device);
                db.insert(TABLE_DEVICE, null, insertValues);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final synchronized void clearSubLogs(){
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // Within the newest main log section, this deletes from the first sub log marker up to
            // the fourth newest one, so the last four sub sections remain. With markers at ids 10,
            // 20, 30, 40 and 50, rows 10 to 39 are deleted. With four or fewer markers, or no main
            // marker, nothing is deleted.
            db.execSQL("delete from " + TABLE_LOG + " where id >= " +
                    "(select min(id) from (select id from " + TABLE_LOG + " where id > " +
                    "(select max(id) from " + TABLE_LOG + " where log like '---VTAP MAIN LOG START---') and log like '---VTAP SUB LOG START---' order by id asc limit 1)) and " +
                    "id < (select min(id) from (select id from " + TABLE_LOG + " where id > " +
                    "(select max(id) from " + TABLE_LOG + " where log like '---VTAP MAIN LOG START---') and log like '---VTAP SUB LOG START---' order by id desc limit 4)" +
                    ")");
        } catch (Exception e){

        }
    }

    /* (non-Javadoc)
     * Called when the database is created for the first time. This is where the creation of tables and the initial population
     * of the tables should happen.
     *
     * @param db
     * The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // log table
        String CREATE_TABLE = "CREATE TABLE " + TABLE_LOG
                + "(id INTEGER PRIMARY KEY,"
                + "troubleshooting_id TEXT,"
                + "osVer TEXT,"
                + "sdkVer TEXT,"
                + "log TEXT,"
                + "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")";
        db.execSQL(CREATE_TABLE);

        String CREATE_TABLE2 = "CREATE TABLE " + TABLE_DEVICE + "(device TEXT" + ")";
        db.execSQL(CREATE_TABLE2);
    }

    /* (non-Javadoc)
     * Called when the database needs to be upgraded. The implementation should use this method to drop tables,
     * add tables, or do anything else it needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgrade the database through two steps:
        // 1. drop the tables if they exist
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        // 2. add the tables by running onCreate
        onCreate(db);
    }

    public final synchronized void insertLog(LogEntry log, boolean encrypt) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            String logText = log.log;

            // With encryption, the stored text is Base64 of the ciphertext; if VGuard or the
            // ciphertext is missing, the row keeps a null log.
            if (encrypt) {
                // no plain text is stored when encryption was requested but is not possible
                VGuard vGuard = ConfigurationManager.getInstance(context).vGuard;
                if (vGuard != null && logText != null) {
                    byte[] encryptedText = vGuard.encryptUsingCustomerKey(logText.getBytes());
                    if (encryptedText != null) {
                        logText = android.util.Base64.encodeToString(encryptedText, Base64.DEFAULT).trim();
                    } else {
                        logText = null;
                    }
                } else {
                    logText = null;
                }
            }
            VGuard vGuard = ConfigurationManager.getInstance(context).vGuard;
            // The troubleshooting id stays null until VGuard is available.
            String troubleshootingId = vGuard != null ? vGuard.getTroubleshootingId() : null;

            ContentValues cv = new ContentValues();
            cv.put("troubleshooting_id", troubleshootingId);
            cv.put("osVer", log.osVer);
            cv.put("sdkVer", log.sdkVer);
            cv.put("log", logText);
            // An explicit timestamp replaces the column default, so a null timestamp is stored as
            // NULL and not as the current time.
            cv.put("timestamp", log.timestamp);
            db.insert(TABLE_LOG, null, cv);
        } catch (Exception e) {

        }
    }

    public final synchronized void trimOldLogs(){
        try (SQLiteDatabase db = getWritableDatabase()){
            // Keeps rows from the tenth newest main log marker onward. With fewer than ten
            // markers, rows before the oldest marker are removed; with none, nothing is removed.
            db.execSQL("delete from " + TABLE_LOG + " where id < " +
                    "(select min(id) from (select id from " + TABLE_LOG + " where log = '---VTAP MAIN LOG START---' order by id desc limit 10))");
        } catch (Exception e) {

        }
    }
}

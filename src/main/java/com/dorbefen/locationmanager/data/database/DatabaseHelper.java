/*
 * Keeps one shared SQLiteOpenHelper for the app's location and geofence tables, whose table names
 * and SQL statements are static strings computed once when the class loads. Callers reach it
 * through getInstance, and the Android framework then calls onCreate for a new database file, or
 * onUpgrade or onDowngrade when the stored schema version differs from DATABASE_VERSION. Creation
 * makes both tables before their indexes, so each index finds its table already present.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it triggers
     * onUpgrade with the stored value, lowering it triggers onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String TABLE_LOCATIONS = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    public static final String TABLE_GEOFENCES = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));

    private static final String SQL_CREATE_LOCATIONS = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    private static final String SQL_CREATE_GEOFENCES = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    private static final String SQL_CREATE_INDEX_LOCATIONS = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    private static final String SQL_CREATE_INDEX_GEOFENCES = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));

    private static final String SQL_ALTER_LOCATIONS_V2 = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    private static final String SQL_ALTER_LOCATIONS_V3 = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    private static final String SQL_ALTER_GEOFENCES_V2 = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));
    private static final String SQL_ALTER_GEOFENCES_V3 = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));

    private static final String SQL_DROP_ALL = StringDecryptor.decrypt(ObfuscationKeys.fetch(""));

    private static DatabaseHelper INSTANCE = null;

    /**
     * The unlocked check skips synchronization once the instance exists, so only early calls reach
     * getInstanceLocked. The application context is kept so the helper does not hold on to an
     * Activity.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = DatabaseHelper.getInstanceLocked(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private static synchronized DatabaseHelper getInstanceLocked(Context context) {
        // Rechecked under the class lock, since another thread may have created the helper between
        // the unlocked check and entering this method.
        if (INSTANCE == null) {
            INSTANCE = new DatabaseHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory makes queries return the framework's default cursors.
        super(context, StringDecryptor.decrypt(ObfuscationKeys.fetch("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LOCATIONS);
        db.execSQL(SQL_CREATE_GEOFENCES);

        db.execSQL(SQL_CREATE_INDEX_LOCATIONS);
        db.execSQL(SQL_CREATE_INDEX_GEOFENCES);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: a target of 1 runs the locations step and then the geofences step, a
        // target of 2 runs only the geofences step, and any other target runs neither.
        switch(newVersion) {
            case 1:
                db.execSQL(SQL_ALTER_LOCATIONS_V2);
            case 2:
                db.execSQL(SQL_ALTER_GEOFENCES_V2);
                break;
            default:
                break;
        }
        // onCreate runs after every downgrade, whatever the switch did.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecryptor.decrypt(ObfuscationKeys.fetch("")), StringDecryptor.decrypt(ObfuscationKeys.fetch("")) + oldVersion + StringDecryptor.decrypt(ObfuscationKeys.fetch("")) + newVersion);
        // Cases fall through so every migration step after the old version is applied
        switch(oldVersion) {
            // From version 1 all four steps run, from 2 all but the locations step, and from 3
            // only the last two; any other old version changes nothing.
            case 1:
                db.execSQL(SQL_ALTER_LOCATIONS_V2);
            case 2:
                // A failure here is logged and swallowed so the version 3 steps still run.
                try {
                    db.execSQL(SQL_ALTER_GEOFENCES_V2);
                } catch (SQLiteException e) {
                    Log.i(StringDecryptor.decrypt(ObfuscationKeys.fetch("")), StringDecryptor.decrypt(ObfuscationKeys.fetch("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQL_ALTER_GEOFENCES_V3);
                // Index creation errors are likewise logged and not rethrown, letting the upgrade
                // finish.
                try {
                    db.execSQL(SQL_CREATE_INDEX_LOCATIONS);
                } catch (SQLiteException e) {
                    Log.i(StringDecryptor.decrypt(ObfuscationKeys.fetch("")), StringDecryptor.decrypt(ObfuscationKeys.fetch("")) + e.getMessage());
                }
                break;
            default:
                break;
        }
    }
}

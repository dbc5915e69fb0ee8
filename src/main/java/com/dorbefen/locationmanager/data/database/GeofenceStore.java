/*
 * Keeps geofences in a SQLite table through one shared store per process, turning each geofence
 * into column values on write and rebuilding it through the geofence builder on read. Each method
 * that touches the database first asks getDatabase for a connection. If none is available it
 * returns an empty, null, false or -1 result; otherwise it works while synchronized on that
 * connection object. Adding a geofence first removes any row with the same identifier, so a later
 * add replaces an earlier one. The write methods and getAllGeofences clear the shared errors list
 * at the start, so getErrors describes only the latest such call.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceStore {
    /**
     * Shared store built on the first getInstance call. It keeps the application context rather
     * than the one passed in, so it can outlive the caller's component.
     */
    private static GeofenceStore instance = null;

    // Radius of the earth in kilometers.
    private static long RADIUS_EARTH_KM = 6371;

    private Context context;
    /**
     * Cached connection, reopened by getDatabase whenever it is null or closed; the public methods
     * synchronize on whatever object this returns.
     */
    private SQLiteDatabase database;
    /**
     * Messages from the latest write call. getErrors hands out this same list, so its contents
     * change on later calls.
     */
    private List<String> errors = new ArrayList<>();

    private GeofenceStore(Context context) {
        this.context   = context;
        getDatabase();
    }

    private static double toRadians(double degrees) {
        // Same conversion as Math.toRadians, e.g. 90 degrees gives π / 2 ≈ 1.5708.
        return degrees * Math.PI / 180;
    }

    public static GeofenceStore getInstance(Context context) {
        // Unsynchronized fast check; createInstance repeats the test under the class lock, so two
        // racing first calls still build only one store.
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private static synchronized GeofenceStore createInstance(Context context) {
        if (instance == null)  {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs a query bound to identifier and reports whether any row came back. Callers already hold
     * the connection's lock, which Java lets the same thread take again.
     */
    private boolean exists(String identifier) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query(
                StringDecoder.decode(StringCipher.decipher("")),
                new String[]   { StringDecoder.decode(StringCipher.decipher("")) },
                StringDecoder.decode(StringCipher.decipher("")),
                new String[] { identifier },
                null, null, null,
                StringDecoder.decode(StringCipher.decipher("")));

        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    private TSGeofence cursorToGeofence(Cursor cursor) throws TSGeofence.Exception {
        // Flags are stored as integers, and only the value 1 reads as true; any other value reads
        // as false.
        boolean notifyOnEntry   = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))))  == 1;
        boolean notifyOnExit    = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))))   == 1;
        boolean notifyOnDwell   = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))))  == 1;

        // The builder may throw TSGeofence.Exception for values it rejects; every caller logs this
        // and skips the row rather than failing the whole read.
        return new TSGeofence.Builder()
                .setIdentifier(  cursor.getString( cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))) ))
                .setRadius(      cursor.getFloat(  cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))) ))
                .setLatitude(    cursor.getDouble( cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))) ))
                .setLongitude(   cursor.getDouble( cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))) ))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay( cursor.getInt( cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))) ) )
                .setExtras( cursor.getString( cursor.getColumnIndex(StringDecoder.decode(StringCipher.decipher(""))) ) )
                .build();
    }

    private ContentValues geofenceToValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        // Extras are stored as JSON text, or as null when the geofence has none.
        JSONObject extras = geofence.getExtras();

        // Sines and cosines of the coordinates are stored for the nearby-geofence query.
        values.put(StringDecoder.decode(StringCipher.decipher("")),     geofence.getIdentifier());
        values.put(StringDecoder.decode(StringCipher.decipher("")),       geofence.getRadius());
        values.put(StringDecoder.decode(StringCipher.decipher("")),      geofence.getLatitude());
        // Each coordinate is stored in degrees and also as the sine and cosine of its radian
        // value. For example, latitude 30 stores 0.5 and about 0.866, so a query needs only
        // products and sums of column values.
        values.put(StringDecoder.decode(StringCipher.decipher("")), Math.sin( toRadians(geofence.getLatitude()) ));
        values.put(StringDecoder.decode(StringCipher.decipher("")), Math.cos( toRadians( geofence.getLatitude() )) );
        values.put(StringDecoder.decode(StringCipher.decipher("")),      geofence.getLongitude());
        values.put(StringDecoder.decode(StringCipher.decipher("")), Math.sin( toRadians(geofence.getLongitude()) ));
        values.put(StringDecoder.decode(StringCipher.decipher("")), Math.cos( toRadians( geofence.getLongitude() )) );

        // ContentValues hands booleans to SQLite as 1 or 0, which matches the == 1 test in
        // cursorToGeofence.
        values.put(StringDecoder.decode(StringCipher.decipher("")), geofence.getNotifyOnEntry());
        values.put(StringDecoder.decode(StringCipher.decipher("")), geofence.getNotifyOnExit());
        values.put(StringDecoder.decode(StringCipher.decipher("")), geofence.getNotifyOnDwell());
        values.put(StringDecoder.decode(StringCipher.decipher("")),   geofence.getLoiteringDelay());
        values.put(StringDecoder.decode(StringCipher.decipher("")),   (extras != null) ? extras.toString() : null);

        return values;
    }


    private void clearErrors() {
        errors.clear();
    }

    /**
     * An open failure is logged rather than thrown. If no connection has opened yet, this returns
     * null, which is why callers test for null first.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecoder.decode(StringCipher.decipher(""))));
            } catch(SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringCipher.decipher(""))), e);
            }
        }
        return database;
    }

    /**
     * Returns how many geofences were inserted. All inserts share one transaction. An
     * SQLiteException on one geofence is recorded and the loop goes on, and the transaction is
     * still marked successful, so the remaining inserts are committed.
     */
    public int addGeofences(List<TSGeofence> geofences) {
        int result = 0;
        clearErrors();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return result;
        }

        synchronized (db) {
            db.beginTransaction();
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues values = geofenceToValues(geofence);
                    String identifier = geofence.getIdentifier();

                    // Attempt to delete existing geofence before inserting.
                    if (exists(identifier)) {
                        // removeGeofence clears errors, so the messages gathered for earlier
                        // geofences are saved first and put back ahead of whatever the removal
                        // recorded.
                        List<String> batchErrors = new ArrayList<>(errors);
                        removeGeofence(identifier);
                        errors.addAll(0, batchErrors);
                    }
                    // insertOrThrow returns the new row id, and only a positive id counts toward
                    // the result.
                    if (db.insertOrThrow(StringDecoder.decode(StringCipher.decipher("")), null, values) > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        result++;
                    }
                } catch (SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return result;
    }

    /**
     * Returns the live list rather than a copy; copy it to keep messages past the next call.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Builds a raw query from the point's sines and cosines, the radius cosine and limit, and
     * returns the geofences built from its rows. Rows the builder rejects are logged and skipped,
     * and errors is left untouched.
     */
    public List<TSGeofence> getNearbyGeofences(double radiusMeters, double latitude, double longitude, int limit) {
        List<TSGeofence> result  = new ArrayList<TSGeofence>();


        SQLiteDatabase db    = getDatabase();
        if (db == null) {
            return result;
        }
        Cursor cursor = null;
        double lat_sinc = Math.sin( toRadians(latitude) );
        double lat_cosc = Math.cos( toRadians(latitude) );

        double lng_sinc = Math.sin( toRadians(longitude) );
        double lng_cosc = Math.cos( toRadians(longitude) );

        // Turns the radius into an angle at the earth's centre and takes its cosine: 1000 m gives
        // 1 / 6371 ≈ 0.000157 rad, with a cosine of about 0.99999998. A larger radius gives a
        // smaller cosine, and a closer point has a larger angular cosine.
        double rad_disc = Math.cos(radiusMeters / 1000 / RADIUS_EARTH_KM);

        // The numbers are spliced into the SQL text using Java's default double and int formatting
        // rather than being bound as arguments.
        String sql = StringDecoder.decode(StringCipher.decipher("")) + lat_sinc +
                StringDecoder.decode(StringCipher.decipher("")) +
                lat_cosc +
                StringDecoder.decode(StringCipher.decipher("")) + lng_cosc +
                StringDecoder.decode(StringCipher.decipher("")) + lng_sinc +
                StringDecoder.decode(StringCipher.decipher("")) +
                StringDecoder.decode(StringCipher.decipher("")) +
                StringDecoder.decode(StringCipher.decipher("")) + rad_disc +
                StringDecoder.decode(StringCipher.decipher("")) + limit;

        synchronized (db) {
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        result.add(cursorToGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return result;
    }
    /**
     * Replaces any stored geofence that has the same identifier, and returns true when the insert
     * yields a positive row id. Because removeGeofence clears errors again, errors ends with what
     * the removal recorded plus any insert exception.
     */
    public boolean addGeofence(TSGeofence geofence) {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }

        synchronized(db) {
            long result = 0;
            try {
                ContentValues values = geofenceToValues(geofence);
                // The identifier is read back from the values just built, under the same column
                // name used to write it.
                String identifier = values.get(StringDecoder.decode(StringCipher.decipher(""))).toString();
                // Remove any existing geofence with this identifier before attempting to insert a new one.
                if (exists(identifier)) {
                    removeGeofence(identifier);
                }

                result = db.insertOrThrow(StringDecoder.decode(StringCipher.decipher("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecoder.decode(StringCipher.decipher("")) + identifier));
            } catch (SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            return result > 0;
        }
    }

    /**
     * Deletes the rows bound to identifier and returns true only when exactly one row was removed.
     * If zero rows go, a not-found message is recorded; if more than one goes, an error is
     * recorded and the result is false.
     */
    public boolean removeGeofence(String identifier) {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        int result = 0;

        synchronized(db) {
            result = db.delete(StringDecoder.decode(StringCipher.decipher("")),
                    StringDecoder.decode(StringCipher.decipher("")),
                    new String[]   { identifier });

            if (result == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (result == 0) {
                errors.add(StringDecoder.decode(StringCipher.decipher("")) + identifier + StringDecoder.decode(StringCipher.decipher("")));
                TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringCipher.decipher("")) +identifier));
            } else {
                errors.add(StringDecoder.decode(StringCipher.decipher("")) + identifier + StringDecoder.decode(StringCipher.decipher("")));
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringCipher.decipher("")) + identifier));
            }
        }
        return (result == 1);
    }

    /**
     * Returns -1 when no database is available; otherwise returns the first column of the first
     * row that the count query yields.
     */
    public int getCount() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return -1;
        }
        String sql = StringDecoder.decode(StringCipher.decipher(""));
        Cursor cursor  = null;
        synchronized(db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * Returns null when no database is available, when no row matches, or when the matching row
     * fails to build; only the first row is used.
     */
    public TSGeofence getGeofence(String identifier) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        synchronized(db) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        StringDecoder.decode(StringCipher.decipher("")),
                        null,
                        StringDecoder.decode(StringCipher.decipher("")),
                        new String[] {identifier},
                        null, null, null,
                        StringDecoder.decode(StringCipher.decipher(""))
                );
                TSGeofence tsg = null;
                if (cursor.moveToFirst()) {
                    try {
                        tsg = cursorToGeofence(cursor);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
                return tsg;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * A delete with a null where clause removes every row and returns how many were removed, so an
     * empty table still counts as success.
     */
    public boolean removeAllGeofences() {
        clearErrors();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        int result = 0;

        synchronized (db) {
            result = db.delete(StringDecoder.decode(StringCipher.decipher("")), null, null);

            if (result >= 0) {
                TSLog.logger.info(StringDecoder.decode(StringCipher.decipher("")));
            } else {
                errors.add(StringDecoder.decode(StringCipher.decipher("")));
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringCipher.decipher(""))));
            }
        }
        return (result >= 0);
    }


    /**
     * Reads every row with no filter or ordering and returns the geofences that build; rows that
     * throw are logged and left out.
     */
    public List<TSGeofence> getAllGeofences() {
        clearErrors();
        List<TSGeofence> rs = new ArrayList<TSGeofence>();
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return rs;
        }

        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        false,
                        StringDecoder.decode(StringCipher.decipher("")),
                        null,
                        null,
                        null, null, null, null, null
                );
                while (cursor.moveToNext()) {
                    try {
                        rs.add(cursorToGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
                return rs;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}

/*
 * Stores location records in a SQLite table and hands them back for later processing, implementing
 * the LocationDAO contract. Every public method first calls openDatabase, which opens the shared
 * writable database on first use or reopens it after close. Each method then does its work inside
 * a block synchronized on that database object, and most writes are wrapped in a transaction.
 * Records are written either from a TSLocation or from a raw JSONObject, after which the table is
 * trimmed to the configured maximum. allWithLocking and first mark the rows they return by setting
 * a flag column to 1, and the unlock methods set it back to 0, so a caller fetches, processes,
 * then destroys or unlocks.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationDAO implements LocationDAO {
    /**
     * Cached handle reused by every call. openDatabase replaces it when it is null or closed, and
     * close shuts it without clearing the field.
     */
    private SQLiteDatabase database;
    /**
     * Passed to DatabaseHelper and to the TSConfig lookups for the record cap and the sort
     * direction.
     */
    private Context context;
    private static final String UNUSED_VALUE = StringDecryptor.decrypt(ObfuscationKeys.prepare(""));

    /**
     * Opens the database eagerly. A failure here is only logged, and later calls retry through
     * openDatabase.
     */
    public SqliteLocationDAO(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Returns the open database, opening it on first use or after close. If getWritableDatabase
     * throws SQLiteCantOpenDatabaseException, the error is logged and the field keeps its old
     * value, which is null on a first failure. Callers therefore treat a null return as
     * unavailable, and every method below checks for it before use.
     */
    private SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Persist a TSLocation
     * @param model TSLocation
     */
    @Override
    public boolean persist(final TSLocation model) {
        // Returns true only when the insert produced a row id. Any exception, including one from
        // rendering JSON in toContentValues, is caught, logged and reported as false.
        boolean success = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                ContentValues values = toContentValues(model);
                long record = -1;
                // Locks on the database object so that threads sharing this instance run these
                // blocks one at a time. The same lock guards every other read and write in this
                // class.
                synchronized (db) {
                    db.beginTransaction();
                    // insert returns -1 when the row could not be written instead of throwing, and
                    // the success check below relies on that.
                    record = db.insert(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null, values);
                    TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + model.getUUID()));
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                // Any row id of 0 or more counts as success, so 42 gives true and -1 gives false.
                success = (record > -1);
                if (!success) {
                    TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + record));
                } else {
                    // Apply the configured maximum number of records to persist.
                    final Integer maxRecordsToPersist = TSConfig.getInstance(context).getMaxRecordsToPersist();
                    // A negative cap such as -1 disables trimming. Any value from 0 up is passed
                    // to trimTo after each successful insert.
                    if (maxRecordsToPersist >= 0) {
                        trimTo(maxRecordsToPersist);
                    }
                }
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + e.getMessage()));
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    @Override
    public String persist(final JSONObject json) {
        // Stores an already rendered JSON record and returns its uuid. It returns null when the
        // database is unavailable, when the uuid key cannot be read or written, or when the insert
        // fails.
        SQLiteDatabase db = openDatabase();

        if (db == null) {
            return null;
        }
        // This fresh random uuid is kept only when the JSON lacks the uuid key. Otherwise it is
        // replaced by the value already in the object.
        String uuid = String.valueOf(UUID.randomUUID());

        if (!json.has(StringDecryptor.decrypt(ObfuscationKeys.prepare("")))) {
            try {
                // Writes the new uuid into the caller's own object, so the stored JSON text and
                // the returned value agree.
                json.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                return null;
            }
        } else {
            try {
                uuid = json.getString(StringDecryptor.decrypt(ObfuscationKeys.prepare("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                return null;
            }
        }
        // Built after the uuid step so that the serialized text includes any uuid added above.
        ContentValues contentValues = jsonToContentValues(json);

        long insertId = -1;
        // Unlike the TSLocation overload, an exception thrown inside this block is not caught here
        // and reaches the caller.
        synchronized (db) {
            db.beginTransaction();
            insertId = db.insert(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null, contentValues);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Same rule as the other overload: -1 means the insert failed.
        boolean success = (insertId>-1);
        if (success) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))+uuid));
            // Apply the configured maximum number of records to persist.
            final Integer maxRecordsToPersist = TSConfig.getInstance(context).getMaxRecordsToPersist();
            if (maxRecordsToPersist >= 0) {
                trimTo(maxRecordsToPersist);
            }
        } else {
            // The null return signals failure to the caller even though a uuid was generated or
            // read.
            uuid = null;
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + insertId));
        }
        return uuid;
    }

    @Override
    public void prune(int age) {
        // Deletes old rows using a where clause built by splicing age between two fixed fragments
        // as decimal digits, so 7 appears as the text 7. The number of deleted rows is ignored and
        // nothing is returned.
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + age + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                String whereClause = StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + age + StringDecryptor.decrypt(ObfuscationKeys.prepare(""));
                db.delete(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), whereClause, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes records using the configured maximum number of records to persist.
     * @param maxRecords
     */
    public void trimTo(int maxRecords) {
        // persist calls this after each successful insert with the configured cap, and callers may
        // also call it directly. It returns quietly when the database is unavailable, and the
        // number of deleted rows is not reported.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + maxRecords));
            // maxRecords is spliced between two fixed fragments as plain digits, so 500 yields the
            // text 500 in the clause.
            String whereClause = StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + maxRecords + StringDecryptor.decrypt(ObfuscationKeys.prepare(""));
            db.delete(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean clear() {
        // Returns false only when the database could not be opened. Otherwise the null where
        // clause deletes every row and true is returned.
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        synchronized (db) {
            db.beginTransaction();
            db.delete(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns list of LocationModels
     * @return list of LocationModel
     */
    @Override
    public List<LocationModel> all() {
        // Reads rows without marking them, sorted by a fixed column in the direction set in
        // TSConfig. An empty table or an unavailable database gives an empty list, never null.
        List<LocationModel> items = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized (db) {
                Cursor cursor = null;
                try {
                    // The order-by text is the fixed column fragment followed directly by the
                    // configured direction string.
                    cursor = db.query(
                            false, StringDecryptor.decrypt(ObfuscationKeys.prepare("")),
                            null, null, null,
                            null, null, StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), null
                    );
                    while (cursor.moveToNext()) {
                        items.add(locationFromCursor(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return items;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        // Like all, but it filters with a fixed selection and caps the count. It also sets a flag
        // column to 1 on each returned row inside the same synchronized block, so callers holding
        // that lock already see those rows as marked.
        Cursor cursor = null;
        List<LocationModel> items = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            String records = null;
            // A limit of 0 or less leaves records null, which the query treats as no limit. A
            // limit of 100 becomes the limit text 100.
            if (limit > 0) {
                records = limit.toString();
            }

            synchronized(db) {
                try {
                    cursor = db.query(
                            false, StringDecryptor.decrypt(ObfuscationKeys.prepare("")),
                            null, StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null,
                            null, null, StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), records
                    );
                    List<Integer> affectedRecords = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        // Column 0 is read as the row id for the update below, which relies on the
                        // table's first column being that id.
                        affectedRecords.add(cursor.getInt(0));
                        items.add(locationFromCursor(cursor));
                    }

                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 1);

                    // The collected ids, such as 4, 9 and 12, are joined with a fixed separator
                    // into one list between two fixed fragments. Only the rows just read are
                    // updated, and with no rows read the list is empty.
                    int affected = db.update(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), values, StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + TextUtils.join(StringDecryptor.decrypt(ObfuscationKeys.prepare("")),affectedRecords) + StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null);
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + affected + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return items;
    }

    /**
     * Returns the first matching record in the database.
     * @return LocationModel or null if there is none
     */
    @Override
    @Nullable
    public LocationModel first() {
        // Returns the first row that passes the selection under the configured order and marks it
        // with 1 by its id. It returns null when no row matches or the database is unavailable.
        Cursor cursor = null;
        LocationModel model = null;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized (db) {
                try {
                    cursor = db.query(
                            false, StringDecryptor.decrypt(ObfuscationKeys.prepare("")),
                            null, StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null,
                            null, null, StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), StringDecryptor.decrypt(ObfuscationKeys.prepare(""))
                    );

                    if (cursor.moveToFirst()) {
                        model = locationFromCursor(cursor);
                        ContentValues values = new ContentValues();
                        values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 1);
                        // The id is appended as digits to a fixed clause, so the update targets
                        // only the row just read.
                        int affected = db.update(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), values, StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + model.id, null);
                        TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + affected + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return model;
    }


    /**
     * Remove a list of LocationModels from the database by id
     * @param models list of LocationModel
     */
    @Override
    public void destroyAll(List<LocationModel> models) {
        // Deletes the given models by id in one statement. Every model is flagged destroyed only
        // when the deleted count equals the list size, such as 3 of 3. With 2 of 3 the error is
        // logged, no model is flagged, and the deletions still commit.
        final SQLiteDatabase db = openDatabase();
        if (db != null) {
            final List<Object> values = new ArrayList<>();
            for (LocationModel model : models) {
                values.add(model.id);
            }
            synchronized (db) {
                db.beginTransaction();
                String whereClause = StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + TextUtils.join(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), values) + StringDecryptor.decrypt(ObfuscationKeys.prepare(""));
                int rowsDeleted = db.delete(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), whereClause, null);
                if (rowsDeleted == models.size()) {
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + rowsDeleted + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                    for (LocationModel model : models) {
                        model.destroyed = true;
                    }
                } else {
                    TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + rowsDeleted + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                }
                // The transaction is marked successful on both branches, so a partial delete is
                // kept rather than rolled back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    @Override
    public boolean destroy(LocationModel model) {
        boolean success = false;
        // Deletes one row by id, passed as a bound argument. It returns true only when exactly one
        // row went away, and 0 rows logs an error and returns false.
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            synchronized (db) {
                db.beginTransaction();
                int rowsDeleted = db.delete(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), StringDecryptor.decrypt(ObfuscationKeys.prepare("")), new String[]{model.id.toString()});
                if (rowsDeleted == 1) {
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + model.getUUID()));
                } else {
                    TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + model.getUUID()));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                success = (rowsDeleted == 1);
            }
        }
        return success;
    }

    /**
     * Builds a LocationModel from the cursor's current row from one int column and three string
     * columns, each looked up by name, and passes this DAO as the first argument.
     */
    private LocationModel locationFromCursor(Cursor cursor) {
        return new LocationModel(
            this,
            cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(ObfuscationKeys.prepare("")))),
            cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(ObfuscationKeys.prepare("")))),
            cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(ObfuscationKeys.prepare("")))),
            cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))))
        );
    }

    /**
     * Returns current database count of stored locations
     * @return count of stored locations, or -1 when the database is unavailable
     */
    @Override
    public int count() {
        // Runs a fixed SQL statement and returns the int in the first column of the first row, or
        // -1 when the database is unavailable.
        SQLiteDatabase db = openDatabase();

        if (db == null) {
            return -1;
        }
        String sql = StringDecryptor.decrypt(ObfuscationKeys.prepare(""));
        Cursor cursor = null;
        synchronized (db) {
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
     * Close SQLite
     */
    @Override
    public void close() {
        // Closes the cached handle but leaves the field set. The next call to any method then
        // reopens the database through openDatabase because isOpen returns false.
        if (database != null) {
            if (database.isOpen()) {
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
                database.close();
            }
        }
    }

    /**
     * Builds the row for a TSLocation from four values: the JSON rendered with the current
     * TSConfig as text, its uuid, its timestamp and a flag of 0, so new rows start unmarked.
     * renderJson may throw, and persist catches that.
     */
    private ContentValues toContentValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), location.renderJson(TSConfig.getInstance(context)).toString());
        values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), location.getUUID());
        values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), location.getTimestamp());
        values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 0);
        return values;
    }

    /**
     * Builds the row for a raw JSON record from its text, one string field read from it and a flag
     * of 0. If that field is missing, the JSONException is logged and the values put before the
     * failure are still returned.
     */
    private ContentValues jsonToContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), json.toString());
            values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), json.getString(StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
            values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        // Clears the flag on every row through an update with a null where clause. rows starts at
        // -1 and update returns 0 or more, so the result is true whenever the database opened,
        // even when the table is empty.
        int rows = -1;
        if (db != null) {
            synchronized(db) {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 0);
                rows = db.update(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), values, null, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return rows >= 0;
    }

    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = openDatabase();
        // rows starts at 0, so an unavailable database returns false. Otherwise the result is true
        // only when exactly one row, matched by bound id, was set back to 0.
        int rows = 0;
        if (db != null) {
            synchronized(db) {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 0);
                rows = db.update(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), values, StringDecryptor.decrypt(ObfuscationKeys.prepare("")), new String[]{model.id.toString()});
                db.setTransactionSuccessful();
                db.endTransaction();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + model.getUUID()));
            }
        }
        return rows == 1;
    }


    @Override
    public boolean unlock(List<LocationModel> models) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        // Ids are collected in list order for the joined clause below. A model listed twice raises
        // models.size() but not the number of updated rows, so success would then be false.
        final List<Object> ids = new ArrayList<>();
        for (LocationModel model :models) {
            ids.add(model.id);
        }

        final ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), 0);

        synchronized(db) {
            db.beginTransaction();
            int rows = db.update(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), values, StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + TextUtils.join(StringDecryptor.decrypt(ObfuscationKeys.prepare("")), ids) + StringDecryptor.decrypt(ObfuscationKeys.prepare("")), null);
            // Success requires the updated count to equal the list size: 5 models with 5 rows
            // gives true, and with 4 rows gives false. Either way the update commits.
            final boolean success = (rows == models.size());

            if (success) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + rows + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(ObfuscationKeys.prepare("")) + rows + StringDecryptor.decrypt(ObfuscationKeys.prepare(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            return success;
        }

    }

}

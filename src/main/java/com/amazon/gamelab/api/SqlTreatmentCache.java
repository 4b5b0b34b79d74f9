/*
 * Stores treatments in SQLite, with one treatments row per experiment name plus one factors row
 * per factor name, and rebuilds Treatment objects from a left join of the two tables. open must
 * run before other calls, since it sets the database every method uses; the shared DBHelper
 * creates the schema. put runs contains, deleteOlderTreatment and insertTreatment inside one
 * transaction under a lock, so a failed factor insert also rolls back the delete. get and
 * getActive share the argument, placeholder and cursor-reading helpers, and they return an empty
 * map on empty input or a failed query.
 */
package com.amazon.gamelab.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TreatmentCache implementation using a SQLite database.
 *
 * TreatmentCache implementation that uses two related tables in a SQLite database.
 *
 * Puts are executed in a transaction. Failures are not thrown to the caller but
 * logged (see {@link #log(String, int, String)}).
 */
class SqlTreatmentCache extends Loggable implements InternalInterfaces.TreatmentCache {

    private static final String TAG = "SqlTreatmentStore";

    /**
     * Changing this name would make the helper open a different, empty database file.
     */
    protected static final String DATABASE_NAME = "com.amazon.gamelab.android.TreatmentStore";
    protected static final Integer DATABASE_VERSION = 1;
    protected static final String TREATMENTS_TABLE = "treatments";
    protected static final String FACTORS_TABLE = "factors";
    protected static final String DELETE_TREATMENT_TRIGGER = "delete_treatment";

    // Query formatting kept one column per line for readability.
    protected static final String GET_TREATMENTS_QUERY =
            "SELECT\n" +
                    "treatments.applicationKey,\n" +
                    "treatments.experimentName,\n" +
                    "treatments.treatmentId,\n" +
                    "treatments.experimentId,\n" +
                    "treatments.treatmentGroup,\n" +
                    "treatments.expirationDate,\n" +
                    "treatments.uniqueId,\n" +
                    "factors.name,\n" +
                    "factors.value\n" +
                    " FROM treatments\n" +
                    " LEFT JOIN factors\n" +
                    " ON treatments.experimentName=factors.experimentName\n" +
                    " WHERE\n" +
                    "treatments.experimentName in (%s)\n"
                    + " ORDER BY treatments.experimentName, treatments.treatmentGroup;";

    /**
     * Like the query above, but the current time is bound first against expirationDate, so the
     * time must be the first selection argument and the IN list takes one placeholder fewer than
     * the argument array.
     */
    protected static final String GET_ACTIVE_TREATMENTS_QUERY =
            "SELECT\n" +
                    "treatments.applicationKey,\n" +
                    "treatments.experimentName,\n" +
                    "treatments.treatmentId,\n" +
                    "treatments.experimentId,\n" +
                    "treatments.treatmentGroup,\n" +
                    "treatments.expirationDate,\n" +
                    "treatments.uniqueId,\n" +
                    "factors.name,\n" +
                    "factors.value\n" +
                    " FROM treatments\n" +
                    " LEFT JOIN factors\n" +
                    " ON treatments.experimentName=factors.experimentName\n" +
                    " WHERE\n" +
                    "treatments.expirationDate>?\n" +
                    " AND treatments.experimentName in (%s)\n"
                    + " ORDER BY treatments.experimentName, treatments.treatmentGroup;";

    protected static final String DROP_TREATMENTS_TABLE = "DROP TABLE IF EXISTS " + TREATMENTS_TABLE;
    /**
     * experimentName is the primary key, so the table holds at most one treatment per experiment;
     * expirationDate holds epoch milliseconds, or 0 when the treatment had none.
     */
    protected static final String CREATE_TREATMENTS_TABLE =
            "create table " + TREATMENTS_TABLE + " (\n"
                    + " experimentName text not null,\n"
                    + " treatmentId integer not null,\n"
                    + " experimentId integer not null,\n"
                    + " applicationKey text not null,\n"
                    + " treatmentGroup text not null,\n"
                    + " expirationDate integer not null,\n"
                    + " uniqueId text not null,\n"
                    + " PRIMARY KEY (experimentName ASC));";
    protected static final String DROP_FACTORS_TABLE = "DROP TABLE IF EXISTS " + FACTORS_TABLE;
    /**
     * The composite key lets an experiment carry many factors, but each factor name only once.
     */
    protected static final String CREATE_FACTORS_TABLE =
            "create table " + FACTORS_TABLE + " (\n"
                    + " experimentName text not null,\n"
                    + " name text not null,\n"
                    + " value text not null,\n"
                    + " PRIMARY KEY (experimentName ASC, name ASC));";
    protected static final String DROP_DELETE_TREATMENT_TRIGGER = "DROP TRIGGER IF EXISTS " + DELETE_TREATMENT_TRIGGER;
    /**
     * Deleting a treatments row removes its factors, which lets deleteOlderTreatment clear both
     * tables with a single delete.
     */
    protected static final String CREATE_DELETE_TREATMENT_TRIGGER =
            "CREATE TRIGGER " + DELETE_TREATMENT_TRIGGER + " AFTER DELETE ON " + TREATMENTS_TABLE + "\n BEGIN\n"
                    + "  DELETE from " + FACTORS_TABLE + " where experimentName = old.experimentName;\n  END;\n";
    private Context context;
    /**
     * Set by open; every query and write goes through it.
     */
    private SQLiteDatabase db;

    private DBHelper dbHelper;

    /**
     * Only put takes this lock; reads are not serialized against it.
     */
    private Object treatmentLock;

    /**
     * Does not open the database; open must be called before any cache operation.
     */
    public SqlTreatmentCache(Context c) {
        this.setContext(c);
        treatmentLock = new Object();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    SQLiteDatabase getDB() {
        return db;
    }

    void setDB(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens connection to the treatment database
     *
     * @return this cache
     * @throws SQLException
     */
    public SqlTreatmentCache open() throws SQLException {
        // The helper is shared, so every cache instance in the process works against the same
        // database.
        dbHelper = DBHelper.getDBHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the connection to the db.
     */
    public void close() {
        // Because the helper is shared, this closes the database that other instances obtained
        // from it too.
        dbHelper.close();
    }

    /**
     * Puts a {@link Treatment} in the cache, replacing a cached treatment for the same
     * experiment that expires earlier.
     *
     * @param treatment Treatment to insert in the store.
     * @return boolean True if the treatment is put into the store
     */
    @Override
    public boolean put(Treatment treatment) {
        boolean isInserted = false;

        synchronized (treatmentLock) {
            db.beginTransaction();
            try {
                // The insert runs when the experiment is new, or when the stored row expired
                // earlier and was deleted. Example: stored expiry 1000 and new expiry 2000 deletes
                // and reinserts; stored expiry 3000 deletes nothing, and put returns false.
                if (!contains(treatment) || deleteOlderTreatment(treatment)) {
                    if (insertTreatment(treatment)) {
                        // Only a complete insert commits; otherwise endTransaction rolls back,
                        // restoring any row deleted above.
                        db.setTransactionSuccessful();
                        isInserted = true;
                    }
                }
            } catch (Exception e) {
                log(TAG, Log.ERROR, "Error deleting treatment from store", e);
            } finally {
                db.endTransaction();
            }
        }
        return isInserted;
    }

    /**
     * Gets all currently "active" treatments for the specified experiments.
     *
     * @param experimentNames Set of experiment names to get treatments for.
     * @return Map of experiment name to treatments stored in the database that are still active
     */
    @Override
    public Map<String, Treatment> getActive(Set<String> experimentNames) {
        Map<String, Treatment> treatments = new ConcurrentHashMap<String, Treatment>();

        if (experimentNames != null && experimentNames.size() > 0) {
            try {
                Date now = new Date();
                // The current time in epoch milliseconds comes first, to match the expirationDate
                // placeholder.
                String[] selectionArgs = generateGetQueryParameters(now.getTime(), experimentNames);
                // Minus one because the first argument is the time, not a name: names {a, b} give
                // arguments [now, a, b] and placeholders "?, ?".
                String query = String.format(GET_ACTIVE_TREATMENTS_QUERY, generatePlaceholders(selectionArgs.length - 1));
                try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
                    // populateResults reads from the current row, so the cursor must start on the
                    // first row; an empty result leaves the map empty.
                    cursor.moveToFirst();
                    populateResults(cursor, treatments);
                }
            } catch (Exception e) {
                log(TAG, Log.ERROR, "Failed to get active treatments from store", e);
            }
        }
        return treatments;
    }

    /**
     * Get all treatments for the specified experiments.
     *
     * @param experimentNames Set of experiment names to get treatments for.
     * @return Map of experiment to treatments stored in the database.
     */
    @Override
    public Map<String, Treatment> get(Set<String> experimentNames) {
        Map<String, Treatment> treatments = new ConcurrentHashMap<String, Treatment>();

        if (experimentNames != null && experimentNames.size() > 0) {
            try {
                String[] selectionArgs = generateGetQueryParameters(null, experimentNames);
                // No time argument here, so every argument is a name and gets its own placeholder.
                String query = String.format(GET_TREATMENTS_QUERY, generatePlaceholders(selectionArgs.length));
                try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
                    cursor.moveToFirst();
                    populateResults(cursor, treatments);
                }
            } catch (Exception e) {
                log(TAG, Log.ERROR, "Failed to get treatments from store", e);
            }
        }
        return treatments;
    }

    /**
     * Convenience method; same functionality as get(Set) for a single experiment.
     *
     * @param experimentName experiment to get the treatment for
     * @return the cached treatment, or null if none
     */
    public Treatment get(String experimentName) {
        Treatment treatment = null;

        if (experimentName != null) {
            Set<String> experimentNames = new HashSet<String>();
            experimentNames.add(experimentName);
            // Reuses the set query, so an expired treatment is returned here too.
            Map<String, Treatment> treatments = get(experimentNames);
            if (treatments != null) {
                treatment = treatments.get(experimentName);
            }
        }
        return treatment;
    }

    @Override
    public boolean contains(Treatment treatment) {

        boolean isContained = false;

        // Default treatments are never reported as stored, so put goes straight to insertTreatment
        // for them.
        if (treatment == null || treatment.getExperimentName() == null || treatment.isDefaultTreatment()) {
            return isContained;
        }

        try (SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) AS treatmentsFound FROM treatments\n WHERE experimentName=?")) {
            statement.bindString(1, treatment.getExperimentName());
            // Since we're searching by the key, the value returned will be 1 if exists.
            if (statement.simpleQueryForLong() > 0) {
                isContained = true;
            }
        } catch (Exception e) {
            log(TAG, Log.ERROR, "Failed to determine if treatment is contained in store", e);
        }

        return isContained;
    }

    /*
     * Delete the stored treatment for the same experiment if it expires before the provided Treatment.
     *
     * Return true if a treatment was deleted, otherwise false.
     */
    protected boolean deleteOlderTreatment(Treatment treatment) {

        if (treatment == null || treatment.getExperimentName() == null || treatment.isDefaultTreatment()) {
            return false;
        }

        boolean deleted = false;

        // A missing expiration counts as 0, so such a treatment never replaces a stored row whose
        // expiry is 0 or later.
        Date expirationDate = treatment.getExpirationDate();
        Long expirationTime = (expirationDate != null ? expirationDate.getTime() : 0L);
        // The trigger removes the matching factors rows along with the treatment row.
        deleted = db.delete(TREATMENTS_TABLE, "experimentName=? and expirationDate<?",
                new String[]{treatment.getExperimentName(), expirationTime.toString()}) > 0;

        return deleted;
    }

    /*
     * Insert given Treatment into the cache.
     */
    protected boolean insertTreatment(Treatment treatment) {

        boolean wasInserted = false;

        // Every schema column is not null, so a treatment missing any of these is skipped and
        // reported as not inserted.
        if (treatment != null
                && treatment.getTreatmentId() != null
                && treatment.getExperimentId() != null
                && treatment.getApplicationKey() != null
                && treatment.getExperimentName() != null
                && treatment.getTreatmentGroup() != null
                && treatment.getUniqueId() != null) {

            ContentValues values = new ContentValues();
            values.put("treatmentId", treatment.getTreatmentId());
            values.put("experimentId", treatment.getExperimentId());
            values.put("applicationKey", treatment.getApplicationKey());
            values.put("experimentName", treatment.getExperimentName());
            values.put("treatmentGroup", treatment.getTreatmentGroup());
            Date expirationDate = treatment.getExpirationDate();
            // Stored as 0 when absent, which getActive always filters out because the current time
            // is later.
            Long expirationTime = (expirationDate != null ? expirationDate.getTime() : 0L);
            values.put("expirationDate", expirationTime);
            values.put("uniqueId", treatment.getUniqueId());

            // insert returns -1 on failure, for example when a row with the same experimentName
            // key is still present.
            if (-1L == db.insert(TREATMENTS_TABLE, null, values)) {
                log(TAG, Log.ERROR, "Failed to insert treatment. values:" + values.toString());
            } else {
                Map<String, String> factors = treatment.getAllFactors();
                if (factors != null) {
                    boolean factorInsertFailed = false;
                    // The first failing factor stops the loop and yields false, and put then rolls
                    // back the treatment row as well.
                    for (String name : factors.keySet()) {
                        values = new ContentValues();
                        values.put("name", name);
                        values.put("value", factors.get(name));
                        values.put("experimentName", treatment.getExperimentName());
                        if (-1L == db.insert(FACTORS_TABLE, null, values)) {
                            log(TAG, Log.ERROR, "Failed to insert factor. values:" + values.toString());
                            factorInsertFailed = true;
                            break;
                        }
                    }
                    if (!factorInsertFailed) {
                        wasInserted = true;
                    }
                } else {
                    // A null factor map counts as success, with only the treatment row written.
                    wasInserted = true;
                }
            }
        }

        return wasInserted;
    }

    /*
     * Utility method for constructing the args array used to query the db.
     */
    protected String[] generateGetQueryParameters(Long now, Set<String> experimentNames) {

        List<String> argsList = new ArrayList<String>();

        // Only getActive passes a time, and it must precede the names to line up with the query's
        // placeholders.
        if (now != null) {
            argsList.add(now.toString());
        }

        // Null names are dropped, so the array can be shorter than the set, and the placeholder
        // count follows the array length.
        for (String experimentName : experimentNames) {
            if (experimentName != null) {
                argsList.add(experimentName);
            }
        }

        return argsList.toArray(new String[argsList.size()]);
    }

    /*
     * Utility method for fleshing out db results cursor into treatments, keyed by
     * experiment name.
     */
    protected void populateResults(Cursor cursor, Map<String, Treatment> treatments) {

        if (cursor == null) {
            return;
        }

        String currentExperimentName = null;
        Treatment currentTreatment = null;

        // Rows arrive sorted by experimentName, and the LEFT JOIN yields one row per factor, or
        // one row with null factor columns, so consecutive rows with the same name belong to one
        // treatment.
        while (!cursor.isAfterLast()) {

            String name = cursor.getString(cursor.getColumnIndex("experimentName"));

            // A change of name closes the previous treatment. Example: rows (a, x), (a, y), (b,
            // null) give treatment a with factors x and y, then treatment b with none.
            if (!name.equals(currentExperimentName)) {
                // A new treatment.
                if (currentTreatment != null) {
                    treatments.put(currentExperimentName, currentTreatment);
                }

                currentTreatment = new Treatment();
                currentExperimentName = cursor.getString(cursor.getColumnIndex("experimentName"));

                currentTreatment.setExperimentName(currentExperimentName);

                currentTreatment.setApplicationKey(cursor.getString(cursor.getColumnIndex("applicationKey")));
                currentTreatment.setTreatmentId(cursor.getLong(cursor.getColumnIndex("treatmentId")));
                currentTreatment.setExperimentId(cursor.getLong(cursor.getColumnIndex("experimentId")));
                currentTreatment.setTreatmentGroup(cursor.getString(cursor.getColumnIndex("treatmentGroup")));
                // A stored 0 yields the epoch date rather than null.
                currentTreatment.setExpirationDate(new Date(cursor.getLong(cursor.getColumnIndex("expirationDate"))));
                currentTreatment.setUniqueId(cursor.getString(cursor.getColumnIndex("uniqueId")));
            }

            // Rows without a factor name add no factor.
            if (!cursor.isNull(cursor.getColumnIndex("name"))) {
                currentTreatment.getAllFactors().put(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("value")));
            }

            cursor.moveToNext();
        }

        // Account for the final treatment of the cursor.
        if (currentTreatment != null) {
            treatments.put(currentExperimentName, currentTreatment);
        }
    }

    /*
     * The cache supports retrieving any number of treatments at once.
     * Calling code can add a list of experiments of any length (including 0);
     * generate a string that is appropriately sized to account for a varying
     * number of treatments.
     */
    protected String generatePlaceholders(Integer numExperiments) {
        // Example: 3 gives "?, ?, ?"; 0 gives an empty string, leaving the IN list empty.
        StringBuilder placeholderSB = new StringBuilder();
        int index = 0;

        while (index < numExperiments) {
            if (index == 0) {
                placeholderSB.append("?");
            } else {
                placeholderSB.append(", ?");
            }
            index++;
        }
        return placeholderSB.toString();
    }


    protected static class DBHelper extends SQLiteOpenHelper {
        /**
         * Process-wide instance, created on first use.
         */
        private static DBHelper instance = null;

        /**
         * Synchronized so concurrent first calls build a single helper; the first caller's Context
         * is kept and later ones are ignored.
         */
        public static synchronized DBHelper getDBHelper(Context context) {
            if (instance == null) {
                instance = new DBHelper(context);
            }
            return instance;
        }

        DBHelper(Context context) {
            // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on an existing
            // database.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file is first created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TREATMENTS_TABLE);
            db.execSQL(CREATE_FACTORS_TABLE);
            db.execSQL(CREATE_DELETE_TREATMENT_TRIGGER);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The trigger is dropped before the tables, then onCreate rebuilds all three,
            // discarding every cached treatment.
            db.execSQL(DROP_DELETE_TREATMENT_TRIGGER);
            db.execSQL(DROP_FACTORS_TABLE);
            db.execSQL(DROP_TREATMENTS_TABLE);
            onCreate(db);
        }
    }
}

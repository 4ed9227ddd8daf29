/*
 * Implements the database class for Room: it creates, drops and validates the two measurement
 * tables, wires up the SQLite open helper and lazily builds the DAO implementations. On open,
 * RoomOpenHelper compares the stored identity hash with the ones passed here, and onValidateSchema
 * checks each table's columns and indices against the expected layout. On a version change with no
 * migration, dropAllTables and then createAllTables run, because the builder enables destructive
 * fallback. onOpen keeps the live connection and starts the invalidation tracker, which watches
 * both tables. The two DAO fields are shared state guarded by this object's monitor.
 */
package com.ericsson.android.eda.edalib.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EDALibDB_Impl extends EDALibDB {
    // Created on the first call to webMeasurements and reused afterwards; volatile so that the
    // unlocked fast-path read sees a fully published object.
    private volatile WebMeasurementsDAO _webMeasurementsDAO;

    // Uses the same lazy single-instance pattern as the field above, serving measurements.
    private volatile MeasurementDAO _measurementDAO;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 9 here is the schema version; it must equal the @Database version, or opening treats
        // the file as needing migration.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is an AUTOINCREMENT key, so SQLite does not reuse the ids of deleted rows;
                // start_time, end_time and synced are NOT NULL, and the other columns may hold
                // null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `web_measurements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_name` TEXT, `host_app` TEXT, `url` TEXT, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `performance_timing` TEXT, `performance_resource_timing` TEXT, `radios` TEXT, `handovers` TEXT, `synced` INTEGER NOT NULL, `device` TEXT, `app_version` TEXT, `timezone_id` TEXT, `timezone_name` TEXT, `activation_code` TEXT, `route_start_time` INTEGER)");
                // The unique index on start_time means a second row with the same start_time is
                // rejected with a constraint error.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_web_measurements_start_time` ON `web_measurements` (`start_time`)");
                // common_measurements has no index, so its start_time values may repeat; policy_id
                // and numOfTries are NOT NULL as well.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `common_measurements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_name` TEXT, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `policy_id` INTEGER NOT NULL, `policy_type` TEXT, `eda_id` TEXT, `downlink` TEXT, `uplink` TEXT, `latency` TEXT, `radios` TEXT, `handovers` TEXT, `pmm_events` TEXT, `available_mnc` TEXT, `available_mcc` TEXT, `synced` INTEGER NOT NULL, `numOfTries` INTEGER NOT NULL, `device` TEXT, `app_version` TEXT, `timezone_id` TEXT, `timezone_name` TEXT, `activation_code` TEXT, `route_start_time` INTEGER)");
                // room_master_table holds a single row, id 42, whose hash Room reads back on later
                // opens to detect a changed schema; INSERT OR REPLACE keeps it to that one row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0347d7da57e01d37f0fcc92cd2794155')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `web_measurements`");
                _db.execSQL("DROP TABLE IF EXISTS `common_measurements`");
                // mCallbacks is null when no callbacks were added to the builder, hence the check
                // before looping.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored and the invalidation tracker started before the
                // callbacks run, so any query a callback issues sees an initialized database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text-search sync triggers before migrating; this schema declares no
                // FTS tables, so there is nothing here for it to find.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(
                    SupportSQLiteDatabase _db) {
                // The capacity of 17 matches the column count of web_measurements.
                final HashMap<String, TableInfo.Column> _columnsWebMeasurements = new HashMap<String, TableInfo.Column>(17);
                // The arguments are name, type affinity, NOT NULL flag, primary-key position (1
                // for id, 0 for non-key columns), default value and origin.
                _columnsWebMeasurements.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("app_name", new TableInfo.Column("app_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("host_app", new TableInfo.Column("host_app", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("performance_timing", new TableInfo.Column("performance_timing", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("performance_resource_timing", new TableInfo.Column("performance_resource_timing", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("radios", new TableInfo.Column("radios", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("handovers", new TableInfo.Column("handovers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("device", new TableInfo.Column("device", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("app_version", new TableInfo.Column("app_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("timezone_id", new TableInfo.Column("timezone_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("timezone_name", new TableInfo.Column("timezone_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("activation_code", new TableInfo.Column("activation_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWebMeasurements.put("route_start_time", new TableInfo.Column("route_start_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysWebMeasurements = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWebMeasurements = new HashSet<TableInfo.Index>(1);
                // The index must be unique, on start_time only and ascending, matching the CREATE
                // UNIQUE INDEX statement above.
                _indicesWebMeasurements.add(new TableInfo.Index("index_web_measurements_start_time", true, Arrays.asList("start_time"), Arrays.asList("ASC")));
                final TableInfo _infoWebMeasurements = new TableInfo("web_measurements", _columnsWebMeasurements, _foreignKeysWebMeasurements, _indicesWebMeasurements);
                // Reads the columns, foreign keys and indices of the table as it exists in the
                // file.
                final TableInfo _existingWebMeasurements = TableInfo.read(_db, "web_measurements");
                // TableInfo equality compares columns, foreign keys and indices, so an added,
                // dropped or retyped column makes this check fail.
                if (!_infoWebMeasurements.equals(_existingWebMeasurements)) {
                    return new RoomOpenHelper.ValidationResult(false, "web_measurements(com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement).\n"
                            + " Expected:\n" + _infoWebMeasurements + "\n"
                            + " Found:\n" + _existingWebMeasurements);
                }
                // The capacity of 23 matches the column count of common_measurements.
                final HashMap<String, TableInfo.Column> _columnsCommonMeasurements = new HashMap<String, TableInfo.Column>(23);
                _columnsCommonMeasurements.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("app_name", new TableInfo.Column("app_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("policy_id", new TableInfo.Column("policy_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("policy_type", new TableInfo.Column("policy_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("eda_id", new TableInfo.Column("eda_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("downlink", new TableInfo.Column("downlink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("uplink", new TableInfo.Column("uplink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("latency", new TableInfo.Column("latency", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("radios", new TableInfo.Column("radios", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("handovers", new TableInfo.Column("handovers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("pmm_events", new TableInfo.Column("pmm_events", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("available_mnc", new TableInfo.Column("available_mnc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("available_mcc", new TableInfo.Column("available_mcc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("numOfTries", new TableInfo.Column("numOfTries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("device", new TableInfo.Column("device", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("app_version", new TableInfo.Column("app_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("timezone_id", new TableInfo.Column("timezone_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("timezone_name", new TableInfo.Column("timezone_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("activation_code", new TableInfo.Column("activation_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCommonMeasurements.put("route_start_time", new TableInfo.Column("route_start_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCommonMeasurements = new HashSet<TableInfo.ForeignKey>(0);
                // The expected index set is empty, so an index found on common_measurements in the
                // file fails validation.
                final HashSet<TableInfo.Index> _indicesCommonMeasurements = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCommonMeasurements = new TableInfo("common_measurements", _columnsCommonMeasurements, _foreignKeysCommonMeasurements, _indicesCommonMeasurements);
                final TableInfo _existingCommonMeasurements = TableInfo.read(_db, "common_measurements");
                if (!_infoCommonMeasurements.equals(_existingCommonMeasurements)) {
                    return new RoomOpenHelper.ValidationResult(false, "common_measurements(com.ericsson.android.eda.edalib.data.model.Measurement).\n"
                            + " Expected:\n" + _infoCommonMeasurements + "\n"
                            + " Found:\n" + _existingCommonMeasurements);
                }
                // Both tables match, so opening proceeds.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0347d7da57e01d37f0fcc92cd2794155", "8d0ee24b65ef6eb70d8d68d6c7b4b599");
        // The helper opens the file named in the configuration and routes lifecycle events to the
        // callback above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so only the two real tables are tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Observers registered with the tracker are notified when writes touch either of these
        // tables.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "web_measurements","common_measurements");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `web_measurements`");
            _db.execSQL("DELETE FROM `common_measurements`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so it happens even when a delete fails; the checkpoint flushes the
            // write-ahead log into the main file before VACUUM shrinks it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Lists, for each DAO, the type converter classes its implementation needs, so Room can
        // check that they were supplied to the builder.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(WebMeasurementsDAO.class, WebMeasurementsDAO_Impl.getRequiredConverters());
        _typeConvertersMap.put(MeasurementDAO.class, MeasurementDAO_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @NonNull
    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared; version changes rely on the destructive fallback set in
        // the builder.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // The set is empty because there are no auto-migrations that need specs.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public WebMeasurementsDAO webMeasurements() {
        // Takes the fast path without locking once the DAO exists; the second null check inside
        // the lock stops two threads that both saw null from creating two instances.
        if (_webMeasurementsDAO != null) {
            return _webMeasurementsDAO;
        } else {
            synchronized(this) {
                if(_webMeasurementsDAO == null) {
                    _webMeasurementsDAO = new WebMeasurementsDAO_Impl(this);
                }
                return _webMeasurementsDAO;
            }
        }
    }

    @Override
    public MeasurementDAO measurements() {
        // Uses the same double-checked creation as webMeasurements and shares this object's lock.
        if (_measurementDAO != null) {
            return _measurementDAO;
        } else {
            synchronized(this) {
                if(_measurementDAO == null) {
                    _measurementDAO = new MeasurementDAO_Impl(this);
                }
                return _measurementDAO;
            }
        }
    }
}

/*
 * Stores WebPerformanceMeasurement objects as rows of the web_measurements table through a Room
 * database, and reads them back. Each object becomes a 17-column row, and nested objects such as
 * timings, radio lists, handovers and device info are kept as text made and parsed by static
 * converter classes. The constructor builds three write objects once: an insert adapter, a
 * delete-by-id adapter and one shared UPDATE that sets a single id's synced flag to 1. Each write
 * runs in its own transaction. The three read methods differ only in how they filter on synced,
 * and they map every row with the same steps.
 */
package com.ericsson.android.eda.edalib.data.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ericsson.android.eda.edalib.data.converter.DeviceInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.HandoverInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.PerformanceConverter;
import com.ericsson.android.eda.edalib.data.converter.RadioInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.ResourcePerformanceConverter;
import com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceResourceTiming;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceTiming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds one RoomDatabase plus the statement objects built from it, and runs every call blocking on
 * the caller's thread. Its only shared state is those objects, each reused across calls.
 */
@SuppressWarnings("unchecked")
public final class WebMeasurementsDAO_Impl implements WebMeasurementsDAO {
  /**
   * Database that every adapter and statement is bound to; it also supplies the begin,
   * mark-successful and end calls that each write wraps around its statement.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert: createQuery supplies the SQL and bind fills it from
   * one object per call.
   */
  private final EntityInsertionAdapter<WebPerformanceMeasurement> __insertionAdapterOfWebPerformanceMeasurement;

  /**
   * Used here only for deletes; its statement binds nothing but the id, so the other fields of the
   * passed object play no part.
   */
  private final EntityDeletionOrUpdateAdapter<WebPerformanceMeasurement> __deletionAdapterOfWebPerformanceMeasurement;

  /**
   * A single reusable UPDATE statement; each use must acquire it, bind the id and release it, in
   * that order, as setSyncedMeasurement does.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetSyncedMeasurement;

  public WebMeasurementsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWebPerformanceMeasurement = new EntityInsertionAdapter<WebPerformanceMeasurement>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an object with id 0 is stored with a key
        // assigned by SQLite rather than with 0. A nonzero id such as 7 is stored as given, and if
        // row 7 already exists, OR ABORT fails the statement instead of replacing the row.
        return "INSERT OR ABORT INTO `web_measurements` (`id`,`app_name`,`host_app`,`url`,`start_time`,`end_time`,`performance_timing`,`performance_resource_timing`,`radios`,`handovers`,`synced`,`device`,`app_version`,`timezone_id`,`timezone_name`,`activation_code`,`route_start_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 17 must follow the column order written in createQuery; adding or moving
      // a column means changing the column list and these indexes together.
      @Override
      public void bind(SupportSQLiteStatement stmt, WebPerformanceMeasurement value) {
        // Bound without a null check because it is a number; a 0 here is what the nullif in the
        // SQL turns into NULL.
        stmt.bindLong(1, value.getId());
        // Nullable strings are bound as SQL NULL instead of being passed to bindString, so a
        // missing value is stored as NULL and read back as null.
        if (value.getApp_name() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getApp_name());
        }
        if (value.getHost_app() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHost_app());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        // Both times are plain longs and are always bound as numbers, with no NULL case.
        stmt.bindLong(5, value.getStart_time());
        stmt.bindLong(6, value.getEnd_time());
        final String _tmp;
        // Nested objects are stored as text: the converter turns the object into a string, and a
        // null result is stored as NULL, which the read methods later hand back to the matching
        // fromString.
        _tmp = PerformanceConverter.toString(value.getPerformance_timing());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = ResourcePerformanceConverter.toString(value.getPerformance_resource_timing());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = RadioInfoConverter.toString(value.getRadios());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = HandoverInfoConverter.toString(value.getHandovers());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final int _tmp_4;
        // SQLite has no boolean type, so synced is stored as 1 or 0; getSyncedMeasurements and
        // getUnsyncedMeasurements compare against exactly these two values.
        _tmp_4 = value.getSynced() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        final String _tmp_5;
        _tmp_5 = DeviceInfoConverter.toString(value.getDevice());
        if (_tmp_5 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_5);
        }
        // These five columns are read from public fields rather than getters, and each keeps NULL
        // for a null value.
        if (value.app_version == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.app_version);
        }
        if (value.timezone_id == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.timezone_id);
        }
        if (value.timezone_name == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.timezone_name);
        }
        if (value.activation_code == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.activation_code);
        }
        // route_start_time is a boxed number, so it can be null and is then stored as NULL; a
        // value such as 1500 is bound with bindLong.
        if (value.route_start_time == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.route_start_time);
        }
      }
    };
    this.__deletionAdapterOfWebPerformanceMeasurement = new EntityDeletionOrUpdateAdapter<WebPerformanceMeasurement>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `web_measurements` WHERE `id` = ?";
      }

      // Binds only the key; an object whose id matches no row deletes nothing and raises no error.
      @Override
      public void bind(SupportSQLiteStatement stmt, WebPerformanceMeasurement value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfSetSyncedMeasurement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag to 1 for one id and leaves every other column as it was; the single ? is
        // bound per call.
        final String _query = "UPDATE web_measurements SET synced = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because every conversion in this class calls static converter methods
   * directly, so Room has no converter instances to supply.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertMeasurement(final WebPerformanceMeasurement element) {
    // Lets Room reject this blocking call when the thread is inside a suspending transaction,
    // before this call opens its own.
    __db.assertNotSuspendingTransaction();
    // The insert commits as a unit. If insert throws, for example on an existing nonzero id under
    // OR ABORT, setTransactionSuccessful is skipped and endTransaction rolls the work back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWebPerformanceMeasurement.insert(element);
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and failure alike, so the transaction is never left open; it commits only
      // if setTransactionSuccessful ran first.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMeasurement(final WebPerformanceMeasurement element) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the object's id and runs the DELETE; the count of removed rows it reports is
      // dropped, so callers cannot tell whether any row matched.
      __deletionAdapterOfWebPerformanceMeasurement.handle(element);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Marks one measurement as synced by id; an id with no row updates zero rows, and nothing tells
   * the caller so.
   */
  @Override
  public void setSyncedMeasurement(final int _id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; it must be released after use so the next
    // call can reuse it.
    SupportSQLiteStatement _stmt = __preparedStmtOfSetSyncedMeasurement.acquire();
    int _argIndex = 1;
    // The int id is widened to long for binding; index 1 is the only placeholder in the UPDATE.
    _stmt.bindLong(_argIndex, _id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction in the finally block, so the statement goes back for
      // reuse even when the update throws.
      __preparedStmtOfSetSyncedMeasurement.release(_stmt);
    }
  }

  /**
   * Returns every row whose synced column is 0. Since bind and setSyncedMeasurement store only 0
   * or 1, these rows together with those from getSyncedMeasurements cover the rows written here.
   */
  @Override
  public List<WebPerformanceMeasurement> getUnsyncedMeasurements() {
    final String _sql = "SELECT * FROM web_measurements WHERE synced = 0";
    // Takes a query object from Room's pool with zero arguments, because the filter value is
    // written into the SQL text; it goes back to the pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query now on the calling thread; false asks for no in-memory copy of the cursor,
    // and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and reused for every row. A
      // column missing from the table makes getColumnIndexOrThrow throw, and the finally block
      // still closes the cursor.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfHostApp = CursorUtil.getColumnIndexOrThrow(_cursor, "host_app");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPerformanceTiming = CursorUtil.getColumnIndexOrThrow(_cursor, "performance_timing");
      final int _cursorIndexOfPerformanceResourceTiming = CursorUtil.getColumnIndexOrThrow(_cursor, "performance_resource_timing");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      // Sized to the row count up front; an empty result gives an empty list, never null.
      final List<WebPerformanceMeasurement> _result = new ArrayList<WebPerformanceMeasurement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WebPerformanceMeasurement _item;
        final String _tmpUrl;
        // Each nullable string is read only after an isNull check, so a NULL column becomes a Java
        // null.
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final PerformanceTiming _tmpPerformance_timing;
        final String _tmp;
        // The stored text, or null for a NULL column, goes to the converter, which rebuilds the
        // PerformanceTiming; the three list columns that follow are handled the same way.
        if (_cursor.isNull(_cursorIndexOfPerformanceTiming)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPerformanceTiming);
        }
        _tmpPerformance_timing = PerformanceConverter.fromString(_tmp);
        final LinkedList<PerformanceResourceTiming> _tmpPerformance_resource_timing;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPerformanceResourceTiming)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPerformanceResourceTiming);
        }
        _tmpPerformance_resource_timing = ResourcePerformanceConverter.fromString(_tmp_1);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_2);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_3);
        // The constructor takes only url, the two times, both timings, radios and handovers. Each
        // remaining column is set on the new item afterwards, so all seventeen columns end up on
        // it.
        _item = new WebPerformanceMeasurement(_tmpUrl,_tmpStart_time,_tmpEnd_time,_tmpPerformance_timing,_tmpPerformance_resource_timing,_tmpRadios,_tmpHandovers);
        final int _tmpId;
        // Reading the id back lets the item later be passed to deleteMeasurement, or its id to
        // setSyncedMeasurement, and reach the same row.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpApp_name;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpApp_name = null;
        } else {
          _tmpApp_name = _cursor.getString(_cursorIndexOfAppName);
        }
        _item.setApp_name(_tmpApp_name);
        final String _tmpHost_app;
        if (_cursor.isNull(_cursorIndexOfHostApp)) {
          _tmpHost_app = null;
        } else {
          _tmpHost_app = _cursor.getString(_cursorIndexOfHostApp);
        }
        _item.setHost_app(_tmpHost_app);
        final boolean _tmpSynced;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
        // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
        _tmpSynced = _tmp_4 != 0;
        _item.setSynced(_tmpSynced);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfDevice);
        }
        // Device text goes through its converter before being set, like the other stored objects;
        // NULL reaches fromString as null.
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_5));
        if (_cursor.isNull(_cursorIndexOfAppVersion)) {
          _item.app_version = null;
        } else {
          _item.app_version = _cursor.getString(_cursorIndexOfAppVersion);
        }
        if (_cursor.isNull(_cursorIndexOfTimezoneId)) {
          _item.timezone_id = null;
        } else {
          _item.timezone_id = _cursor.getString(_cursorIndexOfTimezoneId);
        }
        if (_cursor.isNull(_cursorIndexOfTimezoneName)) {
          _item.timezone_name = null;
        } else {
          _item.timezone_name = _cursor.getString(_cursorIndexOfTimezoneName);
        }
        if (_cursor.isNull(_cursorIndexOfActivationCode)) {
          _item.activation_code = null;
        } else {
          _item.activation_code = _cursor.getString(_cursorIndexOfActivationCode);
        }
        // Checked with isNull first, so a NULL column leaves route_start_time null instead of
        // reading a number from getLong.
        if (_cursor.isNull(_cursorIndexOfRouteStartTime)) {
          _item.route_start_time = null;
        } else {
          _item.route_start_time = _cursor.getLong(_cursorIndexOfRouteStartTime);
        }
        // Items are added in the order the cursor returns rows; the SQL has no ORDER BY, so
        // callers should not rely on insertion order.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query object to the pool even when mapping throws; the
      // list is already filled by then, so this does not affect the result.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same mapping as getUnsyncedMeasurements but no WHERE clause, so synced and unsynced
   * rows come back together.
   */
  @Override
  public List<WebPerformanceMeasurement> getAllMeasurements() {
    final String _sql = "SELECT * FROM web_measurements";
    // Zero arguments, as the SQL has no placeholders; released in the finally block like the
    // filtered queries.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looked up once per call, because the column order of SELECT * is fixed by the table and
      // not by this code.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfHostApp = CursorUtil.getColumnIndexOrThrow(_cursor, "host_app");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPerformanceTiming = CursorUtil.getColumnIndexOrThrow(_cursor, "performance_timing");
      final int _cursorIndexOfPerformanceResourceTiming = CursorUtil.getColumnIndexOrThrow(_cursor, "performance_resource_timing");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      // An empty table yields an empty list here too.
      final List<WebPerformanceMeasurement> _result = new ArrayList<WebPerformanceMeasurement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WebPerformanceMeasurement _item;
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final PerformanceTiming _tmpPerformance_timing;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPerformanceTiming)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPerformanceTiming);
        }
        _tmpPerformance_timing = PerformanceConverter.fromString(_tmp);
        final LinkedList<PerformanceResourceTiming> _tmpPerformance_resource_timing;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPerformanceResourceTiming)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPerformanceResourceTiming);
        }
        _tmpPerformance_resource_timing = ResourcePerformanceConverter.fromString(_tmp_1);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_2);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_3);
        // Builds each item exactly as in getUnsyncedMeasurements; a change to the column mapping
        // has to be repeated in all three read methods and in bind.
        _item = new WebPerformanceMeasurement(_tmpUrl,_tmpStart_time,_tmpEnd_time,_tmpPerformance_timing,_tmpPerformance_resource_timing,_tmpRadios,_tmpHandovers);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpApp_name;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpApp_name = null;
        } else {
          _tmpApp_name = _cursor.getString(_cursorIndexOfAppName);
        }
        _item.setApp_name(_tmpApp_name);
        final String _tmpHost_app;
        if (_cursor.isNull(_cursorIndexOfHostApp)) {
          _tmpHost_app = null;
        } else {
          _tmpHost_app = _cursor.getString(_cursorIndexOfHostApp);
        }
        _item.setHost_app(_tmpHost_app);
        final boolean _tmpSynced;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
        // Any nonzero value reads as true here as well, so this list reflects the same flag the
        // filtered queries use.
        _tmpSynced = _tmp_4 != 0;
        _item.setSynced(_tmpSynced);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfDevice);
        }
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_5));
        if (_cursor.isNull(_cursorIndexOfAppVersion)) {
          _item.app_version = null;
        } else {
          _item.app_version = _cursor.getString(_cursorIndexOfAppVersion);
        }
        if (_cursor.isNull(_cursorIndexOfTimezoneId)) {
          _item.timezone_id = null;
        } else {
          _item.timezone_id = _cursor.getString(_cursorIndexOfTimezoneId);
        }
        if (_cursor.isNull(_cursorIndexOfTimezoneName)) {
          _item.timezone_name = null;
        } else {
          _item.timezone_name = _cursor.getString(_cursorIndexOfTimezoneName);
        }
        if (_cursor.isNull(_cursorIndexOfActivationCode)) {
          _item.activation_code = null;
        } else {
          _item.activation_code = _cursor.getString(_cursorIndexOfActivationCode);
        }
        if (_cursor.isNull(_cursorIndexOfRouteStartTime)) {
          _item.route_start_time = null;
        } else {
          _item.route_start_time = _cursor.getLong(_cursorIndexOfRouteStartTime);
        }
        _result.add(_item);
      }
      // Returned only after the loop has read every row, so the cursor can be closed safely in the
      // finally block.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows with synced equal to 1, which are those passed to setSyncedMeasurement or
   * inserted with synced true. A stored value other than 0 or 1 would match neither filtered
   * query, though getAllMeasurements would read it as true.
   */
  @Override
  public List<WebPerformanceMeasurement> getSyncedMeasurements() {
    // The filter is part of the SQL text, so the query takes no bound arguments.
    final String _sql = "SELECT * FROM web_measurements WHERE synced = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfHostApp = CursorUtil.getColumnIndexOrThrow(_cursor, "host_app");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPerformanceTiming = CursorUtil.getColumnIndexOrThrow(_cursor, "performance_timing");
      final int _cursorIndexOfPerformanceResourceTiming = CursorUtil.getColumnIndexOrThrow(_cursor, "performance_resource_timing");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      // An empty list comes back when no row is marked synced.
      final List<WebPerformanceMeasurement> _result = new ArrayList<WebPerformanceMeasurement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WebPerformanceMeasurement _item;
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final PerformanceTiming _tmpPerformance_timing;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPerformanceTiming)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPerformanceTiming);
        }
        _tmpPerformance_timing = PerformanceConverter.fromString(_tmp);
        final LinkedList<PerformanceResourceTiming> _tmpPerformance_resource_timing;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPerformanceResourceTiming)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPerformanceResourceTiming);
        }
        _tmpPerformance_resource_timing = ResourcePerformanceConverter.fromString(_tmp_1);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_2);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_3);
        // Built the same way as in the other two read methods, so all seventeen columns are
        // filled.
        _item = new WebPerformanceMeasurement(_tmpUrl,_tmpStart_time,_tmpEnd_time,_tmpPerformance_timing,_tmpPerformance_resource_timing,_tmpRadios,_tmpHandovers);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpApp_name;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpApp_name = null;
        } else {
          _tmpApp_name = _cursor.getString(_cursorIndexOfAppName);
        }
        _item.setApp_name(_tmpApp_name);
        final String _tmpHost_app;
        if (_cursor.isNull(_cursorIndexOfHostApp)) {
          _tmpHost_app = null;
        } else {
          _tmpHost_app = _cursor.getString(_cursorIndexOfHostApp);
        }
        _item.setHost_app(_tmpHost_app);
        final boolean _tmpSynced;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
        // Every row here holds 1, so each item comes back with synced true.
        _tmpSynced = _tmp_4 != 0;
        _item.setSynced(_tmpSynced);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfDevice);
        }
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_5));
        if (_cursor.isNull(_cursorIndexOfAppVersion)) {
          _item.app_version = null;
        } else {
          _item.app_version = _cursor.getString(_cursorIndexOfAppVersion);
        }
        if (_cursor.isNull(_cursorIndexOfTimezoneId)) {
          _item.timezone_id = null;
        } else {
          _item.timezone_id = _cursor.getString(_cursorIndexOfTimezoneId);
        }
        if (_cursor.isNull(_cursorIndexOfTimezoneName)) {
          _item.timezone_name = null;
        } else {
          _item.timezone_name = _cursor.getString(_cursorIndexOfTimezoneName);
        }
        if (_cursor.isNull(_cursorIndexOfActivationCode)) {
          _item.activation_code = null;
        } else {
          _item.activation_code = _cursor.getString(_cursorIndexOfActivationCode);
        }
        if (_cursor.isNull(_cursorIndexOfRouteStartTime)) {
          _item.route_start_time = null;
        } else {
          _item.route_start_time = _cursor.getLong(_cursorIndexOfRouteStartTime);
        }
        _result.add(_item);
      }
      // The list is complete before the cursor is closed in the finally block.
      return _result;
    } finally {
      // Runs whether mapping succeeds or throws, so neither the cursor nor the pooled query object
      // is left open.
      _cursor.close();
      _statement.release();
    }
  }
}

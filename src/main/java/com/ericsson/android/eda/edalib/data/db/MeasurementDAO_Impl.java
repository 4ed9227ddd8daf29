/*
 * Maps Measurement objects to and from rows of the common_measurements table through Room. Every
 * write goes through one insertion adapter or one of six reusable statements built once in the
 * constructor, and each call runs in its own transaction. Reads take a pooled query, walk a cursor
 * and rebuild each Measurement column by column. The synced column holds a state of 0, 1 or 2. The
 * three setters write it, the range queries and the MIN queries filter on it, and the two deletes
 * use it as a guard (2 for the bulk delete, 0 for the single-row delete). Nested data such as
 * downlink, radio or device info is stored as text and converted through the static toString and
 * fromString methods of the converter classes.
 */
package com.ericsson.android.eda.edalib.data.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ericsson.android.eda.edalib.data.converter.AvailableMccConverter;
import com.ericsson.android.eda.edalib.data.converter.AvailableMncConverter;
import com.ericsson.android.eda.edalib.data.converter.DeviceInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.DownlinkInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.HandoverInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.LatencyInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.PmmEventsConverter;
import com.ericsson.android.eda.edalib.data.converter.RadioInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.UplinkInfoConverter;
import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.UplinkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements MeasurementDAO on top of one RoomDatabase. The compiled statements held in the fields
 * are created once per instance and reused on every call, so an instance should live as long as
 * the database it wraps.
 */
public final class MeasurementDAO_Impl implements MeasurementDAO {
  /**
   * Database handle shared by every method. It opens and closes transactions for writes and runs
   * the cursor queries for reads.
   */
  private final RoomDatabase __db;

  /**
   * Turns a Measurement into an INSERT of all 23 columns. insertMeasurement is the only user.
   */
  private final EntityInsertionAdapter<Measurement> __insertionAdapterOfMeasurement;

  /**
   * Reusable statement that sets synced to 0 for one id.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUnsyncedMeasurement;

  /**
   * Reusable statement that sets synced to 1 for one id.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetPendingMeasurement;

  /**
   * Reusable statement that overwrites numOfTries for one id. It takes two parameters, the new
   * count first and the id second.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetMeasurementNumOfTries;

  /**
   * Reusable statement that deletes every row whose synced is 2. It takes no parameters.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteSyncedMeasurements;

  /**
   * Reusable statement that sets synced to 2 for one id.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetSyncedMeasurement;

  /**
   * Reusable statement that deletes one id, but only while that row's synced is still 0.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteInvalidMeasurement;

  /**
   * Builds the adapter and all six statements up front. Each createQuery only supplies SQL text;
   * the statement is compiled when it is first acquired, not here, so a broken query surfaces on
   * the first call that uses it.
   */
  public MeasurementDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter binds a Measurement to the positional parameters of the INSERT below. Parameter
    // numbers in bind must stay in step with the column list order.
    this.__insertionAdapterOfMeasurement = new EntityInsertionAdapter<Measurement>(__db) {
      @Override
      public String createQuery() {
        // The 23 columns and 23 placeholders must match one for one. nullif(?, 0) turns an id of 0
        // into NULL, so a Measurement whose id was never set does not insert 0 as its key. OR
        // ABORT means a constraint clash, such as a duplicate id, throws instead of replacing the
        // existing row.
        return "INSERT OR ABORT INTO `common_measurements` (`id`,`app_name`,`start_time`,`end_time`,`policy_id`,`policy_type`,`eda_id`,`downlink`,`uplink`,`latency`,`radios`,`handovers`,`pmm_events`,`available_mnc`,`available_mcc`,`synced`,`numOfTries`,`device`,`app_version`,`timezone_id`,`timezone_name`,`activation_code`,`route_start_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills parameters 1 to 23 in column-list order. Primitive getters are bound directly.
      // Strings and converter outputs are checked first, and a null is bound as SQL NULL because
      // bindString cannot take null.
      @Override
      public void bind(SupportSQLiteStatement stmt, Measurement value) {
        // Parameter 1 feeds nullif in the query, so binding 0 here yields a NULL key rather than
        // the literal 0.
        stmt.bindLong(1, value.getId());
        // The same null check repeats for every nullable column. A null Java value becomes SQL
        // NULL, and anything else is bound as its text.
        if (value.getApp_name() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getApp_name());
        }
        stmt.bindLong(3, value.getStart_time());
        stmt.bindLong(4, value.getEnd_time());
        stmt.bindLong(5, value.getPolicy_id());
        if (value.getPolicy_type() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPolicy_type());
        }
        if (value.getEda_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEda_id());
        }
        // Nested objects are first turned into text by their converter. The null check then
        // applies to the converter's output, so a converter that returns null for some input also
        // stores NULL.
        final String _tmp = DownlinkInfoConverter.toString(value.getDownlink());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        final String _tmp_1 = UplinkInfoConverter.toString(value.getUplink());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_1);
        }
        // Latency, radios and handovers are lists. Their converters collapse each whole list into
        // one text column, so a list is always read back in full, never row by row.
        final String _tmp_2 = LatencyInfoConverter.toString(value.getLatency());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        final String _tmp_3 = RadioInfoConverter.toString(value.getRadios());
        if (_tmp_3 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_3);
        }
        final String _tmp_4 = HandoverInfoConverter.toString(value.getHandovers());
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        final String _tmp_5 = PmmEventsConverter.toString(value.getPmm_events());
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_5);
        }
        final String _tmp_6 = AvailableMncConverter.toString(value.getAvailable_mnc());
        if (_tmp_6 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_6);
        }
        final String _tmp_7 = AvailableMccConverter.toString(value.getAvailable_mcc());
        if (_tmp_7 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_7);
        }
        // synced is bound as a plain integer. Values outside 0, 1 and 2 would be stored, but none
        // of the filtered queries in this class would ever return such a row.
        stmt.bindLong(16, value.getSynced());
        stmt.bindLong(17, value.getNumOfTries());
        final String _tmp_8 = DeviceInfoConverter.toString(value.getDevice());
        if (_tmp_8 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_8);
        }
        // The last five columns are read straight from public fields rather than through getters,
        // and each is null-checked the same way.
        if (value.app_version == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.app_version);
        }
        if (value.timezone_id == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.timezone_id);
        }
        if (value.timezone_name == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.timezone_name);
        }
        if (value.activation_code == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.activation_code);
        }
        // route_start_time is a boxed Long. The null check must come first, because bindLong
        // unboxes it and a null would throw.
        if (value.route_start_time == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, value.route_start_time);
        }
      }
    };
    // The update SQL for each shared statement is fixed text. Only the id is bound later, through
    // acquire, bind and release in the matching method.
    this.__preparedStmtOfSetUnsyncedMeasurement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Leaves the row in place and only changes its state. If no row has this id, the update
        // touches nothing and nothing is reported.
        final String _query = "UPDATE common_measurements SET synced = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetPendingMeasurement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // State 1 is the one getPendingMeasurements and getFirstPendingId select.
        final String _query = "UPDATE common_measurements SET synced = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetMeasurementNumOfTries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is numOfTries first and id second, matching the binding order in
        // setMeasurementNumOfTries.
        final String _query = "UPDATE common_measurements SET numOfTries = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSyncedMeasurements = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No id filter: every row in state 2 is removed in one statement.
        final String _query = "DELETE FROM common_measurements WHERE synced = 2";
        return _query;
      }
    };
    this.__preparedStmtOfSetSyncedMeasurement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // State 2 is the one getSyncedMeasurements reads and deleteSyncedMeasurements removes.
        final String _query = "UPDATE common_measurements SET synced = 2 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInvalidMeasurement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The synced = 0 guard means a row already moved to state 1 or 2 survives this delete even
        // when its id matches.
        final String _query = "DELETE FROM common_measurements WHERE synced = 0 AND id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts one Measurement inside its own transaction. If the insert throws, for example on a
   * duplicate key under OR ABORT, setTransactionSuccessful is skipped and endTransaction rolls the
   * write back before the exception leaves this method.
   */
  @Override
  public void insertMeasurement(Measurement measurement) {
    // Runs before any work so the call is refused when this thread is inside one of Room's
    // suspending transactions.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires, binds, runs and releases its own statement. This method only has to
      // frame it in a transaction.
      __insertionAdapterOfMeasurement.insert(measurement);
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not the insert succeeded, so the transaction is always closed. It commits
      // only when setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  /**
   * Moves one row back to state 0 by id. Every single-row update in this class follows the same
   * order: check, acquire, bind, begin, execute, mark success, end, release.
   */
  @Override
  public void setUnsyncedMeasurement(int id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a fresh one if it is already in use. The
    // release in finally is what makes it reusable again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUnsyncedMeasurement.acquire();
    int _argIndex = 1;
    // Parameter index 1 is the id placeholder in the WHERE clause. Binding an id that does not
    // exist is not an error; the update simply changes no row.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows changed, but the value is dropped. Callers
      // cannot tell from this method whether the id existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction is ended before the statement is released, so the statement is handed back
      // only after its work is committed or rolled back.
      __db.endTransaction();
      __preparedStmtOfSetUnsyncedMeasurement.release(_stmt);
    }
  }

  /**
   * Moves one row to state 1, the state read by getPendingMeasurements and getFirstPendingId. The
   * steps and failure handling match setUnsyncedMeasurement.
   */
  @Override
  public void setPendingMeasurement(int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetPendingMeasurement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetPendingMeasurement.release(_stmt);
    }
  }

  /**
   * Overwrites the tries counter of one row with the given value. It does not add to the old
   * value, so the caller must pass the full new count.
   */
  @Override
  public void setMeasurementNumOfTries(int numOfTries, int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetMeasurementNumOfTries.acquire();
    int _argIndex = 1;
    // Index 1 is the SET value and index 2 is the WHERE id. Swapping the Java arguments would
    // write the id as the count.
    _stmt.bindLong(_argIndex, numOfTries);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetMeasurementNumOfTries.release(_stmt);
    }
  }

  /**
   * Removes every row in state 2 in a single transaction. If no row is in state 2, the delete
   * succeeds and changes nothing.
   */
  @Override
  public void deleteSyncedMeasurements() {
    __db.assertNotSuspendingTransaction();
    // This statement has no parameters, so it goes straight from acquire to execution.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSyncedMeasurements.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSyncedMeasurements.release(_stmt);
    }
  }

  /**
   * Moves one row to state 2. From then on getSyncedMeasurements returns it and
   * deleteSyncedMeasurements removes it.
   */
  @Override
  public void setSyncedMeasurement(int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetSyncedMeasurement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetSyncedMeasurement.release(_stmt);
    }
  }

  /**
   * Deletes one row by id, but the SQL guard spares it unless it is still in state 0. A row
   * already in state 1 or 2 is left in place.
   */
  @Override
  public void deleteInvalidMeasurement(int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInvalidMeasurement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInvalidMeasurement.release(_stmt);
    }
  }

  /**
   * Returns every row in the table, whatever its synced state. An empty table gives an empty list,
   * never null. The query is read-only and runs outside any explicit transaction.
   */
  @Override
  public List<Measurement> getAllMeasurements() {
    final String _sql = "SELECT * FROM common_measurements";
    // Takes a pooled query object sized for zero parameters. The release in finally returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument means the cursor is used as returned, without an in-memory copy; null
    // means no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than by position, so the read does not depend on column
      // order in SELECT *. A missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _cursorIndexOfPolicyType = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_type");
      final int _cursorIndexOfEdaId = CursorUtil.getColumnIndexOrThrow(_cursor, "eda_id");
      final int _cursorIndexOfDownlink = CursorUtil.getColumnIndexOrThrow(_cursor, "downlink");
      final int _cursorIndexOfUplink = CursorUtil.getColumnIndexOrThrow(_cursor, "uplink");
      final int _cursorIndexOfLatency = CursorUtil.getColumnIndexOrThrow(_cursor, "latency");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfPmmEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "pmm_events");
      final int _cursorIndexOfAvailableMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mnc");
      final int _cursorIndexOfAvailableMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mcc");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfNumOfTries = CursorUtil.getColumnIndexOrThrow(_cursor, "numOfTries");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      // Capacity is set from the row count so the list does not grow while it is being filled.
      final List<Measurement> _result = new ArrayList<Measurement>(_cursor.getCount());
      // Each pass rebuilds one Measurement. Constructor arguments are read first, the object is
      // created, and the remaining columns are then set through setters and public fields.
      while(_cursor.moveToNext()) {
        // Primitive columns are read without a null check. A NULL stored there would be read as
        // whatever the cursor returns for a NULL number.
        final long _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpPolicy_id = _cursor.getInt(_cursorIndexOfPolicyId);
        final String _tmpPolicy_type;
        if (_cursor.isNull(_cursorIndexOfPolicyType)) {
          _tmpPolicy_type = null;
        } else {
          _tmpPolicy_type = _cursor.getString(_cursorIndexOfPolicyType);
        }
        final String _tmpEda_id;
        if (_cursor.isNull(_cursorIndexOfEdaId)) {
          _tmpEda_id = null;
        } else {
          _tmpEda_id = _cursor.getString(_cursorIndexOfEdaId);
        }
        final DownlinkInfo _tmpDownlink;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDownlink)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDownlink);
        }
        // A NULL column passes null into fromString. What comes back for null depends on the
        // converter, not on this method.
        _tmpDownlink = DownlinkInfoConverter.fromString(_tmp);
        final UplinkInfo _tmpUplink;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUplink)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUplink);
        }
        _tmpUplink = UplinkInfoConverter.fromString(_tmp_1);
        final LinkedList<LatencyInfo> _tmpLatency;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLatency)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLatency);
        }
        _tmpLatency = LatencyInfoConverter.fromString(_tmp_2);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_3);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_4);
        final ArrayList<Boolean> _tmpPmm_events;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfPmmEvents)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfPmmEvents);
        }
        _tmpPmm_events = PmmEventsConverter.fromString(_tmp_5);
        final ArrayList<Integer> _tmpAvailable_mnc;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfAvailableMnc)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfAvailableMnc);
        }
        _tmpAvailable_mnc = AvailableMncConverter.fromString(_tmp_6);
        final ArrayList<Integer> _tmpAvailable_mcc;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfAvailableMcc)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfAvailableMcc);
        }
        _tmpAvailable_mcc = AvailableMccConverter.fromString(_tmp_7);
        // The constructor takes 13 values, and their order differs from the table order: policy_id
        // sits after handovers here. Reordering the columns in the constructor must be matched on
        // this line.
        final Measurement _item = new Measurement(_tmpStart_time,_tmpEnd_time,_tmpPolicy_type,_tmpEda_id,_tmpDownlink,_tmpUplink,_tmpLatency,_tmpRadios,_tmpHandovers,_tmpPolicy_id,_tmpPmm_events,_tmpAvailable_mnc,_tmpAvailable_mcc);
        final int _tmpId;
        // The id is set after construction because the constructor has no id parameter. Without
        // this step every returned object would keep its default id.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpApp_name;
        if (_cursor.isNull(_cursorIndexOfAppName)) {
          _tmpApp_name = null;
        } else {
          _tmpApp_name = _cursor.getString(_cursorIndexOfAppName);
        }
        _item.setApp_name(_tmpApp_name);
        final int _tmpSynced;
        _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
        // The stored synced state is copied onto the object, so callers can see which of the three
        // states each returned row is in.
        _item.setSynced(_tmpSynced);
        final int _tmpNumOfTries;
        _tmpNumOfTries = _cursor.getInt(_cursorIndexOfNumOfTries);
        _item.setNumOfTries(_tmpNumOfTries);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDevice);
        }
        // Device info is decoded the same way as the other nested columns, but it is set through a
        // setter rather than passed to the constructor.
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_8));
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
        // route_start_time is the only nullable numeric column read here. A NULL becomes a null
        // Long instead of 0, so callers must check it before unboxing.
        if (_cursor.isNull(_cursorIndexOfRouteStartTime)) {
          _item.route_start_time = null;
        } else {
          _item.route_start_time = _cursor.getLong(_cursorIndexOfRouteStartTime);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even if reading a row throws, for
      // example on a missing column or a converter failure.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns only rows in state 2, with no id range. Apart from the WHERE clause, the row-to-object
   * mapping is the same as in getAllMeasurements.
   */
  @Override
  public List<Measurement> getSyncedMeasurements() {
    // The filter value 2 is written into the SQL, so the query needs no bound parameters.
    final String _sql = "SELECT * FROM common_measurements WHERE synced = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _cursorIndexOfPolicyType = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_type");
      final int _cursorIndexOfEdaId = CursorUtil.getColumnIndexOrThrow(_cursor, "eda_id");
      final int _cursorIndexOfDownlink = CursorUtil.getColumnIndexOrThrow(_cursor, "downlink");
      final int _cursorIndexOfUplink = CursorUtil.getColumnIndexOrThrow(_cursor, "uplink");
      final int _cursorIndexOfLatency = CursorUtil.getColumnIndexOrThrow(_cursor, "latency");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfPmmEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "pmm_events");
      final int _cursorIndexOfAvailableMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mnc");
      final int _cursorIndexOfAvailableMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mcc");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfNumOfTries = CursorUtil.getColumnIndexOrThrow(_cursor, "numOfTries");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      final List<Measurement> _result = new ArrayList<Measurement>(_cursor.getCount());
      // The loop body rebuilds each object in the same order as the other read methods. A change
      // to one mapping has to be repeated in all four list queries.
      while(_cursor.moveToNext()) {
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpPolicy_id;
        _tmpPolicy_id = _cursor.getInt(_cursorIndexOfPolicyId);
        final String _tmpPolicy_type;
        if (_cursor.isNull(_cursorIndexOfPolicyType)) {
          _tmpPolicy_type = null;
        } else {
          _tmpPolicy_type = _cursor.getString(_cursorIndexOfPolicyType);
        }
        final String _tmpEda_id;
        if (_cursor.isNull(_cursorIndexOfEdaId)) {
          _tmpEda_id = null;
        } else {
          _tmpEda_id = _cursor.getString(_cursorIndexOfEdaId);
        }
        final DownlinkInfo _tmpDownlink;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDownlink)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDownlink);
        }
        _tmpDownlink = DownlinkInfoConverter.fromString(_tmp);
        final UplinkInfo _tmpUplink;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUplink)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUplink);
        }
        _tmpUplink = UplinkInfoConverter.fromString(_tmp_1);
        final LinkedList<LatencyInfo> _tmpLatency;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLatency)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLatency);
        }
        _tmpLatency = LatencyInfoConverter.fromString(_tmp_2);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_3);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_4);
        final ArrayList<Boolean> _tmpPmm_events;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfPmmEvents)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfPmmEvents);
        }
        _tmpPmm_events = PmmEventsConverter.fromString(_tmp_5);
        final ArrayList<Integer> _tmpAvailable_mnc;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfAvailableMnc)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfAvailableMnc);
        }
        _tmpAvailable_mnc = AvailableMncConverter.fromString(_tmp_6);
        final ArrayList<Integer> _tmpAvailable_mcc;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfAvailableMcc)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfAvailableMcc);
        }
        _tmpAvailable_mcc = AvailableMccConverter.fromString(_tmp_7);
        final Measurement _item;
        // Same 13-argument constructor and argument order as the other read methods.
        _item = new Measurement(_tmpStart_time,_tmpEnd_time,_tmpPolicy_type,_tmpEda_id,_tmpDownlink,_tmpUplink,_tmpLatency,_tmpRadios,_tmpHandovers,_tmpPolicy_id,_tmpPmm_events,_tmpAvailable_mnc,_tmpAvailable_mcc);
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
        final int _tmpSynced;
        _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
        _item.setSynced(_tmpSynced);
        final int _tmpNumOfTries;
        _tmpNumOfTries = _cursor.getInt(_cursorIndexOfNumOfTries);
        _item.setNumOfTries(_tmpNumOfTries);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDevice);
        }
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_8));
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
        // Rows are added in cursor order. The SQL has no ORDER BY, so that order is whatever
        // SQLite yields.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows in state 1 whose id lies in the closed range start to end. For example, start 5
   * and end 10 selects ids 5 through 10 inclusive. If start is greater than end, the range is
   * empty and the list is empty.
   */
  @Override
  public List<Measurement> getPendingMeasurements(int start, int end) {
    // BETWEEN includes both bounds. Paging through ids in fixed steps therefore needs the next
    // page's start to be one past the previous end, or the boundary row is read twice.
    final String _sql = "SELECT * FROM common_measurements WHERE synced = 1 AND id BETWEEN ? AND ?";
    // The pool entry is sized for the two placeholders bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // start binds to the lower placeholder and end to the upper one. Passing them in reverse
    // yields an empty result rather than an error.
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _cursorIndexOfPolicyType = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_type");
      final int _cursorIndexOfEdaId = CursorUtil.getColumnIndexOrThrow(_cursor, "eda_id");
      final int _cursorIndexOfDownlink = CursorUtil.getColumnIndexOrThrow(_cursor, "downlink");
      final int _cursorIndexOfUplink = CursorUtil.getColumnIndexOrThrow(_cursor, "uplink");
      final int _cursorIndexOfLatency = CursorUtil.getColumnIndexOrThrow(_cursor, "latency");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfPmmEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "pmm_events");
      final int _cursorIndexOfAvailableMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mnc");
      final int _cursorIndexOfAvailableMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mcc");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfNumOfTries = CursorUtil.getColumnIndexOrThrow(_cursor, "numOfTries");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      final List<Measurement> _result = new ArrayList<Measurement>(_cursor.getCount());
      // Each matching row becomes one Measurement built the same way as in getAllMeasurements.
      while(_cursor.moveToNext()) {
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpPolicy_id;
        _tmpPolicy_id = _cursor.getInt(_cursorIndexOfPolicyId);
        final String _tmpPolicy_type;
        if (_cursor.isNull(_cursorIndexOfPolicyType)) {
          _tmpPolicy_type = null;
        } else {
          _tmpPolicy_type = _cursor.getString(_cursorIndexOfPolicyType);
        }
        final String _tmpEda_id;
        if (_cursor.isNull(_cursorIndexOfEdaId)) {
          _tmpEda_id = null;
        } else {
          _tmpEda_id = _cursor.getString(_cursorIndexOfEdaId);
        }
        final DownlinkInfo _tmpDownlink;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDownlink)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDownlink);
        }
        _tmpDownlink = DownlinkInfoConverter.fromString(_tmp);
        final UplinkInfo _tmpUplink;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUplink)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUplink);
        }
        _tmpUplink = UplinkInfoConverter.fromString(_tmp_1);
        final LinkedList<LatencyInfo> _tmpLatency;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLatency)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLatency);
        }
        _tmpLatency = LatencyInfoConverter.fromString(_tmp_2);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_3);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_4);
        final ArrayList<Boolean> _tmpPmm_events;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfPmmEvents)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfPmmEvents);
        }
        _tmpPmm_events = PmmEventsConverter.fromString(_tmp_5);
        final ArrayList<Integer> _tmpAvailable_mnc;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfAvailableMnc)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfAvailableMnc);
        }
        _tmpAvailable_mnc = AvailableMncConverter.fromString(_tmp_6);
        final ArrayList<Integer> _tmpAvailable_mcc;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfAvailableMcc)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfAvailableMcc);
        }
        _tmpAvailable_mcc = AvailableMccConverter.fromString(_tmp_7);
        final Measurement _item;
        _item = new Measurement(_tmpStart_time,_tmpEnd_time,_tmpPolicy_type,_tmpEda_id,_tmpDownlink,_tmpUplink,_tmpLatency,_tmpRadios,_tmpHandovers,_tmpPolicy_id,_tmpPmm_events,_tmpAvailable_mnc,_tmpAvailable_mcc);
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
        final int _tmpSynced;
        _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
        _item.setSynced(_tmpSynced);
        final int _tmpNumOfTries;
        _tmpNumOfTries = _cursor.getInt(_cursorIndexOfNumOfTries);
        _item.setNumOfTries(_tmpNumOfTries);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDevice);
        }
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_8));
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
        // The returned list belongs to the caller. It stays valid after the cursor is closed
        // because every value was copied out of the cursor while reading.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows in state 0 whose id lies in the closed range start to end. Combined with
   * getFirstUnsyncedId and getLastId, a caller can bound the range to the rows that exist.
   */
  @Override
  public List<Measurement> getUnsyncedMeasurements(int start, int end) {
    // Same inclusive BETWEEN as the pending query, but filtered on state 0.
    final String _sql = "SELECT * FROM common_measurements WHERE synced = 0 AND id BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Parameter 1 is the lower bound and parameter 2 the upper bound. For start 1 and end 1, only
    // the row with id 1 can match.
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _cursorIndexOfPolicyType = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_type");
      final int _cursorIndexOfEdaId = CursorUtil.getColumnIndexOrThrow(_cursor, "eda_id");
      final int _cursorIndexOfDownlink = CursorUtil.getColumnIndexOrThrow(_cursor, "downlink");
      final int _cursorIndexOfUplink = CursorUtil.getColumnIndexOrThrow(_cursor, "uplink");
      final int _cursorIndexOfLatency = CursorUtil.getColumnIndexOrThrow(_cursor, "latency");
      final int _cursorIndexOfRadios = CursorUtil.getColumnIndexOrThrow(_cursor, "radios");
      final int _cursorIndexOfHandovers = CursorUtil.getColumnIndexOrThrow(_cursor, "handovers");
      final int _cursorIndexOfPmmEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "pmm_events");
      final int _cursorIndexOfAvailableMnc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mnc");
      final int _cursorIndexOfAvailableMcc = CursorUtil.getColumnIndexOrThrow(_cursor, "available_mcc");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfNumOfTries = CursorUtil.getColumnIndexOrThrow(_cursor, "numOfTries");
      final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_version");
      final int _cursorIndexOfTimezoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_id");
      final int _cursorIndexOfTimezoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone_name");
      final int _cursorIndexOfActivationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "activation_code");
      final int _cursorIndexOfRouteStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "route_start_time");
      final List<Measurement> _result = new ArrayList<Measurement>(_cursor.getCount());
      // Row mapping is identical to the other three list queries.
      while(_cursor.moveToNext()) {
        final long _tmpStart_time;
        _tmpStart_time = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd_time;
        _tmpEnd_time = _cursor.getLong(_cursorIndexOfEndTime);
        final int _tmpPolicy_id;
        _tmpPolicy_id = _cursor.getInt(_cursorIndexOfPolicyId);
        final String _tmpPolicy_type;
        if (_cursor.isNull(_cursorIndexOfPolicyType)) {
          _tmpPolicy_type = null;
        } else {
          _tmpPolicy_type = _cursor.getString(_cursorIndexOfPolicyType);
        }
        final String _tmpEda_id;
        if (_cursor.isNull(_cursorIndexOfEdaId)) {
          _tmpEda_id = null;
        } else {
          _tmpEda_id = _cursor.getString(_cursorIndexOfEdaId);
        }
        final DownlinkInfo _tmpDownlink;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDownlink)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDownlink);
        }
        _tmpDownlink = DownlinkInfoConverter.fromString(_tmp);
        final UplinkInfo _tmpUplink;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfUplink)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfUplink);
        }
        _tmpUplink = UplinkInfoConverter.fromString(_tmp_1);
        final LinkedList<LatencyInfo> _tmpLatency;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLatency)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLatency);
        }
        _tmpLatency = LatencyInfoConverter.fromString(_tmp_2);
        final LinkedList<RadioInfo> _tmpRadios;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfRadios)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfRadios);
        }
        _tmpRadios = RadioInfoConverter.fromString(_tmp_3);
        final LinkedList<HandoverInfo> _tmpHandovers;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHandovers)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfHandovers);
        }
        _tmpHandovers = HandoverInfoConverter.fromString(_tmp_4);
        final ArrayList<Boolean> _tmpPmm_events;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfPmmEvents)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfPmmEvents);
        }
        _tmpPmm_events = PmmEventsConverter.fromString(_tmp_5);
        final ArrayList<Integer> _tmpAvailable_mnc;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfAvailableMnc)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfAvailableMnc);
        }
        _tmpAvailable_mnc = AvailableMncConverter.fromString(_tmp_6);
        final ArrayList<Integer> _tmpAvailable_mcc;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfAvailableMcc)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfAvailableMcc);
        }
        _tmpAvailable_mcc = AvailableMccConverter.fromString(_tmp_7);
        final Measurement _item;
        _item = new Measurement(_tmpStart_time,_tmpEnd_time,_tmpPolicy_type,_tmpEda_id,_tmpDownlink,_tmpUplink,_tmpLatency,_tmpRadios,_tmpHandovers,_tmpPolicy_id,_tmpPmm_events,_tmpAvailable_mnc,_tmpAvailable_mcc);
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
        final int _tmpSynced;
        _tmpSynced = _cursor.getInt(_cursorIndexOfSynced);
        _item.setSynced(_tmpSynced);
        final int _tmpNumOfTries;
        _tmpNumOfTries = _cursor.getInt(_cursorIndexOfNumOfTries);
        _item.setNumOfTries(_tmpNumOfTries);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDevice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDevice);
        }
        _item.setDevice(DeviceInfoConverter.fromString(_tmp_8));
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
        // Only rows that passed the state and range filter reach this point. No state is changed
        // by reading them.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the largest id in the table, over all states.
   */
  @Override
  public int getLastId() {
    // MAX over the table always produces exactly one row. On an empty table that row holds NULL,
    // and the returned int is whatever getInt gives for a NULL column.
    final String _sql = "SELECT MAX(id) FROM common_measurements";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The else branch returning 0 runs only if the cursor has no row at all. It is a fallback,
      // separate from the empty-table case above.
      if(_cursor.moveToFirst()) {
        // Column 0 is the only column the aggregate produces, so it is read by position rather
        // than by name.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the smallest id still in state 0. Like the MAX query, MIN always yields one row, which
   * holds NULL when no row is in state 0.
   */
  @Override
  public int getFirstUnsyncedId() {
    final String _sql = "SELECT MIN(id) FROM common_measurements WHERE synced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // An id of 0 can come back either from a NULL aggregate or from a stored id of 0. Callers
        // cannot tell these apart from the int alone.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the smallest id in state 1. Empty and missing cases follow the same rules as
   * getFirstUnsyncedId.
   */
  @Override
  public int getFirstPendingId() {
    final String _sql = "SELECT MIN(id) FROM common_measurements WHERE synced = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // The value read here is meant as a starting point for the start bound of
        // getPendingMeasurements.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list. Every converter in this class is called through static methods, so no
   * converter instances need to be supplied.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

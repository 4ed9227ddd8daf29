/*
 * Reads and updates rows of common_measurements, using the synced column as a three-value state:
 * setUnsyncedMeasurement writes 0, setPendingMeasurement writes 1 and setSyncedMeasurement writes
 * 2. The range queries take id bounds that can come from getFirstUnsyncedId, getFirstPendingId and
 * getLastId.
 */
package com.ericsson.android.eda.edalib.data.db;

import android.annotation.SuppressLint;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ericsson.android.eda.edalib.data.model.Measurement;

import java.util.List;

@Dao
public interface MeasurementDAO {

    /**
     * BETWEEN includes both ends: with first_id 3 and last_id 5, rows 3, 4 and 5 come back if
     * their synced value is 0.
     */
    @Query("SELECT * FROM common_measurements WHERE synced = 0 AND id BETWEEN :first_id AND :last_id")
    @SuppressLint("UnknownNullness")
    List<Measurement> getUnsyncedMeasurements(int first_id, int last_id);

    @Query("SELECT * FROM common_measurements WHERE synced = 1 AND id BETWEEN :first_id AND :last_id")
    List<Measurement> getPendingMeasurements(int first_id, int last_id);

    @Query("SELECT * FROM common_measurements")
    List<Measurement> getAllMeasurements();

    @Insert
    void insertMeasurement(Measurement measurement);

    @Query("UPDATE common_measurements SET synced = 1 WHERE id = :id")
    void setPendingMeasurement(int id);

    @Query("UPDATE common_measurements SET synced = 2 WHERE id = :id")
    void setSyncedMeasurement(int id);

    @Query("UPDATE common_measurements SET synced = 0 WHERE id = :id")
    void setUnsyncedMeasurement(int id);

    @Query("UPDATE common_measurements SET numOfTries = :value WHERE id = :id")
    void setMeasurementNumOfTries(int value, int id);

    /**
     * Deletes only while the row is still at synced 0; a row with that id at 1 or 2 is left alone.
     */
    @Query("DELETE FROM common_measurements WHERE synced = 0 AND id = :id")
    void deleteInvalidMeasurement(int id);

    @Query("DELETE FROM common_measurements WHERE synced = 2")
    void deleteSyncedMeasurements();

    @Query("SELECT * FROM common_measurements WHERE synced = 2")
    List<Measurement> getSyncedMeasurements();

    /**
     * MAX and the MIN queries below yield SQL NULL when no row qualifies, for example on an empty
     * table.
     */
    @Query("SELECT MAX(id) FROM common_measurements")
    int getLastId();

    @Query("SELECT MIN(id) FROM common_measurements WHERE synced = 1")
    int getFirstPendingId();

    @Query("SELECT MIN(id) FROM common_measurements WHERE synced = 0")
    int getFirstUnsyncedId();
}

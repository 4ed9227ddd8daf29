/*
 * Reads, inserts, flags and deletes rows of web_measurements, whose synced column goes from 0 to 1
 * here; for common_measurements, setSyncedMeasurement writes 2 instead.
 */
package com.ericsson.android.eda.edalib.data.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement;

import java.util.List;

@Dao
public interface WebMeasurementsDAO {

    @Query("SELECT * FROM web_measurements WHERE synced = 0")
    List<WebPerformanceMeasurement> getUnsyncedMeasurements();

    @Query("SELECT * FROM web_measurements")
    List<WebPerformanceMeasurement> getAllMeasurements();

    /**
     * Given the unique index, inserting a row whose start_time matches an existing row fails with
     * a constraint error.
     */
    @Insert
    void insertMeasurement(WebPerformanceMeasurement measurement);

    @Query("UPDATE web_measurements SET synced = 1 WHERE id = :id")
    void setSyncedMeasurement(int id);

    /**
     * Matches the row by its id primary key; the other fields of the passed object play no part.
     */
    @Delete
    void deleteMeasurement(WebPerformanceMeasurement measurement);

    @Query("SELECT * FROM web_measurements WHERE synced = 1")
    List<WebPerformanceMeasurement> getSyncedMeasurements();
}

/*
 * Holds one process-wide Room database named edalib_db, which stores the web_measurements and
 * common_measurements tables and hands out their two DAOs. getDatabase builds the instance lazily
 * on first use. resetDatabase closes the current instance and deletes its file before building a
 * fresh one. Both use destructive fallback, so a schema version change wipes stored rows instead
 * of migrating them.
 */
package com.ericsson.android.eda.edalib.data.db;

import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement;
import com.ericsson.android.eda.edalib.util.EDALogger;

/**
 * Version 9 must match the version given to the open helper; raising it with no migration drops
 * and recreates both tables.
 */
@Database(entities = {WebPerformanceMeasurement.class, Measurement.class}, version = 9, exportSchema = false)
public abstract class EDALibDB extends RoomDatabase {
    /**
     * Logger {@link EDALogger}
     */
    public static EDALogger logger;

    private static EDALibDB instance = null;
    private static final String TAG = "EDALibDB";

    // Returns the cached instance, building it from EDALib's context on the first call; if
    // building throws, the error is only logged, instance stays unset and null is returned.
    static public EDALibDB getDatabase() {
        Log.i("EDA_app_EDALibDB","getDatabase");

        try {
            if (instance == null) {
                Log.i("EDA_app_EDALibDB","instance == null");

                instance = Room.databaseBuilder(
                        EDALib.getContext(), EDALibDB.class, "edalib_db").fallbackToDestructiveMigration().build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_EDALibDB",e.toString());
        }

        return instance;
    }

    // Unlike getDatabase, this always rebuilds: the old instance is closed before its file is
    // deleted, so callers holding the previous reference must fetch the new one.
    static public EDALibDB resetDatabase() {
        Log.i("EDA_app_EDALibDB","resetDatabase");
        try {
            if (instance!=null){
                Log.i("EDA_app_EDALibDB","instance != null");
                instance.close();
                boolean isDeleted = EDALib.getContext().deleteDatabase("edalib_db");
                Log.i("EDA_app_EDALibDB","is db succesfully Deleted?"+isDeleted);
                instance=null;
            }
            Log.i("EDA_app_EDALibDB","create instance");
            instance = Room.databaseBuilder(
                    EDALib.getContext(), EDALibDB.class, "edalib_db").fallbackToDestructiveMigration().build();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_EDALibDB",e.toString());
        }

        return instance;
    }

    public abstract WebMeasurementsDAO webMeasurements();

    public abstract MeasurementDAO measurements();
}

/*
 * Keeps up to 100 manual test measurements in a static map keyed 1 to 100. Each measurement is
 * persisted as its own single-record, deflate-compressed Avro file, and the file's path is saved
 * in the "EDA_Shared_Prefs" preferences under the key's decimal string. insert places a
 * measurement in the map, writes its file through marshalManual and records the path. init
 * rebuilds the map by reading every stored path back through the same reflected schema. Both
 * methods depend on EDALib.getContext() returning a usable Context, and both keep latest pointing
 * at the newest entry.
 */
package com.ericsson.android.eda.edalib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.model.ManualtestMeasurement;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;

public class ManualTestData {
    /**
     * The formatted current time becomes the prefix of each Avro file name. createTempFile adds a
     * unique part after it, so two saves in the same second still get separate files.
     */
    private static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String TAG = "ManualTestData";

    /**
     * The map is created lazily by init or insert. Its keys are the same integers used as
     * preference keys.
     */
    public static HashMap<Integer,ManualtestMeasurement> results;
    /**
     * Key of the newest measurement: results.size() until 100 are held, then the key insert
     * replaced last.
     */
    public static int latest;

    /**
     * Fills a record of the reflected ManualtestMeasurement schema field by field, and any other
     * object type yields a record with no fields set. If a put fails, for example on a field name
     * missing from the schema, the error is logged and the partly filled record is returned.
     */
    private static <T> GenericRecord constructRecord(Schema schema, T object) {
        Log.i("EDA_app_ManualTestData", "constructRecord");
        GenericRecord record = new GenericData.Record(schema);
        if (object instanceof ManualtestMeasurement) {
            try {
                ManualtestMeasurement datapoint = (ManualtestMeasurement) object;
                record.put("downlink", datapoint.getDownlink());
                record.put("uplink", datapoint.getUplink());
                record.put("latency", datapoint.getLatency());
                record.put("jitter", datapoint.getJitter());
                record.put("start_time", datapoint.getStart_time());
                record.put("device", datapoint.getDevice());
                record.put("radio", datapoint.getRadio());
                record.put("server", datapoint.getServer());
                record.put("operator", datapoint.getOperator());
                record.put("network", datapoint.getNetwork());
                record.put("ssid", datapoint.getSsid());
                record.put("voice_network", datapoint.getVoice_network());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_ManualTestData", e.toString());
            }
        }
        return record;
    }
    @SuppressLint("LogConditional")
    public static void init(){
	    Log.i("EDA_app_ManualTestData", "init");

	    try{
	        Context context = EDALib.getContext();
	        SharedPreferences settings = context.getSharedPreferences("EDA_Shared_Prefs", Context.MODE_PRIVATE);

                // An existing map is kept, so entries loaded here overwrite those with the same
                // key and leave the others in place.
                if(results==null) {
	           results = new HashMap<>();
	        }
	        // Every entry in these preferences is treated as a measurement: its key must parse as
	        // an integer and its value must be a file path. Otherwise the exception is caught
	        // below, and the remaining entries are not loaded.
	        HashMap<String, String> storedPaths = (HashMap<String, String>)settings.getAll();
	        // Entries are keyed by the preference key the path was stored under.
	        int counter=0;
	        ManualtestMeasurement measurement=null;

			if(storedPaths!=null) {
				for (String key : storedPaths.keySet()) {
					GenericRecord record=null;
					Log.i("EDA_app_ManualTestData", "s" + key);
					counter++;
					File recordsFile=new File(Objects.requireNonNull(storedPaths.get(key)));
						Schema schema = ReflectData.get().getSchema(ManualtestMeasurement.class);
						DatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
						DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(recordsFile, reader);
						// marshalManual writes one record per file, and the reader is closed once
						// its records are stored.
						while (dataFileReader.hasNext()) {
							// Passing the previous record lets the Avro reader reuse it instead of
							// allocating a new one for each read.
							record = dataFileReader.next(record);
							Log.i("EDA_app_ManualTestData", "record" + record);
							if (record != null) {
								RadioInfo radioInfo = null;
								// start_time must be stored as a long for this cast. The text
								// fields come back as Avro string objects, hence the toString
								// calls.
								long startTime=(long)record.get("start_time");
								String downlink=record.get("downlink").toString();
								String uplink=record.get("uplink").toString();
								String latency=record.get("latency").toString();
								String jitter=record.get("jitter").toString();
								String server;
								// A missing server is replaced by a fixed message, while a missing
								// operator, network or ssid stays null.
								if(record.get("server")!=null) {
									server = record.get("server").toString();
								}else{
									server="no server detected";
								}
								// The radio field is rebuilt only when it was stored as a nested
								// record; otherwise radioInfo stays null.
								if (record.get("radio") instanceof GenericRecord) {
									GenericRecord radioRecord = (GenericRecord) record.get("radio");
									radioInfo = new RadioInfo(radioRecord);
								}
	
								String operator;
								if (record.get("operator") != null) {
									operator = record.get("operator").toString();
								} else {
									operator = null;
								}
	
								String network;
								if (record.get("network") != null) {
									network = record.get("network").toString();
								} else {
									network = null;
								}
	
								String ssid;
								if(record.get("ssid") != null){
									ssid= record.get("ssid").toString();
								}else{
									ssid=null;
								}
								// Unlike the fields above, voice_network is read without a null
								// check. A null value throws here and stops loading of the
								// remaining files.
								String voice_network= record.get("voice_network").toString();
								measurement=new ManualtestMeasurement(startTime,downlink,uplink,latency,jitter,server,radioInfo,operator,network,ssid,voice_network);
	
							}
							results.put(Integer.valueOf(key), measurement);
							// latest starts at 0, which is never a key, so the first loaded entry
							// always sets it. After that, a key replaces it only if its start time
							// is strictly later.
							if (results.get(latest) == null || measurement.getStart_time() > results.get(latest).getStart_time()) {
								latest = Integer.parseInt(key);
							}
					    	}
							dataFileReader.close();
					 }
			}
	    }catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_ManualTestData", e.toString());
            Log.i("EDA_app_ManualTestData", "init_crashed");
        }
    }

    @SuppressLint("UseSparseArrays")
    public static void insert(@NonNull final ManualtestMeasurement datapoint) {
        Log.i("EDA_app_ManualTestData", "insert");
        Context context = EDALib.getContext();

        SharedPreferences.Editor editor = context.getSharedPreferences("EDA_Shared_Prefs", Context.MODE_PRIVATE).edit();
        if(results==null) {
           results = new HashMap<>();
        }
        String value;
        // While fewer than 100 entries are held, the keys are expected to run from 1 to size, so
        // the next free key is size + 1. For example, 42 entries give key 43.
        int next = results.size()+1;
	if(results.size()<100) {
            results.put(next, datapoint);
            latest = next;
            value = marshalManual(results.get(next));
            editor.putString(String.valueOf(next), value);
        }else{
            // store is full: replace the measurement with the oldest start time
            ManualtestMeasurement datapt= results.get(1);
            assert datapt != null;
            long min=datapt.getStart_time();
            int i_min=1;
            // The strict less-than keeps the lowest key on ties. For example, if keys 5 and 37
            // share the oldest start time, key 5 is replaced.
            for(int i=2;i<=results.size();i++){
                datapt= results.get(i);
                assert datapt != null;
                if (datapt.getStart_time()< min) {
                    datapt= results.get(i);
                    assert datapt != null;
                    min = datapt.getStart_time();
                    i_min=i;
                }
            }
            // The new measurement reuses the evicted key, so the map stays at 100 entries and the
            // preference under that key now points at the new file.
            results.remove(i_min);
            results.put(i_min, datapoint);
            latest = i_min;
            value = marshalManual(results.get(i_min));
            editor.remove(String.valueOf(i_min));
            editor.putString(String.valueOf(i_min), value);
        }
        // apply writes the preferences asynchronously, so the map is updated immediately while the
        // stored paths reach disk later.
        editor.apply();
    }
	@SuppressLint("LogConditional")
    public static String marshalManual(final ManualtestMeasurement datapoint) {

        Log.i("EDA_app_ManualTestData", "marshalManual");
        // The files live under the app's files directory. mkdir creates only this last directory
        // level.
        File dir = new File(EDALib.getContext().getFilesDir() + "/manualMeasurementsDirectory");
        String fileName = null;
        if (! (dir.exists()) ){
            dir.mkdir();
        }
        String fileTimeStamp = time_format.format(new Date());
        try {
            File recordsFile = File.createTempFile(fileTimeStamp, ".avro", dir);
            Schema schema = ReflectData.get().getSchema(ManualtestMeasurement.class);
            DatumWriter<GenericRecord> writer = new ReflectDatumWriter<>(schema);
            DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(writer);
            // Level 9 is the strongest deflate compression, trading CPU time for smaller files.
            dataFileWriter.setCodec(CodecFactory.deflateCodec(9));
            dataFileWriter.create(schema, recordsFile);
            GenericRecord record = constructRecord(schema, datapoint);
            dataFileWriter.append(record);
            dataFileWriter.close();
            // This path is what insert stores and init later opens. On any exception it stays
            // null, and null is returned.
            fileName = recordsFile.toString();
            Log.i("EDA_app_ManualTestData", "marshal_finished");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_ManualTestData", e.toString());
            Log.i("EDA_app_ManualTestData", "marshal_crashed");
        }
        return fileName;
    }
}

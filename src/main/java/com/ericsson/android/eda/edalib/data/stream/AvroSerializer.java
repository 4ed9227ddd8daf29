/*
 * Serializes one model object into a gzip-compressed Avro container file and returns its bytes as
 * an HTTP request body. marshal derives a schema from the object's runtime class and fills a
 * GenericRecord through constructRecord. It writes that record to a temp file in the app cache,
 * gzips it into a second temp file, and then reads the result into memory. Errors are logged
 * through android.util.Log and the shared EDALogger, and marshal then returns null.
 */
package com.ericsson.android.eda.edalib.data.stream;

import android.util.Log;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.util.Converter;
import com.ericsson.android.eda.edalib.util.EDALogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;

public class AvroSerializer {

    private static final String TAG = "AvroSerializer";
    private static final String LOGGERTAG = "AvroSerializer";

    /**
     * Shared by every call and public, so replacing it changes where all serializer logs go.
     */
    public static EDALogger logger = new EDALogger();

    /**
     * A Measurement is copied field by field; any other model (WebPerformanceMeasurement) has
     * each field of its schema read from it. Fields are put by name, and each key must exist in
     * the schema taken from the model's class.
     */
    private static <T> GenericRecord constructRecord(Schema schema, T model) {
        // A new record starts with every field null, so any field left unset is serialized as null
        // and must have a nullable schema.
        GenericRecord entry = new GenericData.Record(schema);

        if (model instanceof Measurement) {
            try {
                // If a key is missing from the schema, put throws; the catch below keeps the
                // fields already set and leaves the rest null, and the partial record is still
                // returned.
                entry.put("app_name", ((Measurement) model).getApp_name());
                entry.put("app_version", ((Measurement) model).getApp_version());
                entry.put("activation_code", ((Measurement) model).getActivation_code());

                entry.put("timezone_id", ((Measurement) model).getTimezone_id());
                entry.put("timezone_name", ((Measurement) model).getTimezone_name());
                entry.put("policy_id", ((Measurement) model).getPolicy_id());
                entry.put("policy_type", ((Measurement) model).getPolicy_type());
                entry.put("eda_id", ((Measurement) model).getEda_id());
                entry.put("route_start_time", ((Measurement) model).getRoute_Start_Time());
                entry.put("downlink",((Measurement) model).getDownlink());
                entry.put("uplink",((Measurement) model).getUplink());
                entry.put("latency",((Measurement) model).getLatency());
                entry.put("start_time",((Measurement) model).getStart_time());
                entry.put("end_time",((Measurement) model).getEnd_time());
                entry.put("device",((Measurement) model).getDevice());
                entry.put("radios",((Measurement) model).getRadios());
                entry.put("handovers",((Measurement) model).getHandovers());
                entry.put("pmm_events",((Measurement) model).getPmm_events());
                entry.put("available_mcc",((Measurement) model).getAvailable_mcc());
                entry.put("available_mnc",((Measurement) model).getAvailable_mnc());


            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_AvroSerializer", e.toString());

                logger.sendLog("ERROR", LOGGERTAG, e.toString());
            }
        } else {
            for (Schema.Field field : schema.getFields()) {
                // Values come from the object by reflection using each field's name and position,
                // and nested model objects stay objects for the reflect writer to walk.
                entry.put(field.name(), ReflectData.get().getField(model, field.name(), field.pos()));
            }
        }

        return entry;
    }

    /**
     * Needs EDALib's context to be available for the cache directory, and returns null on any
     * failure, so callers must check the result.
     */
    public static <T> RequestBody marshal(T measurement) {
        Log.i("EDA_app_AvroSerializer", "marshal");
        logger.sendLog("INFO", LOGGERTAG, "marshal");

        File cacheDir = EDALib.getContext().getCacheDir();
        DataFileWriter<Object> writer = null;
        try {
            File tempStorage = File.createTempFile("binary", ".avro", cacheDir);
            // The schema is built from the runtime class, so the @AvroName and @Nullable
            // annotations on model fields decide field names and null unions.
            Schema schema = ReflectData.get().getSchema(measurement.getClass());
            ReflectDatumWriter<Object> reflectDatumWriter = new ReflectDatumWriter<>(schema);
            writer = new DataFileWriter<>(reflectDatumWriter);
            // create writes a header that embeds the schema, so a reader can decode the file
            // without a separate schema.
            writer.create(schema, tempStorage);
            GenericRecord record = constructRecord(schema, measurement);
            writer.append(record);
            // Closing flushes the final data block; reading tempStorage before this point would
            // copy a truncated file.
            writer.close();

            // Gzip the Avro container file into a second temp file
            byte[] buffer = new byte[1024];
            // With no directory given, this file goes to the default temp location rather than the
            // cache directory.
            File file = File.createTempFile("binary", ".avro");
            FileInputStream in = new FileInputStream(tempStorage);
            GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file));
            int bytes_read;
            // read returns -1 at end of stream, which ends the loop; each pass copies at most 1024
            // bytes.
            while ((bytes_read = in.read(buffer)) > 0) {
                gz.write(buffer, 0, bytes_read);
            }
            in.close();
            // finish writes the gzip trailer, without which the output cannot be fully
            // decompressed.
            gz.finish();
            gz.close();

            // The body is built from a byte array rather than the file, which is why both temp
            // files can be deleted before the body is sent.
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"),
                    Converter.toBytes(file));

            Log.i("EDA_app_AvroSerializer", "marshal_finished");
            logger.sendLog("INFO", LOGGERTAG, "marshal_finished");

            tempStorage.delete();
            file.delete();
            return body;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_AvroSerializer", e.toString());
            logger.sendLog("ERROR", LOGGERTAG, e.toString());
            // writer is null when the failure came before its creation, for example when the temp
            // file or the schema could not be made.
            if (writer != null) {
                try { writer.close(); } catch (Exception ignored) { }
            }

            Log.i("EDA_app_AvroSerializer", "marshal_crashed");
            logger.sendLog("INFO", LOGGERTAG, "marshal_crashed");

            return null;
        }
    }
}

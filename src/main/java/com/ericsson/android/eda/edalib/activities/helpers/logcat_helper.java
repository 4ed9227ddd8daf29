/*
 * Collects the app's logcat output into files, prunes old ones, and packs them for sending.
 * start_logcat trims the stored log files, clears the merged folder, makes sure both custom log
 * files exist and starts a LogcatThread that keeps writing logcat to a new file. send_mail later
 * reads every file in the log folder, writes a full merged file and a merged file holding only
 * lines containing "EDA_app", zips these with the two custom logs, and returns an
 * ACTION_SEND_MULTIPLE intent carrying the zip. All paths sit under the app's files directory.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class logcat_helper {

    /**
     * Names the log files by month, day, hour and minute only, so files created in the same minute
     * by the same device get the same name.
     */
    private static final SimpleDateFormat time_format = new SimpleDateFormat("MM-dd_HH:mm", Locale.US);
    private static final String LOGGERTAG = "logcat_helper";
    /**
     * Shared by every static method and by LogcatThread; each status or error line goes both to
     * android.util.Log and to this logger.
     */
    public static EDALogger logger = new EDALogger();

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character as is; a digit before a letter does not use up the flag, so "hello  2go" becomes
     * "Hello  2Go". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * If the model already starts with the manufacturer it is used alone, otherwise they are
     * joined with "_": manufacturer "abc" and model "Z9" give "Abc_Z9", while model "abc z9" gives
     * "Abc Z9".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "_" + model;
        }
    }

    /**
     * Builds the attachment even when some steps fail: read, write or zip errors are logged and
     * the intent is still returned, possibly with no attachment.
     */
    @SuppressLint("LogConditional")
    public static Intent send_mail(String imsi, String app_name, String app_version) {
        File log_directory = new File(EDALib.getContext().getFilesDir() + "/EDAlogs/log");
        ArrayList<String> logcatArrayList = new ArrayList<>();
        ArrayList<String> logcatFilteredArrayList = new ArrayList<>();
        ArrayList<Uri> attachments = new ArrayList<>();
        File[] directory_listing;
        Log.i("EDA_app_logcatHelper","send_mail");
        logger.sendLog("INFO",LOGGERTAG,"send_mail");
        Log.i("EDA_app_logcatHelper","files_loaded:");
        logger.sendLog("INFO",LOGGERTAG,"files_loaded:");
        directory_listing = log_directory.listFiles();
        // Throws NullPointerException when the log folder is missing or not a directory, so
        // start_logcat must have produced log files first.
        Objects.requireNonNull(directory_listing);
        for (File logFile : directory_listing) {
            String txtLine;
            try (BufferedReader buf = new BufferedReader(new FileReader(logFile))) {

                while ((txtLine = buf.readLine()) != null) {
                    logcatArrayList.add(txtLine + "\n");
                    if (txtLine.contains("EDA_app")) {
                        // Keeps the first 19 characters plus everything from two characters before
                        // "EDA_app"; with "EDA_app" at index 40 that is characters 0 to 18 and 38
                        // onward. Any exception, such as a line shorter than 19 characters, ends
                        // reading of that file only; lines already added are kept.
                        logcatFilteredArrayList.add(txtLine.substring(0, 19) + txtLine.substring(txtLine.indexOf("EDA_app") - 2) + "\n");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_logcatHelper",e.toString());
                logger.sendLog("ERROR",LOGGERTAG,e.toString());
            }
        }
        // Sorts as plain strings, so lines from all log files are merged by their leading text
        // rather than by file.
        Collections.sort(logcatArrayList);
        Collections.sort(logcatFilteredArrayList);

        File mergedLogFolder = new File(EDALib.getContext().getFilesDir() + "/EDAlogs/merged");
        // Created on demand because start_logcat deletes this folder on each start.
        if (!mergedLogFolder.exists()) {
            mergedLogFolder.mkdir();
        }

        // Both names are built from separate Date calls and the device name, and the same File
        // objects are passed to zip through the paths below.
        File filteredLog = new File(mergedLogFolder, getDeviceName() + "_FilteredLogs_" + time_format.format(new Date()) + ".txt");
        File Logs = new File(mergedLogFolder, getDeviceName() + "_Logs_" + time_format.format(new Date()) + ".txt");
        Log.i("EDA_app_logcatHelper",EDALib.getContext().getFilesDir() + "/EDAlogs/merged");
        logger.sendLog("INFO",LOGGERTAG,EDALib.getContext().getFilesDir() + "/EDAlogs/merged");
        // Zip entries take only the text after the last "/", so the archive holds four flat
        // entries; a missing custom log makes zip throw.
        String[] paths = new String[]{EDALib.getContext().getFilesDir() + "/EDAlogs/customlog/EDAlogs1.txt", EDALib.getContext().getFilesDir() + "/EDAlogs/customlog/EDAlogs2.txt",
                EDALib.getContext().getFilesDir() + "/EDAlogs/merged/" + filteredLog.getName(), EDALib.getContext().getFilesDir() + "/EDAlogs/merged/" + Logs.getName()};
        try {
            BufferedWriter bufferWriter_toFile_log = new BufferedWriter(new FileWriter(Logs));
            for (String s : logcatArrayList) {
                bufferWriter_toFile_log.write(s);
            }
            bufferWriter_toFile_log.close();

            BufferedWriter bufferWriter_toFile_filtered_log = new BufferedWriter(new FileWriter(filteredLog));
            for (String s : logcatFilteredArrayList) {
                bufferWriter_toFile_filtered_log.write(s);
            }
            bufferWriter_toFile_filtered_log.close();

            // An IOException here or from the writers skips the attachment, leaving EXTRA_STREAM
            // an empty list; the zip is overwritten on each call.
            zip(paths, EDALib.getContext().getFilesDir() + "/EDAlogs/Logs.zip");
            File InMemoryFile = new File(EDALib.getContext().getFilesDir() + "/EDAlogs/Logs.zip");
            attachments.add(FileProvider.getUriForFile(EDALib.getContext(), "com.ericsson.android.eda.provider", InMemoryFile));

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("EDA_app_logcatHelper",e.toString());
            logger.sendLog("ERROR",LOGGERTAG,e.toString());
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        // The choice uses the stored IMSI preference, while the subject text uses the imsi
        // argument.
        if (!PreferenceManager.getIMSI().equals("")) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[EDA] Android Logs from Device IMSI: " + imsi);
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[EDA] Android Logs from Device Eda_ID: " + PreferenceManager.getedaID());
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, "This is an automated email from a " + app_name + " " + app_version);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        // Lets the receiving mail app read the FileProvider content URI of the zip.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return emailIntent;
    }

    /**
     * Runs forever: each pass clears the logcat buffer, then blocks while a logcat process writes
     * to logcatFile, rotating it at 512 kilobytes.
     */
    static class LogcatThread implements Runnable {
        File logcatFile;

        LogcatThread(File file) {
            this.logcatFile = file;
        }

        @Override
        @SuppressLint("LongLogTag")
        public void run() {
            while (true) {
                try {
                    while (true) {
                        String cmd = "logcat -c"; //clear previous logs
                        // Not awaited, so the clear may still run while the next logcat process
                        // starts.
                        Runtime.getRuntime().exec(cmd);

                        cmd = "logcat -f" + logcatFile + " -r " + 512 + " ";
                        // waitFor holds this thread until the logcat process exits, after which
                        // the loop clears and starts again.
                        Runtime.getRuntime().exec(cmd).waitFor();
                    }
                } catch (Exception e) {
                    // Any failure, including interruption of waitFor, is logged and the outer loop
                    // restarts the inner one.
                    e.printStackTrace();
                    Log.e("EDA_app_logcat_helper_thread_error",e.toString());
                    logger.sendLog("ERROR",LOGGERTAG,e.toString());
                }
            }
        }
    }

    /**
     * Must run before send_mail so the log folder and both custom log files exist; each call
     * starts another LogcatThread.
     */
    @SuppressLint("LogConditional")
    public static void start_logcat() {
        File system_directory = new File(EDALib.getContext().getFilesDir() + "/EDAlogs");
        Log.i("EDA_app_logcatHelper",EDALib.getContext().getFilesDir() + "/EDAlogs");
        logger.sendLog("INFO",LOGGERTAG,EDALib.getContext().getFilesDir() + "/EDAlogs");
        File log_directory = new File(system_directory + "/log");
        File customlog_directory = new File(system_directory + "/customlog");
        File logcatFile = new File(log_directory, getDeviceName() + "_" + time_format.format(new Date()) + ".txt");
        String[] list = new File(system_directory + "/log").list();
        int log_file_count = 0;
        if (list != null) {
            // Counts every entry in the log folder; stays 0 when the folder does not exist.
            log_file_count = Objects.requireNonNull(new File(system_directory + "/log").list()).length;
        }

        Log.i("EDA_app_logcatHelper","log file count: " + log_file_count);
        logger.sendLog("INFO",LOGGERTAG,"log file count: " + log_file_count);
        File directory = new File(system_directory + "/log");
        //load sorted list of files by last modified date, newest first
        File[] lastModifiedFile = directory.listFiles();
        if (lastModifiedFile != null) {
            Arrays.sort(lastModifiedFile, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
            });
        }
        //keep only the newest log files
        if (log_file_count > 20) {
            int max_file_cnt = 0;
            for (File file : lastModifiedFile) {
                max_file_cnt++;
                // Files come newest first, so the 20th file onward is deleted: with 25 files, 6 go
                // and 19 remain, leaving room for the new logcat file. With exactly 20 nothing is
                // deleted.
                if (max_file_cnt > 19) {
                    file.delete();
                }
            }
        }
        //delete temporary merged log files
        File mergedLog = new File(EDALib.getContext().getFilesDir() + "/EDAlogs/merged");
        if (mergedLog.exists()) {
            // Clears the merged text files left by earlier send_mail calls, then the folder
            // itself.
            for (File f : mergedLog.listFiles()) {
                f.delete();
            }
            mergedLog.delete();
        }

        //create custom log files if missing
        try {
            File customFile1 = new File(customlog_directory, "EDAlogs1.txt");
            File customFile2 = new File(customlog_directory, "EDAlogs2.txt");
            // createNewFile leaves an existing file untouched; if the customlog folder is missing
            // it throws, which is only printed.
            customFile1.createNewFile();
            customFile2.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The thread's file name comes from the device name and the current minute.
        new Thread(new LogcatThread(logcatFile)).start();
    }

    /**
     * Copies each path into an entry named after its last path segment, reading 8192 bytes at a
     * time; the first file that cannot be opened throws, and the archive is still closed.
     */
    public static void zip(String[] files, String zipFileName) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try {
            byte[] data = new byte[8192];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, 8192);

                try {
                    // Duplicate base names across paths would make putNextEntry throw a
                    // ZipException.
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 8192)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closing each input in finally keeps a failed copy from leaving that file
                    // open.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }
}

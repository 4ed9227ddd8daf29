/*
 * Holds the library's single bound state. The first bind stores the context, opens the database,
 * creates two log files and opens edaMainActivity. A local broadcast receiver buffers logger
 * messages in logList2 and answers server-unavailable and policy-failure broadcasts with dialogs.
 * Every minute a Timer moves that buffer into addLogList, which appends to one of two files; when
 * the active file is full, it empties the other file and switches to it. The line counts, the
 * shared fileName and the active-file name kept through PreferenceManager are static, so bind must
 * run before any static method that uses files, the logger or the database.
 */
package com.ericsson.android.eda.edalib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.activities.eda_loading;
import com.ericsson.android.eda.edalib.activities.helpers.eda_alert;
import com.ericsson.android.eda.edalib.activities.helpers.eda_dialog;
import com.ericsson.android.eda.edalib.activities.helpers.logcat_helper;
import com.ericsson.android.eda.edalib.data.db.EDALibDB;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The setup lives in the private constructor, and only bind calls it, so an object made with the
 * public no-argument constructor sets nothing up.
 */
@SuppressLint("StaticFieldLeak")
public final class EDALib {

    /**
     * the tag used for logging.
     */
    private static final String TAG = "EDALib";
    public static int selected_policy = -1;

    /**
     * the singleton instance.
     */
    private static EDALib instance = null;

    /**
     * ctx is the context given to the first bind; every file path and the receiver registration
     * come from it, so getContext returns null before bind.
     */
    private static Context ctx = null;

    private static TelephonyManager tManager = null;

    public static EDALogger logger = null;

    eda_dialog policyDialog;

    private static final SimpleDateFormat time_format = new SimpleDateFormat("MM-dd_HH:mm", Locale.US);


    public BroadcastReceiver receiver;
    private File logFile;
    private List<String> logList;
    private List<String> logList2;
    private static final String LOGGERTAG = "EDALib";

    private static final boolean appending = true;
    /**
     * NumberOfLines holds the line count of the last getLogFileContents read; NumberOfLines1 and
     * NumberOfLines2 count lines in EDAlogs1.txt and EDAlogs2.txt, seeded from disk in the
     * constructor and raised by addLogList.
     */
    private static int NumberOfLines;
    private static int NumberOfLines1;
    private static int NumberOfLines2;
    private static boolean writingToFile1;
    /**
     * The limit is checked before a batch is written, so a file can pass it by one batch, e.g.
     * 29990 lines plus a 50-line batch gives 30040, and the switch comes on the next call.
     */
    private static final int maxNumberOfLines = 30000;
    /**
     * addLogList, getNumberOfLines and the constructor all assign fileName, so whichever ran last
     * decides which file getLogFileContents reads.
     */
    private static String fileToBeWritten;
    private static String fileName;

    public EDALib() {}

    /**
     * Appends one batch to the file named by the stored preference. If that file has already
     * reached maxNumberOfLines, it first empties the other file, resets that file's count to zero
     * and switches the preference, so the two files take turns.
     */
    public static void addLogList(List batch) {
        try {
            fileToBeWritten=PreferenceManager.getFileToBeWritten();

            Log.i("ELOGS","----------------------------");
            Log.i("ELOGS","start");
            Log.i("ELOGS","fileToBeWritten : "+fileToBeWritten);
            Log.i("ELOGS","NumberOfLines1 : "+NumberOfLines1);
            Log.i("ELOGS","NumberOfLines2 : "+NumberOfLines2);


            // Any stored value other than EDAlogs1 takes the second file's branch.
            if (fileToBeWritten.equals("EDAlogs1")){
                if (NumberOfLines1>=maxNumberOfLines){
                    writingToFile1=false;
                    PreferenceManager.setFileToBeWritten("EDAlogs2");
                    fileToBeWritten=PreferenceManager.getFileToBeWritten();
                    fileName = getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs2.txt";
                    NumberOfLines2 = 0;
                    // truncates the file being switched to
                    new FileWriter(fileName);
                }
                else{
                    fileName=getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs1.txt";
                }
            }
            else{
                if (NumberOfLines2>=maxNumberOfLines){
                    writingToFile1=true;
                    PreferenceManager.setFileToBeWritten("EDAlogs1");
                    fileToBeWritten=PreferenceManager.getFileToBeWritten();
                    fileName=getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs1.txt";
                    NumberOfLines1 = 0;
                    // truncates the file being switched to
                    new FileWriter(fileName);
                }
                else{
                    fileName = getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs2.txt";
                }
            }
            FileWriter fw=new FileWriter(fileName,appending);
            BufferedWriter bw=new BufferedWriter(fw);
            PrintWriter out = new PrintWriter(bw);
            String message="";
            // Entries equal to a lone newline are skipped and not counted; each other entry
            // becomes one line and raises the active file's count, e.g. three messages plus one
            // "\n" add 3.
            for(int i = 0; i< batch.size(); i++) {
                if(!batch.get(i).equals("\n")) {
                    message += batch.get(i) + "\n";
                    if (fileToBeWritten.equals("EDAlogs1")){
                        NumberOfLines1+=1;
                    }
                    else{
                        NumberOfLines2+=1;
                    }
                }
            }
            // The batch goes out in one print, and closing bw flushes it through to the file.
            out.print(message);
            bw.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            File edalogs_dir = new File(getContext().getFilesDir()+"/EDAlogs");
            File customlog_dir=new File(edalogs_dir+"/customlog");

            File logNum1=new File(customlog_dir,"EDAlogs1.txt");
            File logNum2=new File(customlog_dir,"EDAlogs2.txt");
            try {
                logNum1.createNewFile();
                logNum2.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

            Log.i("ELOGS","end");
            Log.i("ELOGS","fileToBeWritten : "+fileToBeWritten);
            Log.i("ELOGS","NumberOfLines1 : "+NumberOfLines1);
            Log.i("ELOGS","NumberOfLines2 : "+NumberOfLines2);
    Log.i("ELOGS","----------------------------");
    }

    /**
     * The first call builds the singleton, whose constructor registers the receiver, starts the
     * timer and opens edaMainActivity, and then creates the logger and starts logcat capture. Any
     * later call, whatever context it passes, only reopens edaMainActivity with the first call's
     * context.
     */
    public static void bind(Context context) {
        Log.i("EDA_app_EDALib","bind");
        if(instance == null) {
            instance = new EDALib(context);

            logger = new EDALogger();
            logger.sendLog("INFO",TAG,"bind");
            Log.i("EDA_app_EDALib","Start Logcat Capturing");
            logger.sendLog("INFO",TAG,"Start Logcat Capturing");
            logcat_helper.start_logcat();
        } else {
            // The logger is recreated if it was cleared, since the message below needs it.
            if(logger == null) logger = new EDALogger();
            logger.sendLog("INFO",TAG,"already bound");
            Intent intent = new Intent(ctx, edaMainActivity.class);
            // Starting an activity from a stored context that may not be an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    public static void unbind() {
    }

    /**
     * Returns null until the first bind has run the constructor, which assigns db.
     */
    public static EDALibDB getDatabase() {
        return db;
    }

    private static EDALibDB db = null;

    /**
     * Requires bind to have run, because it uses both logger and db. It closes db, keeps the
     * reset database in db and returns it.
     */
    public static EDALibDB setDatabase() {
        Log.i("EDA_app_EDALib","setDatabase");
        logger.sendLog("INFO",TAG,"setDatabase");
        db.close();
        db = EDALibDB.resetDatabase();
        return db;
    }

    /**
     * Runs only from the first bind. ctx is set first because the database, receiver registration
     * and file paths below all depend on it. The activity launch comes last, after the files and
     * counts are ready.
     */
    private EDALib(Context ctx) {
        Log.i("EDA_app_EDALib","bound.");
        this.ctx = ctx;
        db = EDALibDB.getDatabase();
        logList=new ArrayList<>();
        logList2=new ArrayList<>();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "LOGGER_INTENT":
                            String message = intent.getStringExtra("LOGGER_MESSAGE");
                            // logList2 is shared with the timer thread, and both sides lock it so
                            // no message is added while the timer copies and clears it.
                            synchronized (logList2) {
                                logList2.add(message);
                            }
                            break;
                        case "SERVER_UNAVAILABLE_INTENT":
                            Log.i(TAG,"SERVER_UNAVAILABLE_INTENT 1") ;
                            try {
                                if (getContext() != null) {
                                    // The authentication service is stopped only if it is running,
                                    // before the alert is shown.
                                    if (ProcessUtil.isServiceRunning(AuthenticationService.class.getCanonicalName())) {
                                        Intent serviceIntent = new Intent(EDALib.getContext(), AuthenticationService.class);
                                        EDALib.getContext().stopService(serviceIntent);
                                    }
                                        // The alert goes to the loading screen when one exists and
                                        // to the main activity otherwise; any exception on either
                                        // path is caught and logged below.
                                        if (eda_loading.getInstance() != null) {
                                            FragmentManager fm = eda_loading.getInstance().getSupportFragmentManager();
                                            eda_alert dialog = eda_alert.newInstance("ServerUnavailable");
                                            dialog.show(fm, "dialog");
                                        } else {
                                            FragmentManager fm = edaMainActivity.getInstance().getSupportFragmentManager();
                                            eda_alert dialog = eda_alert.newInstance("ServerUnavailable");
                                            dialog.show(fm, "dialog");
                                        }
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, e.toString());
                            }
                            break;
                        case "POLICY_FETCH_FAILURE":
                            Log.i(TAG,"POLICY_FETCH_FAILURE") ;
                            try {
                                if (getContext() != null) {
                                    // policyDialog is kept once it is set, so later
                                    // POLICY_FETCH_FAILURE broadcasts show no new dialog.
                                    if (policyDialog == null) {
                                        FragmentManager fm = edaMainActivity.getInstance().getSupportFragmentManager();

                                        policyDialog = eda_dialog.newInstance("Policy fetching failed");
                                        policyDialog.show(fm, "dialog");
                                    }
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, e.toString());
                            }
                            break;
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGGER_INTENT");
        filter.addAction("SERVER_UNAVAILABLE_INTENT");
        filter.addAction("POLICY_FETCH_FAILURE");
        // Only broadcasts sent through LocalBroadcastManager in this process reach the receiver.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);

        File edalogs_dir = new File(getContext().getFilesDir()+"/EDAlogs");
        File log_dir = new File(edalogs_dir+"/log");
        File customlog_dir=new File(edalogs_dir+"/customlog");
        fileName=getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs1.txt";

        /////////////////////////
        //customlog directory is created and the name of the log file to be written is saved in fileToBeWritten
        ////////////////////////

        try {
            //create EDAlogs directory
            if (edalogs_dir.exists())
            {
                // Do Nothing
            }
            else
            {
                edalogs_dir.mkdir();
            }

            //create log directory
            if (log_dir.exists())
            {
                // Do Nothing
            }
            else
            {log_dir.mkdir();
            }
//            create customlog directory
            if(customlog_dir.exists()){
                // Do nothing
            }
            else{
                customlog_dir.mkdir();
            }
//            create EDAlogs1.txt and EDAlogs2.txt files.
            logFile = new File(customlog_dir, "EDAlogs1.txt");
            // createNewFile leaves an existing file as it is, so lines from earlier runs survive a
            // restart.
            logFile.createNewFile();
            logFile = new File(customlog_dir, "EDAlogs2.txt");
            logFile.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }

        NumberOfLines=0;
        // The counts are read from disk so rotation resumes where the last run stopped, e.g. a
        // file left at 29000 lines switches after about 1000 more.
        NumberOfLines1 =getNumberOfLines(1);
        NumberOfLines2 =getNumberOfLines(2);
        fileToBeWritten=PreferenceManager.getFileToBeWritten();
        // A stored value that is neither file name is reset to EDAlogs1, while a null value is
        // left as it is.
        if(fileToBeWritten!=null&&(!fileToBeWritten.equals("EDAlogs1"))&&(!fileToBeWritten.equals("EDAlogs2"))){

            PreferenceManager.setFileToBeWritten("EDAlogs1");
            fileToBeWritten=PreferenceManager.getFileToBeWritten();
        }

        // The first run is immediate and later runs follow every 60000 ms on the Timer's own
        // thread, so file writing stays off the thread that called bind.
        new Timer().schedule(new TimerTask() {

            @SuppressLint("SyntheticAccessor")
            @Override
            public void run() {
                synchronized (logList2) {
                    // take the collected lines and clear the buffer
                    logList = new ArrayList<>(logList2);
                    logList2.clear();
                }
                // Catching here keeps the Timer alive, because an exception leaving run would
                // cancel all later runs.
                try {
                    addLogList(logList);

                } catch (Exception e) {
                    Log.e("EDA_app_EDALib", e.toString());
                    EDALib.logger.sendLog("ERROR",LOGGERTAG,e.toString());
                }
            }
        },               0,          60*1000);      //Periodic Task


        // Launch the main activity
        Intent intent = new Intent(EDALib.ctx, edaMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EDALib.ctx.startActivity(intent);

    }

    /**
     * Counts lines with readLine and returns 0 if the file cannot be opened. Any fileNumber other
     * than 1 or 2 rereads whatever fileName already names. As a side effect, fileName is left on
     * the counted file, so after the constructor it names EDAlogs2.txt.
     */
    public static int getNumberOfLines(int fileNumber) {
        int lines=0;
        try {

            if (fileNumber==1){
                fileName=getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs1.txt";
            }
            if (fileNumber==2){
                fileName=getContext().getFilesDir()+"/EDAlogs/customlog/EDAlogs2.txt";
            }
            FileReader fr=new FileReader(fileName);
            BufferedReader br=new BufferedReader(fr);
            while(br.readLine()!=null){
                lines++;
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    public static Context getContext() {

        return ctx;
    }

    /**
     * Returns true only when a static String field named CUSTOMER_CODE exists on this class and is
     * non-empty; a missing field, a null value or another type ends in the catch and gives false.
     */
    public static boolean isCustomerLocked() {
        try {
            final Field declaredField = EDALib.class.getDeclaredField("CUSTOMER_CODE");
            final String customer_key = (String) declaredField.get(EDALib.class);
            if (!customer_key.isEmpty()) return true;
            else return false;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole file that fileName names, which after a flush is the active one, and sets
     * NumberOfLines to its line count. Each line gets a trailing newline, and a read failure
     * returns whatever was read so far.
     */
    public static String getLogFileContents(){
        String logs="";
        try {
            FileReader fr=new FileReader(fileName);
            BufferedReader br=new BufferedReader(fr);
            NumberOfLines=0;
            String line;
            while((line=br.readLine()) != null){
                NumberOfLines++;
                logs+=line+"\n";
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logs;

    }


}

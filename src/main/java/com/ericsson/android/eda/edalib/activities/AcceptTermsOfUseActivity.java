/*
 * Shows a scrollable terms-of-use screen on first run and leads the user through granting phone
 * state, fine location and background location permissions before handing over to edaMainActivity.
 * The accept button does one of three things: it shows an explanatory dialog that makes the first
 * permission request, it asks for background location alone, or, once every needed grant is
 * present, it finishes the flow directly. onRequestPermissionsResult continues the same chain
 * after each system prompt. Both success paths write isFirstRun=false to the PREFERENCE
 * preferences, run checkUnusedAppRestrictions, start the main activity and finish. The decline
 * button, the dialog's exit button and a refused dedicated background request all go through
 * edaExit, which stops the library services and ends the process.
 */
package com.ericsson.android.eda.edalib.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("unused")
public class AcceptTermsOfUseActivity extends AppCompatActivity {
    private static final String TAG = "AcceptTermsOfUseActivity";
    /**
     * Created anew in each onCreate and also used by onRequestPermissionsResult to report
     * permission results.
     */
    public static EDALogger logger;
    private final String LOGGERTAG = "AcceptTermsOfUseActivity";
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the STARTED state.
     */
    ActivityResultLauncher<Intent> restrictionsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                    	result.getResultCode();
                    });

    /**
     * Opens the system screen where the user can turn off unused-app restrictions for this
     * package; below Android 11 (API 30) nothing is launched.
     */
    private void handleRestrictions(int status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(EDALib.getContext(),
                    getPackageName());
            restrictionsLauncher.launch(intent);
        }
    }
    /**
     * Runs on the main thread with the status from checkUnusedAppRestrictions. Only the three
     * codes meaning restrictions are active (API 30 backport, API 30, API 31) send the user to the
     * settings screen. The error, not-available and disabled codes are only logged, and any other
     * value matches no case and does nothing.
     */
    private void onResult(Integer status) {
        // Values are the unused app restrictions status codes returned by PackageManagerCompat
        switch (status) {
            case UnusedAppRestrictionsConstants.ERROR:
                Log.i("EDA_app_" + TAG, " Couldn't fetch status. Check logs for details.");
                break;
            case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
                Log.i("EDA_app_" + TAG, " Restrictions don't apply to your app on this device.");
                break;
            case UnusedAppRestrictionsConstants.DISABLED:
                Log.i("EDA_app_" + TAG, " The user has disabled restrictions for your app.\n");
                break;
            case UnusedAppRestrictionsConstants.API_30_BACKPORT:
            case UnusedAppRestrictionsConstants.API_30:
            case UnusedAppRestrictionsConstants.API_31:
                Log.i("EDA_app_" + TAG, " If the user doesn't start your app for a few months, the system will\n" +
                        "                 place restrictions on it.");
                handleRestrictions(status);
                break;
        }
    }
   
    /**
     * Tears the app down: each of the five library services is stopped through the EDALib context
     * when one is available. Then every activity of this task affinity is finished, the task is
     * removed from recents and the process is terminated with exit code 0. System.exit does not
     * return, so code after a call to edaExit does not run.
     */
    void edaExit() {
        Context context = EDALib.getContext();
        if(context!=null){
            Intent SignalTraceIntent = new Intent(context, SignalTraceService.class);
            Intent SpeedtestIntent = new Intent(context, SpeedtestService.class);
            Intent AuthenticationServiceIntent = new Intent(context, AuthenticationService.class);
            Intent MqttServiceIntent = new Intent(context, MqttService.class);
            Intent HeadspinServiceIntent = new Intent(context, HeadspinService.class);

            context.stopService(SignalTraceIntent);
            context.stopService(SpeedtestIntent);
            context.stopService(AuthenticationServiceIntent);
            context.stopService(MqttServiceIntent);
            context.stopService(HeadspinServiceIntent);

        }
        finishAffinity();
        finishAndRemoveTask();
        System.exit(0);
    }

    /**
     * Logs the auto-revoke and restriction availability state, then asks PackageManagerCompat
     * asynchronously for the unused-app restrictions status. The listener runs on the main
     * executor, so onResult, which may launch an activity, executes on the UI thread. Nothing
     * happens when EDALib has no context; if the future fails or the wait is interrupted, the
     * stack trace is printed and onResult is not called.
     */
    void checkUnusedAppRestrictions() {
        if(EDALib.getContext()!=null) {
            PackageManager packageManager = this.getPackageManager();
            // isAutoRevokeWhitelisted only exists from API 30, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.i("EDA_app_" + TAG, "isAutoRevokeWhitelisted(): " + packageManager.isAutoRevokeWhitelisted());
            }
            Log.i("EDA_app_" + TAG, "areUnusedAppRestrictionsAvailable(): " + PackageManagerCompat.areUnusedAppRestrictionsAvailable(
                    packageManager));

            ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(EDALib.getContext());
            Log.i("EDA_app_" + TAG, "future(): " + future.toString());
            future.addListener(() -> {
                Integer status;
                try {
                    status = future.get();
                    onResult(status);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }, ContextCompat.getMainExecutor(EDALib.getContext()));
        }
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new EDALogger();
        Log.i("EDA_app_" + TAG, "onCreate");
        logger.sendLog("INFO", LOGGERTAG, "OnCreate");
        setContentView(R.layout.first_time);
        TextView textView = findViewById(R.id.acceptText);
        // Lets the long terms text scroll inside its TextView.
        textView.setMovementMethod(new ScrollingMovementMethod());

        final Button button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("LongLogTag")
            public void onClick(View v) {
                // Phone state and fine location are the two grants this screen cannot proceed
                // without; if either is missing, the explanatory dialog below is shown instead.
                if (PermissionHandler.fineLocationPermissionGranted() &&
                        PermissionHandler.phoneStatePermissionGranted() ) {


                    // The first two checks repeat the outer condition, so this branch is taken
                    // exactly when background location is the only grant missing. Below Android 10
                    // (API 29) that permission does not exist, and the click then does nothing.
                    if (PermissionHandler.fineLocationPermissionGranted() &&
                            PermissionHandler.phoneStatePermissionGranted() &&
                            !PermissionHandler.readBackgroundLocationGranted()) {
                        Log.i("EDA_app_" + TAG, "here 5");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.i("EDA_app_" + TAG, "Request Background Location 2");
                            // Request code 11 is not 1, so onRequestPermissionsResult treats a
                            // refusal here as a first refusal and asks once more with code 1.
                            ActivityCompat.requestPermissions(AcceptTermsOfUseActivity.this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 11);
                        }
                    } else {
                        Log.i("EDA_app_" + TAG, "here 3");
                        // All required grants are present, so the first-run flag is cleared and
                        // the main activity replaces this one without any prompt.
                        checkUnusedAppRestrictions();

                        SharedPreferences sharedPref = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isFirstRun", false);
                        // apply writes the preference asynchronously, so starting the main
                        // activity does not wait on disk.
                        editor.apply();
                        Intent intent = new Intent(getApplicationContext(), edaMainActivity.class);
                        startActivity(intent);
                        Log.i("EDA_app_" + TAG, "permissions granted");
                        logger.sendLog("INFO", LOGGERTAG, "permissions granted");
                        finish();
                    }
                } else {
                    // setCancelable(false) means the dialog can only be left through Continue or
                    // exit.
                    new AlertDialog.Builder(AcceptTermsOfUseActivity.this)
                            .setTitle("Welcome to EDA")
                            .setMessage("\n" +
                                    "The main functionality of the App is to correlate your current geographical position with network speed test performance, radio and sensor information." +
                                    "The App will still gather the above information even when it is closed or not in use.\n" +
                                    "\nIn order to achieve this, EDA requires Phone permission (for retrieval of cell and SIM-related information) and Location permission." +
                                    "\n\nThese permissions are mandatory.\n" +
                                    "\n1) EDA will never initiate phone calls.\n" +
                                    "\n2) For Android 10 and newer devices select \"Allow all the time\" option for location permission. " +
                                    "\n" +
                                    "\n3) To disable App hibernation unselect \"Remove permissions and free up space\" option on App info screen (only for Android 12)."

                            )
                            .setCancelable(false)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.i("EDA_app_" + TAG, "here 1");
                                    // On exactly Android 10, background location can be requested
                                    // together with the other permissions (code 11111). On other
                                    // versions it is left out of this first request (code 1111):
                                    // from Android 11 it is asked for separately in
                                    // onRequestPermissionsResult, and below Android 10 it is not
                                    // requested.
                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

                                        ActivityCompat.requestPermissions(AcceptTermsOfUseActivity.this,
                                                new String[]{Manifest.permission.READ_PHONE_STATE,
                                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.READ_LOGS,
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                                        Manifest.permission.ACCESS_WIFI_STATE

                                                }, 11111);

                                    } else {
                                        Log.i("EDA_app_" + TAG, "here 2");

                                        ActivityCompat.requestPermissions(AcceptTermsOfUseActivity.this,
                                                new String[]{Manifest.permission.READ_PHONE_STATE,
                                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                                        Manifest.permission.READ_LOGS,
                                                        Manifest.permission.ACCESS_WIFI_STATE
                                                }, 1111);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("exit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i("EDA_app_" + TAG, "here 4");
                                    edaExit();
                                }
                            })
                            .show();
                }
            }
        });
        // Decline button: leaves the app without requesting anything.
        final Button button2 = findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            public void onClick(View v) {
                Log.i("EDA_app_" + TAG, "no thanks");
                edaExit();
            }
        });

    }

    /**
     * Continues the permission chain after every system prompt, whatever the request code. On
     * Android 10+, with phone state and fine location granted but background location missing, any
     * request other than code 1 leads to the dedicated background request with code 1. If code 1
     * itself comes back without background location, the app exits, so that dedicated request is
     * made once before leaving.
     */
    @Override
    @SuppressLint({"LongLogTag", "LogConditional"})
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("EDA_app_" + TAG, "onRequestPermissionsResult");
        logger.sendLog("INFO", LOGGERTAG, "onRequestPermissionsResult");
        Log.i("AcceptTermsOfUseActivity", "requestCode" + requestCode);
        Log.i("AcceptTermsOfUseActivity", "grantResults" + Arrays.toString(grantResults));
        Log.i("AcceptTermsOfUseActivity", "permissions" + Arrays.toString(permissions));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (PermissionHandler.phoneStatePermissionGranted() &&
                    PermissionHandler.fineLocationPermissionGranted() &&
                    !PermissionHandler.readBackgroundLocationGranted()) {
               
                if (requestCode != 1) {
                    Log.i("EDA_app_" + TAG, "Request Background Location");

                    ActivityCompat.requestPermissions(AcceptTermsOfUseActivity.this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                } else {
                    edaExit();
                }

            }
        }
        // Checked after the block above, so it fires once all three grants are present, for
        // example after a granted code-1 request. It repeats the accept button's success path: it
        // clears the first-run flag, checks restrictions, starts the main activity and finishes.
        if (PermissionHandler.readBackgroundLocationGranted() &&
                PermissionHandler.fineLocationPermissionGranted() &&
                PermissionHandler.phoneStatePermissionGranted()) {
            {
                SharedPreferences sharedPref = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("isFirstRun", false);
                editor.apply();
                checkUnusedAppRestrictions();
                startActivity(new Intent(getApplicationContext(), edaMainActivity.class));
                finish();
            }
        }
    }
    /**
     * Left empty so the back key cannot dismiss this screen; the user must accept or decline
     * through the buttons.
     */
    @Override
    public void onBackPressed() {}

}

/*
 * Lets the user enter HeadSpin credentials, saves them, starts HeadspinService and then switches
 * the screen to follow the service's progress. onCreate binds the views, fills the fields from
 * PreferenceManager, starts the service if the stored values already suffice, wires the OK button
 * and registers a local broadcast receiver. onResume chooses between the input form and a status
 * message, based on whether the service runs and on HeadspinService.isHeadspinSessionActive. The
 * receiver handles three actions that move the screen from scanning, to an active session, to a
 * summary of the ended session read back from PreferenceManager. On Android Q and later the IMEI
 * and serial fields are shown and required; below Q only the token is used.
 */
package com.ericsson.android.eda.edalib.util.Headspin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.ericsson.android.eda.edalib.util.ToastMaker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Headspin extends AppCompatActivity {

    /**
     * Input fields; imei and serial are only shown and read on Android Q and later.
     */
    public EditText api_token;
    public EditText imei;
    public EditText serial;

    /**
     * textViewH holds the input prompt and textViewO the scanning or session status message;
     * whenever one is shown the other is hidden.
     */
    public TextView textViewH;
    public TextView textViewO;

    /**
     * Session summary views, made visible only by HEADSPIN_SESSION_ENDED; nothing in this class
     * hides them again.
     */
    public TextView title_headspin_info;
    public View headspin_info_divider;
    public TextView title_headspin_id;
    public TextView headspin_id_view;
    public TextView title_session_start;
    public TextView session_start_view;
    public TextView session_end_view;
    public TextView headspin_footer;
    public TextView headspin_footer2;

    /**
     * True from onResume until onPause, so it marks whether this screen is in the foreground.
     */
    public static boolean active;

    /**
     * Set to the newest instance in onCreate; getInstance returns it and ignores its Context
     * argument.
     */
    private static Headspin instance = null;

    public BroadcastReceiver receiver;



    /**
     * Locale.US keeps the month abbreviation in English whatever the device language; used to
     * render the stored start and end times, which are in milliseconds.
     */
    private final SimpleDateFormat date_format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);

    public static Headspin getInstance(Context context)
    {
        return instance;
    }

    public Button ok_button;

    /**
     * Closes the screen; the View parameter matches the signature that layout onClick attributes
     * require.
     */
    public void okButtonClicked(View v) {
        finish();
    }

    private static final String TAG = "Headspin";

    @Override
    @SuppressLint("LongLogTag")
    public void onBackPressed() {
        super.onBackPressed();
        Log.i("EDA_app_" + TAG, "onBackPressed");
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("EDA_app_" + TAG, "onCreate");

        instance = this;

        setContentView(R.layout.headspin);

        // Throws if the theme provides no action bar; enables the up arrow that
        // onOptionsItemSelected handles.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        api_token = findViewById(R.id.api_token);
        imei = findViewById(R.id.imei);
        serial = findViewById(R.id.serial);

        // Fills the fields from stored values so a returning user sees what was last saved.
        imei.setText(PreferenceManager.getHeadspinIMEI());
        serial.setText(PreferenceManager.getHeadspinSerial());
        api_token.setText(PreferenceManager.getHeadspinToken());

        textViewH = findViewById(R.id.textViewH);
        textViewO = findViewById(R.id.textViewO);
        title_headspin_info = findViewById(R.id.title_headspin_info);
        headspin_info_divider = findViewById(R.id.headspin_info_divider);
        title_headspin_id = findViewById(R.id.title_headspin_id);
        headspin_id_view = findViewById(R.id.headspin_id_view);
        title_session_start = findViewById(R.id.title_session_start);
        session_start_view = findViewById(R.id.session_start_view);
        session_end_view = findViewById(R.id.session_end_view);

        headspin_footer = findViewById(R.id.headspin_footer);
        headspin_footer2 = findViewById(R.id.headspin_footer2);

        // Starts the service only when the stored values are already complete for this API level:
        // all three non-null and non-empty on Q and later, only the token below Q. The
        // isServiceRunning check keeps a running service from getting another start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (PreferenceManager.getHeadspinSerial() != null && PreferenceManager.getHeadspinIMEI() != null && PreferenceManager.getHeadspinToken() != null && !PreferenceManager.getHeadspinSerial().isEmpty() && !PreferenceManager.getHeadspinIMEI().isEmpty() && !PreferenceManager.getHeadspinToken().isEmpty()) {
                if (!ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                    Intent intent = new Intent(this, HeadspinService.class);
                    startService(intent);
                }
            }
        } else {
            if (PreferenceManager.getHeadspinToken() != null && !PreferenceManager.getHeadspinToken().isEmpty()) {
                if (!ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                    Intent intent = new Intent(this, HeadspinService.class);
                    startService(intent);
                }
            }
        }

        ok_button = findViewById(R.id.ok_button);

        ok_button.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LogConditional")
            @Override
            public void onClick(View v) {

                // Trimmed so that spaces alone neither pass the empty checks nor get stored.
                String token = api_token.getText().toString().trim();
                String custom_imei = imei.getText().toString().trim();
                String custom_serial = serial.getText().toString().trim();

                boolean valid = true;

                // The empty checks are chained, so one toast shows, for the first missing value;
                // on Q and later the order is token, IMEI, serial.
                if (token.isEmpty()) {
                    ToastMaker.makeToastShort("Please insert API token.");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && custom_imei.isEmpty()) {
                    ToastMaker.makeToastShort("Please insert IMEI.");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && custom_serial.isEmpty()) {
                    ToastMaker.makeToastShort("Please insert Serial number.");
                } else {

                    // These checks are not chained, so a 14-digit IMEI together with a token like
                    // "ab-12" fails both and shows two toasts. The IMEI check counts characters
                    // only; the serial is checked for nothing beyond being non-empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && custom_imei.length() != 15) {
                        ToastMaker.makeToastShort("Invalid IMEI. Please insert it again.");
                        valid = false;
                    }

                    // The token must hold letters or digits only; Character.isLetterOrDigit also
                    // accepts non-ASCII letters. The first bad character ends the loop with a
                    // single toast.
                    for (int i = 0; i < token.length(); i++) {
                        if (!Character.isLetterOrDigit(token.charAt(i))) {
                            ToastMaker.makeToastShort("Invalid API token. Please insert it again.");
                            valid = false;
                            break;
                        }
                    }

                    // Nothing is saved unless every check passed; below Q the IMEI and serial are
                    // neither checked nor stored.
                    if (valid) {
                        PreferenceManager.setHeadspinToken(token);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            PreferenceManager.setHeadspinIMEI(custom_imei);
                            PreferenceManager.setHeadspinSerial(custom_serial);
                        }

                        // If the service is already running, the new values are saved but no start
                        // command is sent.
                        if (!ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                            Intent intent = new Intent(Headspin.this, HeadspinService.class);
                            startService(intent);
                        }
                    }
                }
            }
        });


        // Each branch sets the same widgets, so their visibility reflects only the latest action
        // received.
        receiver = new BroadcastReceiver() {
            @SuppressLint({"SyntheticAccessor", "SetTextI18n"})
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction() != null) {

                    if ("HEADSPIN_SCANNING_STARTED".equals(intent.getAction())) {

                        // Skipped while a session is active, so a late scanning broadcast doesn't
                        // replace the session-detected message.
                        if (!HeadspinService.isHeadspinSessionActive) {

                            ok_button.setVisibility(View.INVISIBLE);
                            textViewH.setVisibility(View.INVISIBLE);
                            api_token.setVisibility(View.INVISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                imei.setVisibility(View.INVISIBLE);
                                serial.setVisibility(View.INVISIBLE);
                            }

                            textViewO.setText("Scanning for active HeadSpin sessions is ongoing...");
                            textViewO.setVisibility(View.VISIBLE);
                        }

                    } else if ("HEADSPIN_SESSION_STARTED".equals(intent.getAction())) {

                        ok_button.setVisibility(View.INVISIBLE);
                        textViewH.setVisibility(View.INVISIBLE);
                        api_token.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            imei.setVisibility(View.INVISIBLE);
                            serial.setVisibility(View.INVISIBLE);
                        }

                        textViewO.setText("Active HeadSpin session is detected...");
                        textViewO.setVisibility(View.VISIBLE);

                    } else if ("HEADSPIN_SESSION_ENDED".equals(intent.getAction())) {

                        // Hides both the form and the status line and shows the summary views in
                        // their place.
                        ok_button.setVisibility(View.INVISIBLE);
                        textViewH.setVisibility(View.INVISIBLE);
                        api_token.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            imei.setVisibility(View.INVISIBLE);
                            serial.setVisibility(View.INVISIBLE);
                        }

                        textViewO.setVisibility(View.INVISIBLE);

                        title_headspin_info.setVisibility(View.VISIBLE);
                        headspin_info_divider.setVisibility(View.VISIBLE);
                        title_headspin_id.setVisibility(View.VISIBLE);
                        headspin_id_view.setVisibility(View.VISIBLE);
                        title_session_start.setVisibility(View.VISIBLE);
                        session_start_view.setVisibility(View.VISIBLE);
                        session_end_view.setVisibility(View.VISIBLE);
                        headspin_footer.setVisibility(View.VISIBLE);
                        headspin_footer2.setVisibility(View.VISIBLE);

                        // The session id comes from PreferenceManager, not from the intent, so it
                        // has to be stored before this action is broadcast.
                        headspin_id_view.setText(PreferenceManager.getHeadspinSessionId());

                        // Times are formatted only when both are stored; otherwise the views keep
                        // their layout text. Each value is milliseconds since the epoch, as new
                        // Date expects.
                        if (PreferenceManager.getHeadspinStartTime() != null && PreferenceManager.getHeadspinEndTime() != null) {
                            session_start_view.setText(date_format.format(new Date(PreferenceManager.getHeadspinStartTime())));
                            session_end_view.setText(date_format.format(new Date(PreferenceManager.getHeadspinEndTime())));
                        }
                    }
                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent through it inside this app's
        // process; the matching unregister is in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("HEADSPIN_SCANNING_STARTED");
        filter.addAction("HEADSPIN_SESSION_STARTED");
        filter.addAction("HEADSPIN_SESSION_ENDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("EDA_app_" + TAG, "onDestroy");
        // Pairs with the registration in onCreate so the receiver does not outlive the activity
        // and touch its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("EDA_app_" + TAG, "onPause");
        Headspin.active = false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("EDA_app_" + TAG, "onResume");

        // onResume runs on every return to the foreground, so it resets form and status visibility
        // from the current service state; summary views shown by an earlier SESSION_ENDED stay
        // visible. Status mode needs both a running service and a stored token; otherwise the form
        // is shown.
        if (ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName()) && !PreferenceManager.getHeadspinToken().isEmpty()) {

            Log.i("EDA_app_" + TAG, "scanning started already");

            // Static flag of the service, read directly; it picks between the session-detected and
            // scanning messages.
            if (HeadspinService.isHeadspinSessionActive) {
                ok_button.setVisibility(View.INVISIBLE);
                textViewH.setVisibility(View.INVISIBLE);
                api_token.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imei.setVisibility(View.INVISIBLE);
                    serial.setVisibility(View.INVISIBLE);
                }

                textViewO.setText("Active HeadSpin session is detected...");
                textViewO.setVisibility(View.VISIBLE);
            } else {

                ok_button.setVisibility(View.INVISIBLE);
                textViewH.setVisibility(View.INVISIBLE);
                api_token.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imei.setVisibility(View.INVISIBLE);
                    serial.setVisibility(View.INVISIBLE);
                }

                textViewO.setText("Scanning for active HeadSpin sessions is ongoing...");
                textViewO.setVisibility(View.VISIBLE);
            }
        } else {

            Log.i("EDA_app_" + TAG, "first time");

            // Form mode: the prompt text names only the fields needed at this API level.
            ok_button.setVisibility(View.VISIBLE);

            textViewH.setVisibility(View.VISIBLE);
            api_token.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imei.setVisibility(View.VISIBLE);
                serial.setVisibility(View.VISIBLE);
                textViewH.setText("Please insert your Headspin API Token, IMEI and serial of the device.");
                textViewH.setVisibility(View.VISIBLE);
            } else {
                textViewH.setText("Please insert your Headspin API Token.");
                textViewH.setVisibility(View.VISIBLE);
            }
            textViewO.setVisibility(View.INVISIBLE);
        }

        // Set last, after the views reflect the current state.
        Headspin.active = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("EDA_app_" + TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("EDA_app_" + TAG, "onStop");
    }

}

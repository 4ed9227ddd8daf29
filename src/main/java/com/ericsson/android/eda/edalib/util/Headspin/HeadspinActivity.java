/*
 * Shows a read-only summary of one HeadSpin session, taken entirely from the launching intent: the
 * session id plus start and end times in milliseconds, formatted as day-month-year with a 24-hour
 * clock. The screen keeps no state beyond its views and closes through the OK button handler, back
 * or the up arrow.
 */
package com.ericsson.android.eda.edalib.util.Headspin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ericsson.android.eda.edalib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class HeadspinActivity extends AppCompatActivity {

    /**
     * Set to the newest instance in onCreate; getInstance returns it and ignores its Context
     * argument.
     */
    private static HeadspinActivity instance = null;

    private final SimpleDateFormat date_format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);

    private TextView session_id_view;
    private TextView session_start_view;
    private TextView session_end_view;

    public static HeadspinActivity getInstance(Context context) {
        return instance;
    }

    public void okButtonClicked(View v)
    {
        finish();
    }

    private static final String TAG = "HeadspinActivity";

    @Override
    @SuppressLint("LongLogTag")
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Log.i("EDA_app_" + TAG, "onBackPressed");
    }

    @SuppressLint({"LongLogTag", "LogConditional"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_headspin);
        instance = this;

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        session_id_view = findViewById(R.id.headspin_id_view);
        session_start_view = findViewById(R.id.session_start_view);
        session_end_view = findViewById(R.id.session_end_view);

        Intent intent = getIntent();

        // A missing session_id yields null, which leaves the id view empty.
        String session_id = intent.getStringExtra("session_id");
        // Missing time extras default to 0, which is formatted as the epoch instant in the device
        // time zone instead of failing.
        long session_start = intent.getLongExtra("session_start_time", 0);
        long session_end = intent.getLongExtra("session_end_time", 0);
        long current_time = System.currentTimeMillis();

        Log.i("EDA_app_" + TAG, "\n session_start: " + session_start + "\n session_end: " + session_end + "\n current_time: " + current_time);

        session_id_view.setText(session_id);
        session_start_view.setText(date_format.format(new Date(session_start)));
        session_end_view.setText(date_format.format(new Date(session_end)));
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
}

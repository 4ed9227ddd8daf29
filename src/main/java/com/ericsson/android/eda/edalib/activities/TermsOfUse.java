/*
 * Shows the terms of use from its layout in a self-scrolling TextView, closing on back or the Up
 * arrow. Each creation logs an INFO line through a new EDALogger.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.util.EDALogger;

import java.util.Objects;

public class TermsOfUse extends AppCompatActivity
{
    private static final String TAG="TermsOfUse";
    private final String LOGGERTAG="TermsOfUse";
    /**
     * Static, so the logger from the most recent onCreate replaces any earlier one.
     */
    public static EDALogger logger;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Log.i("EDA_app_" + TAG, "onBackPressed");
    }

    @SuppressLint({"LongLogTag"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
        logger = new EDALogger();
        // This throws NullPointerException if the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Log.i("EDA_app_" + TAG, "onCreate");
        logger.sendLog("INFO", LOGGERTAG, "OnCreate");
    setContentView(R.layout.terms_of_use);
    TextView tv = findViewById(R.id.terms_text);

    // Without this movement method, text longer than the view could not be scrolled.
    tv.setMovementMethod(new ScrollingMovementMethod());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is handled by finishing, the same as back; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the manual test results screen: a list built from ManualTestData.results, plus a bottom
 * navigation bar whose Test tab leads back to ManualTestActivity. onCreate reads two launch flags,
 * "Automatic ongoing" and "Stopped", into static fields. Those flags decide how the Test tab
 * behaves, and they are passed on to the next test screen. onResume rebuilds the whole list from
 * the shared results map, so results recorded while this screen was in the background appear when
 * it returns. A static instance field lets other classes reach the live screen through
 * getInstance.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.helpers.resultsAdapter;
import com.ericsson.android.eda.edalib.activities.helpers.resultsHelper;
import com.ericsson.android.eda.edalib.util.ManualTestData;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ManualResultsActivity extends AppCompatActivity {

	private static final String TAG = "ManualResultsActivity";

	/**
	 * The pattern puts exactly one space between the date and the time. onResume splits on that
	 * space and then drops the last three characters, so " HH:mm:ss" is shown as " HH:mm", keeping
	 * its leading space.
	 */
	private static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * These are static, so they outlive any one screen. A launch without extras keeps whatever
	 * values an earlier launch set.
	 */
	public static boolean automaticOngoing;
	public static boolean stopped;

	/**
	 * Set to the most recently created screen in onCreate. Nothing in this class resets it.
	 */
	private static ManualResultsActivity instance;

	private RecyclerView resultsRecyclerView;
	private RecyclerView.Adapter resultsAdapter;
	private RecyclerView.LayoutManager resultsLayoutManager;
	/**
	 * The adapter holds this same list object, so it must be changed in place (cleared and added
	 * to), never reassigned.
	 */
	List<resultsHelper> resultsList = new ArrayList<>();

	public static ManualResultsActivity getInstance() {
		return instance;
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i("EDA_app_" + TAG, "onBackPressed");
	}

	@SuppressLint({"LongLogTag", "LogConditional"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("EDA_app_" + TAG, "onCreate");

		instance = this;
		setContentView(R.layout.activity_manual_results);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		// The flags are only overwritten when the intent carries extras. Otherwise the static
		// values from a previous launch remain.
		if (i != null && (i.getExtras() != null)) {
			automaticOngoing = i.getBooleanExtra("Automatic ongoing", false);
			stopped = i.getBooleanExtra("Stopped", false);
		}
		Log.i("EDA_app_" + TAG, "id" + automaticOngoing);
		Log.i("EDA_app_" + TAG, "stopped" + stopped);

		resultsRecyclerView = findViewById(R.id.results_recycler_view);
		resultsRecyclerView.setHasFixedSize(true);

		resultsLayoutManager = new LinearLayoutManager(this);
		resultsRecyclerView.setLayoutManager(resultsLayoutManager);

		resultsAdapter = new resultsAdapter(resultsList, this);
		resultsRecyclerView.setAdapter(resultsAdapter);

		BottomNavigationView navigation = findViewById(R.id.bottom_nav_view);

		// The Results tab is selected before the listener below is attached, so this selection
		// does not run the listener's logic.
		navigation.setSelectedItemId(R.id.bottom_navigation_results);
		// Test tab. A live ManualTestActivity is finished and started again fresh, unless the test
		// was stopped: then this screen closes too (a stopped test screen also closes itself when
		// it resumes). Without a test screen, only this screen closes after a stop or when results
		// exist but are empty. The two flags are passed on as the same extras this screen reads.
		navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.bottom_navigation_test) {
						item.setChecked(true);
						if (ManualTestActivity.getInstance() != null) {
							Log.i("EDA_app_" + TAG, "ManualTestActivity.getInstance() != null");
							ManualTestActivity.getInstance().finish();
							if (stopped) {
								finish();
								return true;
							}
							Intent intent = new Intent(ManualResultsActivity.this, ManualTestActivity.class);
							Log.i("EDA_app_" + TAG, "id 2 :" + automaticOngoing);
							if (automaticOngoing) {
								intent.putExtra("Automatic ongoing", true);
							}
							if (stopped) {
								intent.putExtra("Stopped", true);
							}
							startActivity(intent);
							overridePendingTransition(0, android.R.anim.fade_out);
						} else {
							Log.i("EDA_app_" + TAG, "ManualTestActivity.getInstance() = null");
							if (stopped) {
								finish();
								return true;
							}
							if (ManualTestData.results != null) {
								if (ManualTestData.results.size() == 0) {
									finish();
									return true;
								}
							}
							Intent intent = new Intent(ManualResultsActivity.this, ManualTestActivity.class);
							Log.i("EDA_app_" + TAG, "id 1 :" + automaticOngoing);
							if (automaticOngoing) {
								intent.putExtra("Automatic ongoing", true);
							}
							if (stopped) {
								intent.putExtra("Stopped", true);
							}
							startActivity(intent);
							overridePendingTransition(0, android.R.anim.fade_out);
						}
						// Both paths that start a new test screen end here, so this results screen
						// does not stay beneath it.
						ManualResultsActivity.this.finish();
						return true;
				} else if (itemId == R.id.bottom_navigation_results) {
						item.setChecked(true);
						return true;
				}
				// Any item other than the two tabs returns false, and nothing is changed.
				return false;
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow in the action bar closes the screen, just like back.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@SuppressLint("LongLogTag")
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("EDA_app_" + TAG, "onResume");

		BottomNavigationView navigation = findViewById(R.id.bottom_nav_view);
		// The listener is attached by now, so this selection goes through its Results branch,
		// which only checks the item.
		navigation.setSelectedItemId(R.id.bottom_navigation_results);
		
		// Clearing first keeps repeated resumes from stacking duplicate rows.
		resultsList.clear();
		resultsAdapter.notifyDataSetChanged();

		if (ManualTestData.results != null) {

			if (ManualTestData.results.size() > 0) {

				// Results are read at indexes 1 through size(), and that index becomes the row
				// number. The newest result's row gets the final flag true.
				for (int i = 1; i <= ManualTestData.results.size(); i++) {

					// The start time is turned into a String and parsed as a long, so it must be a
					// decimal epoch-millisecond value; anything else throws NumberFormatException.
					// The formatted text is then split at its single space into a date part and a
					// time part.
					String date = time_format.format(new Date(Long.parseLong(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(i)).getStart_time()))));
					String time = date.substring(date.indexOf(" "));
					date = date.substring(0, date.indexOf(" "));
					time = time.substring(0,time.length()-3);
					String downlink, uplink;

					// A downlink or uplink of exactly "0" is shown as "--"; any other string is
					// shown as it is.
					if (!Objects.requireNonNull(ManualTestData.results.get(i)).getDownlink().equals("0"))
						downlink = Objects.requireNonNull(ManualTestData.results.get(i)).getDownlink();
					else downlink = "--";

					if (!Objects.requireNonNull(ManualTestData.results.get(i)).getUplink().equals("0"))
						uplink = Objects.requireNonNull(ManualTestData.results.get(i)).getUplink();
					else uplink = "--";

					String network = Objects.requireNonNull(ManualTestData.results.get(i)).getNetwork();

					resultsHelper newItem;

					// Only the row whose index equals ManualTestData.latest gets the true flag. If
					// latest lies outside 1..size(), no row is flagged.
					if (i == ManualTestData.latest) newItem = new resultsHelper(i, network, time, date, downlink, uplink, true);
					else newItem = new resultsHelper(i, network, time, date, downlink, uplink, false);

					resultsList.add(newItem);
					resultsAdapter.notifyDataSetChanged();
				}
			}
		}

		// Two entries are always appended after the results, even when there are none. Both point
		// to the same empty resultsHelper instance.
		resultsHelper newItem = new resultsHelper();

		for (int i = 0; i < 2; i++) {
			resultsList.add(newItem);
		}
		resultsAdapter.notifyDataSetChanged();
	}
	@SuppressLint("LongLogTag")
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("EDA_app_" + TAG, "onStart");
	}
}

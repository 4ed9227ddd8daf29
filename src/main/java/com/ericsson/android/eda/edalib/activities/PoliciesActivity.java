/*
 * Shows the scheduler's policies in a list and keeps it in step with local broadcasts and stored
 * preferences. A receiver registered in onCreate, and unregistered in onDestroy, turns
 * "SCHEDULER_INTENT" messages of '$'-separated policies into rows. It also saves them to
 * PreferenceManager as one '^'/'&'-delimited string. onResume uses
 * PreferenceManager.arePoliciesFetched to pick between a warning toast and rebuilding the rows
 * from that saved string. It also sets up a one-second timer that the Refresh button restarts and
 * that asks the Scheduler to fetch again. Bottom navigation leads to the logs and main screens.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.helpers.policiesAdapter;
import com.ericsson.android.eda.edalib.activities.helpers.policyHelper;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PoliciesActivity extends AppCompatActivity {
	private static final String TAG = "PoliciesActivity";
	/**
	 * Set true by onCreate, onStart and onResume; set false only by back and onDestroy, not when
	 * the screen merely stops.
	 */
	public static boolean active;
	public static FragmentManager fm;
	static PoliciesActivity instance;
	CountDownTimer refreshTimer;
	public BroadcastReceiver receiver;
	RecyclerView.Adapter adapter;
	private RecyclerView policiesRecyclerView;
	private RecyclerView.LayoutManager policiesLayoutManager;
	/**
	 * The adapter holds this same list object, so every update clears and refills it in place.
	 */
	List<policyHelper> policiesList = new ArrayList<>();

	public static PoliciesActivity getInstance() {
		return instance;
	}

	@SuppressLint("LongLogTag")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i("EDA_app_" + TAG, "onBackPressed");
		active = false;
	}

	@SuppressLint({"LongLogTag", "LogConditional"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("EDA_app_" + TAG, "onCreate");

		instance = this;
		setContentView(R.layout.content_policies);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

		policiesRecyclerView = findViewById(R.id.policies_recycler_view);
		policiesRecyclerView.setHasFixedSize(true);

		policiesLayoutManager = new LinearLayoutManager(PoliciesActivity.this);
		policiesRecyclerView.setLayoutManager(policiesLayoutManager);

		adapter = new policiesAdapter(policiesList, PoliciesActivity.this);
		policiesRecyclerView.setAdapter(adapter);
		policiesList.clear();
		adapter.notifyDataSetChanged();
        receiver = new BroadcastReceiver() {
			@SuppressLint("SyntheticAccessor")
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("EDA_app_"+TAG, "onReceive");
				// Only the scheduler's action is handled; broadcasts without an action are
				// ignored.
				if (intent.getAction()!= null &&  "SCHEDULER_INTENT".equals(intent.getAction())) {
					Log.i("EDA_app_"+TAG, "onReceive");
					// Each entry splits on '$'. For example, "A$B$C$D" gives a row (A, C, B, D,
					// false) and adds "^A^C^B^D^false&" to the saved string. Parts 1 and 2 trade
					// places, both in the row and in the saved string.
					List<String> fetch_policies = intent.getStringArrayListExtra("SCHEDULER_MESSAGE");

					policiesList.clear();
					// This starts empty and is saved even when the extra is null, so a broadcast
					// without policies replaces the stored list with an empty string.
					String current_policies_list = "";
					if (fetch_policies != null) {
						int i = 0;
						for (String policy : fetch_policies) {
							String[] policy_details = policy.split("\\$");
							// An entry with exactly four parts is an ordinary policy. Any other
							// count takes the else branch, which reads indexes 0 to 3 and so
							// expects at least four parts.
							if (policy_details.length == 4) {
								policiesList.add(i, new policyHelper(policy_details[0], policy_details[2], policy_details[1], policy_details[3],false));
								current_policies_list += "^" +policy_details[0]+"^"+policy_details[2]+"^"+policy_details[1]+"^"+policy_details[3]+"^"+false+"&";
							} else {
								// That entry is recorded as the current policy, and its row is
								// flagged true.
								PreferenceManager.setCurrent_policy_ID(policy_details[0]);
								PreferenceManager.setCurrent_policy_type(policy_details[3]);
								PreferenceManager.setCurrent_policy_start_time(policy_details[2]);
								PreferenceManager.setCurrent_policy_end_time(policy_details[1]);

								policiesList.add(i, new policyHelper(policy_details[0], policy_details[2], policy_details[1], policy_details[3],true));
								current_policies_list += "^" +policy_details[0]+"^"+policy_details[2]+"^"+policy_details[1]+"^"+policy_details[3]+"^"+true+"&";
							}
							i++;
						}
					}
					adapter.notifyDataSetChanged();
					// onResume's case 2 rebuilds the rows from this saved string.
					PreferenceManager.setCurrent_policies_list(current_policies_list);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SCHEDULER_INTENT");
		LocalBroadcastManager.getInstance(PoliciesActivity.this).
				registerReceiver(receiver, intentFilter);
		BottomNavigationView bottomMenuView = findViewById(R.id.new_bottom_menu_view);
		// Selected before the listener is attached, so no navigation runs here.
		bottomMenuView.setSelectedItemId(R.id.bottom_navigation_policies);
		bottomMenuView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.bottom_navigation_policies) {
						item.setChecked(true);
				} else if (itemId == R.id.bottom_navigation_measurements) {
						item.setChecked(true);
						// Any open logs screen is finished first, so the one started next is
						// fresh.
						if (LogsActivity.getInstance() != null) {
							LogsActivity.getInstance().finish();
						}
						Intent logsIntent = new Intent(PoliciesActivity.this, LogsActivity.class);
						startActivity(logsIntent);
						overridePendingTransition(0, android.R.anim.fade_out);
				} else if (itemId == R.id.bottom_navigation_status) {
						item.setChecked(true);
						// This screen closes in both cases. If the main screen exists, a logs
						// screen is closed too, so the main screen is what remains; otherwise a
						// new main screen is started.
						finish();
						if (edaMainActivity.getInstance() != null) {
							if (LogsActivity.getInstance() != null) {
								LogsActivity.getInstance().finish();
							}
						} else {
							Intent mainIntent = new Intent(PoliciesActivity.this, edaMainActivity.class);
							startActivity(mainIntent);
						}
						overridePendingTransition(0, android.R.anim.fade_out);
				}
				return false;
			}
		});
		// The fragment manager and the active flag are published through static fields for other
		// classes to read.
		fm = getSupportFragmentManager();
		active = true;
	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("EDA_app_"+TAG, "OnDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		active = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint({"LongLogTag", "LogConditional"})
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("EDA_app_" + TAG, "onResume");
		Log.i("EDA_app_" + TAG, "PreferenceManager.arePoliciesFetched():"+PreferenceManager.arePoliciesFetched());
		BottomNavigationView bottomMenuView = findViewById(R.id.new_bottom_menu_view);
		bottomMenuView.setSelectedItemId(R.id.bottom_navigation_policies);
		// Case 0 means policies could not be retrieved, 1 means none are active, and 2 means the
		// saved string is rebuilt into rows. Any other value leaves the list as it was.
		switch (PreferenceManager.arePoliciesFetched()) {
			case 0:
				ToastMaker.makeToastLong("EDA could not retrieve policies. Press Refresh button!");
				policiesList.clear();
				adapter.notifyDataSetChanged();
				break;
			case 1:
				ToastMaker.makeToastLong("No Active policy found!");
				policiesList.clear();
				adapter.notifyDataSetChanged();
				break;
			case 2:
				String current_policies_list =  PreferenceManager.getCurrent_policies_list();
				policiesList.clear();
				if (current_policies_list != null) {
					int i = 0;
					// Entries split on '&', then fields on '^'. The leading '^' makes index 0
					// empty, so fields sit at 1 to 5. For example, "^A^C^B^D^false" becomes a row
					// (A, C, B, D, false), the same order the receiver built. An empty stored
					// string yields one single-part entry, which is only logged.
					String[] different_policies = current_policies_list.split("&");
					for (String policy : different_policies) {
							String[] policy_details = policy.split("\\^");
							if (policy_details.length > 1) {
								// Only the exact text "false" gives an unflagged row; any other
								// value is flagged true.
								if (policy_details[5].equals("false")){
									policiesList.add(i, new policyHelper(policy_details[1], policy_details[2], policy_details[3], policy_details[4], false));
								} else {
									policiesList.add(i, new policyHelper(policy_details[1], policy_details[2], policy_details[3], policy_details[4],true));
								}
								i++;
							}else {
								Log.w("EDA_app_" + TAG, "something went wrong with the policy length!");
							}
					}
				}
				adapter.notifyDataSetChanged();
				break;
		}
		// This timer finishes about one second after it starts. It is not started here, only by
		// the Refresh button, and each resume replaces it with a new one.
		refreshTimer = new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) { // Not in use
			}

			// And when timer finishes
			public void onFinish() {
				policiesList.clear();
				adapter.notifyDataSetChanged();
				refreshPolicies();
				ToastMaker.makeToastLong("EDA policies Refreshed");
			}
		};
		Button refresh_button = findViewById(R.id.refresh_button);
		refresh_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset timer.
				refreshTimer.cancel();
				refreshTimer.start();
			}
		});
		// This runs after the switch, so when the main screen reports the device is not activated,
		// it empties any rows just loaded.
		if ((edaMainActivity.getInstance()!=null) && (!edaMainActivity.getInstance().eda_activation_status)) {
			ToastMaker.makeToastLong("Device not activated!");
			policiesList.clear();
			adapter.notifyDataSetChanged();
		}
		active = true;
	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onStart() {
		super.onStart();
		active = true;
		Log.i("EDA_app_" + TAG, "onStart");
	}
	@SuppressLint("LongLogTag")
	public void refreshPolicies() {
		Log.i("EDA_app_" + TAG, "refreshPolicies");
		// The fetch is stopped, restarted with 30, then triggered at once. The list cleared in
		// onFinish stays empty until a new broadcast arrives or the screen resumes.
		Scheduler.getInstance(EDALib.getContext()).stopFetch();
		Scheduler.getInstance(EDALib.getContext()).startFetch(30);
		Scheduler.getInstance(EDALib.getContext()).scheduleReceiver.fetchNow();
	}
}

/*
 * Shows the progress and results of a manual speed test (latency, jitter, downlink, uplink,
 * server, network type and operator) and lets the user stop or restart it. On resume, the values
 * come from static fields of ManualTestService while it runs, or from the latest saved entry in
 * ManualTestData.results when it does not. Live updates arrive through a local broadcast receiver
 * that is registered in onResume and unregistered in onPause, and it parses messages that begin
 * with a one-letter tag. A "--" or "-" in a result view means the value is not filled yet, and
 * later stages wait until earlier ones have replaced it. Network and location broadcasts can stop
 * the service and raise a dialog.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.helpers.GaugeView;
import com.ericsson.android.eda.edalib.activities.helpers.eda_dialog;
import com.ericsson.android.eda.edalib.data.model.ManualtestMeasurement;
import com.ericsson.android.eda.edalib.receiver.NetworkChangeReceiver;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.ManualTestData;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Objects;

/**
 * Activity used to start a speedtest from UI.
 */
public class ManualTestActivity extends AppCompatActivity {
	private static final String TAG="ManualTestActivity";
	private Button stop_manual_button;
	private Button detailed_report_button;
	private Button start_again_button;
	private TextView downlink;
	private TextView uplink;
	private TextView server;
	private TextView latency;
	private TextView jitter;
	private TextView net_type;
	private TextView sim_operator;
	private GaugeView myGaugeView;
	private TextView myGaugeViewMbps;
	private TextView myGaugeViewTitleMbps;
	private TextView minGaugeValue;
	private TextView maxGaugeValue;
	private ProgressBar progress_bar;
	private TextView progress_view;
	/**
	 * Set from the "Stopped" extra or by stopManualTest; when true and the service is not running,
	 * onResume finishes the activity instead of showing saved results, and the flag is forwarded
	 * to the results screen.
	 */
	public boolean stopped;
	/**
	 * Taken from the "Automatic ongoing" extra; while true the start-again button stays hidden,
	 * and the flag is passed on to the report and results screens.
	 */
	public boolean automaticOngoing;
	/**
	 * From the "Server preselected" extra; when non-null and not containing "Automatic" it is
	 * shown as the server on the first info message, and it is handed to the service again on
	 * restart.
	 */
	public String server_preselected;
	/**
	 * Network name parsed from the latest 'm' message, compared against the network already on
	 * screen to detect a switch mid-test.
	 */
	private String network_type;
	public BroadcastReceiver receiver;
	private FragmentManager fm;
	public NetworkChangeReceiver networkChangeReceiver;
	/**
	 * Each dialog field is checked for null before creating, so a given dialog appears at most
	 * once per activity instance even if its broadcast repeats.
	 */
	private eda_dialog mynetworkdialog;
	private eda_dialog mynetworkchangedialog;
	private eda_dialog mylocationdialog;
	/**
	 * Counts 'm' info messages received while the service runs; only the first one (value 1) fills
	 * server and operator and shows the progress bar. Reset to 0 by startAgainManualTest.
	 */
	private int shareResult = 0;
	/**
	 * 0 = no connection type seen yet, 1 = last saw WIFI, 2 = last saw MOBILEDATA; a move from 1
	 * to 2 or 2 to 1 during a running test counts as a connection change and stops the test.
	 */
	public int internetConnection = 0;
	/**
	 * Assigned in onCreate and not reset anywhere in this class, so getInstance returns the most
	 * recently created activity of this type, or null before the first one.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ManualTestActivity instance;

	/**
	 * Function used to return a ManualTestActivity instance.
	 *
	 * @return ManualTestActivity instance
	 */
	public static ManualTestActivity getInstance(){
		return instance;
	}

	/**
	 * Function used on detailedReport button click. Starts a new ManualDetailedReportActivity.
	 *
	 */
	public void detailedReport(View view){
		// The report screen gets the automatic flag so it can adapt to an ongoing automatic run.
		Intent myintent = new Intent(ManualTestActivity.this, ManualDetailedReportActivity.class);
		if (automaticOngoing) {
			myintent.putExtra("Automatic ongoing", true);
		}
		startActivity(myintent);
		// No enter animation for the new screen; the current one fades out.
		overridePendingTransition(0,android.R.anim.fade_out);
	}

	/**
	 * The operations performed when the activity is created.
	 * Handles the gauge view, bottom navigation view, the detailed report and start again buttons.
	 */
	@SuppressLint({"LongLogTag", "SetTextI18n", "LogConditional"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("EDA_app_ManualTestActivity","onCreate");
		// Stored before the layout is set so other components can reach this activity through
		// getInstance as early as possible.
		instance = this;
		setContentView(R.layout.activity_manual_test);

		/** Initialization code in order to show results */
		stop_manual_button = findViewById(R.id.stop_manual_button);
		detailed_report_button = findViewById(R.id.detailed_report_button);
		start_again_button = findViewById(R.id.start_again_button);
		downlink = findViewById(R.id.dl_view);
		uplink = findViewById(R.id.ul_view);
		latency = findViewById(R.id.lat_view);
		jitter = findViewById(R.id.jitter_view);
		server = findViewById(R.id.server_view);
		net_type = findViewById(R.id.network_view);
		sim_operator = findViewById(R.id.operator_view);
		myGaugeView = findViewById(R.id.gauge_view);
		myGaugeViewMbps = findViewById(R.id.current_view);
		myGaugeViewTitleMbps = findViewById(R.id.gauge_mbps);
		minGaugeValue = findViewById(R.id.min_value_gauge);
		maxGaugeValue = findViewById(R.id.max_value_gauge);
		progress_bar = findViewById(R.id.progress_bar);
		progress_view= findViewById(R.id.progress_view);
		// Report and start-again buttons stay hidden until onResume or the receiver finds results
		// to show.
		detailed_report_button.setVisibility(View.INVISIBLE);
		start_again_button.setVisibility(View.INVISIBLE);

		/** Extras from the launching intent */
		Intent intent = getIntent();
		// Extras are read only when present; otherwise the flags keep false and server_preselected
		// stays null.
		if (intent != null && intent.getExtras() != null) {
			automaticOngoing = intent.getBooleanExtra("Automatic ongoing", false);
			stopped = intent.getBooleanExtra("Stopped", false);
			server_preselected = intent.getStringExtra("Server preselected");
		}
		Log.i("EDA_app_ManualTestActivity", "id :" + automaticOngoing);
		Log.i("EDA_app_ManualTestActivity", "server_preselected :" + server_preselected);

		ActionBar actionBar = getSupportActionBar();
		// Throws if the theme provides no action bar; the up arrow is handled in
		// onOptionsItemSelected.
		Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

		/** BOTTOM NAVIGATION*/
		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_nav_view);
		// The tab is selected before the listener is attached, so this call does not run the
		// listener below.
		bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_test);
		bottomNavigationView.setOnNavigationItemSelectedListener(
				new BottomNavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(@NonNull MenuItem item) {
						int itemId = item.getItemId();
						if (itemId == R.id.bottom_navigation_test) {
							// Re-selecting this tab only tidies the view: with no test running
							// there is nothing to stop and no progress to show.
							if(!ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
								stop_manual_button.setVisibility(View.INVISIBLE);
								progress_bar.setVisibility(View.GONE);
								progress_view.setVisibility(View.GONE);
							}

							return true;
						} else if (itemId == R.id.bottom_navigation_results) {
							item.setChecked(true);
							// Any existing results screen is finished first so a fresh one starts
							// with the current flags.
							if(ManualResultsActivity.getInstance()!=null){
								ManualResultsActivity.getInstance().finish();
							}
							Intent intent = new Intent(ManualTestActivity.this, ManualResultsActivity.class);
							Log.i("EDA_app_ManualTestActivity", "id1 :" + automaticOngoing);
							if (automaticOngoing) {
								intent.putExtra("Automatic ongoing", true);
							}
							if(stopped){
								intent.putExtra("Stopped", true);
							}
							startActivity(intent);
							return true;
						}
						// Returning false leaves any other item unselected.
						return false;

					}
				});

	}

	/**
	 * The operations performed when the activity is destroyed.
	 */
	@SuppressLint("LongLogTag")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("EDA_app_ManualTestActivity","onDestroy");
	}

	/**
	 * Handles the home button: finishes the activity unless a manual test is ongoing.
	 */
	@SuppressLint("LongLogTag")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// While a test runs, the up arrow only shows a dialog and the activity stays;
			// otherwise it closes.
			if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
				try {
					FragmentManager fm = getSupportFragmentManager();
					eda_dialog newdialog = eda_dialog.newInstance("Manual test is ongoing");
					newdialog.show(fm, "dialog");
					Log.i("EDA_app_ManualTestActivity", "pressed Back");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("EDA_app_ManualTestActivity", e.toString());
				}
			}else{
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("EDA_app_ManualTestActivity","onPause");

		// Releases the two receivers that onResume registers, so each resume/pause pair balances;
		// unregistering one that is not registered throws, which the catch absorbs.
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			unregisterReceiver(networkChangeReceiver);
		}catch(Exception e){
			e.printStackTrace();
			Log.e("EDA_app_ManualTestActivity", e.toString());
		}
	}

	/**
	 * The operations performed when the activity is resumed.
	 * Updates the UI according with the saved results and the manual test `s execution.
	 * Registers the broadcast receivers for the manual test values and network/location changes.
	 */
	@SuppressLint({"LongLogTag", "SetTextI18n"})
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("EDA_app_ManualTestActivity","onResume");
		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_nav_view);
		// Keeps the bottom bar on the test tab when returning from another screen.
		bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_test);

		/** Progress bar not visible if the service is not running */
		if(!ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
			stop_manual_button.setVisibility(View.INVISIBLE);
			progress_bar.setVisibility(View.GONE);
			progress_view.setVisibility(View.GONE);
			if(!stopped){
				// Results are keyed by int and ManualTestData.latest gives the newest key. Only
				// views still showing a placeholder are overwritten, so values already set by live
				// broadcasts are kept.
				HashMap<Integer, ManualtestMeasurement> results = ManualTestData.results;
				if(results!=null && results.size()>0){
					int latest = ManualTestData.latest;
					if(latency.getText().equals("--")){
						latency.setText(Objects.requireNonNull(ManualTestData.results.get(latest)).getLatency());
					}
					if(jitter.getText().equals("--")){
						jitter.setText(Objects.requireNonNull(ManualTestData.results.get(latest)).getJitter());
					}
					if(downlink.getText().equals("--")){
						downlink.setText(Objects.requireNonNull(ManualTestData.results.get(latest)).getDownlink());
					}
					if(uplink.getText().equals("--")){
						uplink.setText(Objects.requireNonNull(ManualTestData.results.get(latest)).getUplink());
					}
					if(server.getText().equals("-")){
						if(Objects.requireNonNull(ManualTestData.results.get(latest)).getServer()!=null){
							// A server string containing "eu" gets the EU label; any other
							// non-null string gets the US label.
							if(Objects.requireNonNull(ManualTestData.results.get(latest)).getServer().contains("eu")){
								server.setText("Western EU (Amsterdam)");
							}else{
								server.setText("Texas, USA (San Antonio)");
							}
						}
					}
					if(net_type.getText().equals("-")){
						net_type.setText(Objects.requireNonNull(ManualTestData.results.get(latest)).getNetwork());
					}
					if(sim_operator.getText().equals("-")){
						sim_operator.setText(Objects.requireNonNull(ManualTestData.results.get(latest)).getOperator());
					}
					// Saved results exist, so the detailed report can be opened.
					detailed_report_button.setVisibility(View.VISIBLE);
				}
			}else{
				this.finish();
			}
			// Start-again is offered only when no automatic run, signal trace or speedtest service
			// is active, matching the check in startAgainManualTest.
			if(automaticOngoing || ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()) ||  ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())){
				start_again_button.setVisibility(View.INVISIBLE);
			}else{
				start_again_button.setVisibility(View.VISIBLE);
			}
		}else{
			// Live values are shown with at most two fraction digits and the locale's grouping,
			// e.g. 12.3456 becomes "12.35" and 1234.5 becomes "1,234.5" in an English locale.
			DecimalFormat decimalFormat = new DecimalFormat();
			decimalFormat.setMaximumFractionDigits(2);
			Log.i("EDA_app_ManualTestActivity","onResume service is running");
			if(ManualTestService.downlink!=null){
				downlink.setText(Objects.requireNonNull(decimalFormat.format(ManualTestService.downlink)));
			}
			// A non-null latency means the first stage finished, so the progress indicator is
			// replaced by values; otherwise the test is still waiting for latency.
			if(ManualTestService.latency!=null){
				progress_bar.setVisibility(View.GONE);
				progress_view.setVisibility(View.GONE);
				latency.setText(Objects.requireNonNull(decimalFormat.format(ManualTestService.latency)));
				jitter.setText(Objects.requireNonNull(decimalFormat.format(ManualTestService.jitter)));
			}else{
				progress_bar.setVisibility(View.VISIBLE);
				progress_view.setVisibility(View.VISIBLE);
			}
			if(ManualTestService.server!=null){
				Log.i("EDA_app_ManualTestActivity","server" + server);
				if(ManualTestService.server.contains("eu")){
					server.setText("Western EU (Amsterdam)");
				}else{
					server.setText("Texas, USA (San Antonio)");
				}
			}
			if(ManualTestService.network!=null){
				net_type.setText(Objects.requireNonNull(ManualTestService.network));
			}
			if(ManualTestService.operator!=null){
				sim_operator.setText(Objects.requireNonNull(ManualTestService.operator));
			}
		}
		// The gauge is hidden on every resume and reappears only when a downlink or uplink sample
		// arrives.
		myGaugeView.setVisibility(View.GONE);
		myGaugeViewMbps.setVisibility(View.GONE);
		myGaugeViewTitleMbps.setVisibility(View.GONE);
		minGaugeValue.setVisibility(View.GONE);
		maxGaugeValue.setVisibility(View.GONE);

		/** Listener for MANUAL TEST real time values */
		receiver = new BroadcastReceiver(){
			@SuppressLint({"SyntheticAccessor", "LongLogTag", "SetTextI18n"})
			@Override
			public void onReceive(Context context, Intent intent) {

				try{
					if(intent.getAction() != null){
						// Messages under this action start with a tag character: 'l' latency, 'j'
						// jitter, 'd' downlink, 'u' uplink, 'm' info. The rest is the value, with
						// a comma or a dot as decimal separator.
						if("MANUALTEST_SERVICE_INTENT".equals(intent.getAction())){
							String message = intent.getStringExtra("MANUALTEST_SERVICE_INTENT");
							// Latency is accepted only while downlink and uplink still show "--",
							// so a late latency message cannot overwrite the screen after the
							// transfer stages have begun.
							if(message.charAt(0) == 'l') {
								Log.i("EDA_app_ManualTestActivity","latency value");
								//only when the downlink and the uplink are not in execution
								if(downlink.getText().equals("--") && uplink.getText().equals("--")){
									// Commas become dots, e.g. "l12,5" is shown as "12.5".
									message = message.replaceAll(",", ".");
									// A value of exactly "0" means the server could not be
									// reached: the test is stopped, the error text is shown and
									// the buttons are reset. Something like "0.0" is displayed as
									// a value.
									if(!message.substring(1).equals("0")){
										latency.setText(message.substring(1));
										myGaugeView.setVisibility(View.VISIBLE);
										myGaugeViewMbps.setVisibility(View.VISIBLE);
										myGaugeViewTitleMbps.setVisibility(View.VISIBLE);
										minGaugeValue.setVisibility(View.VISIBLE);
										maxGaugeValue.setVisibility(View.VISIBLE);
										progress_bar.setVisibility(View.GONE);
										progress_view.setVisibility(View.GONE);
									}else{
										latency.setText("-");
										progress_view.setText("Cannot connect to server. Check the internet connection.");
										if (ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())) {
											Intent serviceIntent = new Intent(EDALib.getContext(), ManualTestService.class);
											EDALib.getContext().stopService(serviceIntent);
										}
										stop_manual_button.setVisibility(View.INVISIBLE);
										detailed_report_button.setVisibility(View.INVISIBLE);
										progress_bar.setVisibility(View.INVISIBLE);
										if(automaticOngoing || ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()) ||  ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())){
											start_again_button.setVisibility(View.INVISIBLE);
										}else{
											start_again_button.setVisibility(View.VISIBLE);
										}
									}
								}
							}

							// Jitter follows the same rule as latency; "0" is shown as "-".
							if(message.charAt(0) == 'j') {
								Log.i("EDA_app_ManualTestActivity","jitter");
								//only when the downlink and the uplink are not in execution
								if(downlink.getText().equals("--") && uplink.getText().equals("--")){
									message = message.replaceAll(",", ".");
									if(!message.substring(1).equals("0")){
										jitter.setText(message.substring(1));
									}else{
										jitter.setText("-");
									}
								}
							}

							// Downlink is accepted only after latency has left its "--"
							// placeholder, so the stages appear in order.
							if(message.charAt(0) == 'd') {
								Log.i("EDA_app_ManualTestActivity","downlink value");
								//only if latency is available
								if(!latency.getText().equals("--")) {
									message = message.replaceAll(",", ".");
									// The dot replacement matters because Float.parseFloat needs a
									// dot; a value it cannot parse throws, and the outer catch
									// drops the rest of this broadcast.
									myGaugeView.setValue(Float.parseFloat(message.substring(1)));
									myGaugeViewMbps.setText(message.substring(1));
									// The gauge still shows a zero sample, but the result view
									// gets "-" instead of "0".
									if(!message.substring(1).equals("0")){
										downlink.setText(message.substring(1));
										progress_bar.setVisibility(View.GONE);
										progress_view.setVisibility(View.GONE);
									}else{
										downlink.setText("-");
									}
								}
							}

							// Uplink is the last stage and needs both latency and downlink filled;
							// once it arrives the gauge and progress are hidden and the report
							// button appears.
							if(message.charAt(0) == 'u'){
								Log.i("EDA_app_ManualTestActivity","uplink value");
								//only if both latency and downlink are available
								if(!latency.getText().equals("--") && !downlink.getText().equals("--")){
									message = message.replaceAll(",", ".");
									myGaugeView.setValue(Float.parseFloat(message.substring(1)));
									myGaugeViewMbps.setText(message.substring(1));
									if(!message.substring(1).equals("0")){
										uplink.setText(message.substring(1));
									}else{
										uplink.setText("-");
									}
									stop_manual_button.setVisibility(View.INVISIBLE);
									progress_bar.setVisibility(View.GONE);
									progress_view.setVisibility(View.GONE);
									myGaugeViewMbps.setVisibility(View.GONE);
									myGaugeView.setVisibility(View.GONE);
									myGaugeViewTitleMbps.setVisibility(View.GONE);
									minGaugeValue.setVisibility(View.GONE);
									maxGaugeValue.setVisibility(View.GONE);
									detailed_report_button.setVisibility(View.VISIBLE);
									if(automaticOngoing || ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()) ||  ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())){
										start_again_button.setVisibility(View.INVISIBLE);
									}else{
										start_again_button.setVisibility(View.VISIBLE);
									}
								}
							}

							// Info message layout: 'm', server, '&', network, '^', operator, '+',
							// device. For "mxx-eu&LTE^Op+Dev" the indexes are 0, 6, 10 and 13,
							// which gives server "xx-eu", network "LTE" and operator "Op".
							if(message.charAt(0) == 'm') {
								Log.i("EDA_app_ManualTestActivity","manual info");
								Log.i("EDA_app_ManualTestActivity","s1" + message);
								// Info is ignored when no test is running, so stray messages after
								// a stop do not change the screen.
								if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
									shareResult++;
									int serverIndex = message.indexOf("m");
									int networkIndex = message.indexOf("&", serverIndex);
									int operatorIndex = message.indexOf("^", serverIndex);
									int deviceIndex = message.indexOf("+", serverIndex);

									network_type = message.substring(networkIndex + 1, operatorIndex);
									// The network is accepted if none is shown yet or if it
									// matches. A different network means the connection changed
									// mid-test, so a dialog is shown once and the service is
									// stopped.
									if(net_type.getText().equals("-") || network_type.equals(net_type.getText().toString()) ) {
										net_type.setText(message.substring(networkIndex + 1, operatorIndex));
									}else{
										if(mynetworkchangedialog==null){
											try {
												fm = getSupportFragmentManager();
												mynetworkchangedialog = eda_dialog.newInstance("Internet connection changed");
												mynetworkchangedialog.show(fm, "dialog");
												Intent serviceIntent = new Intent(EDALib.getContext(), ManualTestService.class);
												EDALib.getContext().stopService(serviceIntent);
												Log.i("EDA_app_ManualTestActivity", "Internet connection changed");
											} catch (Exception e) {
												e.printStackTrace();
												Log.e("EDA_app_ManualTestActivity", e.toString());
											}
										}
									}
									Log.i("EDA_app_ManualTestActivity","net_type.getText()" + net_type.getText());

									// Only the first info message of a test (shareResult == 1)
									// sets server and operator, so later ones cannot change them.
									if(shareResult < 2){
										// A manually chosen server name takes precedence over the
										// label derived from the message.
										if(server_preselected!=null && !server_preselected.contains("Automatic")){
											server.setText(server_preselected);
										}else{
											if(message.substring(serverIndex + 1, networkIndex).contains("eu")){
												server.setText("Western EU (Amsterdam)");
											}else{
												server.setText("Texas, USA (San Antonio)");
											}
										}

										sim_operator.setText(message.substring(operatorIndex + 1, deviceIndex));
										message.substring(deviceIndex + 1);

										// The progress bar now waits for the first latency value,
										// which hides it again.
										progress_bar.setVisibility(View.VISIBLE);
										progress_view.setVisibility(View.VISIBLE);
									}
								}

							}

						}

						// Live downlink samples drive the gauge; the final downlink value arrives
						// later under the service action with a 'd' tag.
						if("MANUALTEST_DL_INTENT".equals(intent.getAction())){
							if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
								String message = intent.getStringExtra("MANUALTEST_DL_INTENT");
								if(message.charAt(0) == 'd'){
									DecimalFormat decimalFormat = new DecimalFormat();
									decimalFormat.setMaximumFractionDigits(2);
									// Latency is taken from the service if its broadcast was
									// missed, so the screen does not stay at "--" during the
									// transfer.
									if(latency.getText().equals("--")){
										latency.setText(Objects.requireNonNull(decimalFormat.format(ManualTestService.latency)));
									}

									progress_bar.setVisibility(View.GONE);
									progress_view.setVisibility(View.GONE);

									message = message.replaceAll(",", ".");

									// The gauge scale depends on the shown network: 200 for LTE,
									// IWLAN and Wi-Fi, 1000 for the 5G and NR names, 5 for the
									// listed 2G types, and 100 for anything else (e.g. "HSPA" gets
									// 100).
									if(net_type.getText().equals("LTE") || net_type.getText().equals("IWLAN")){
										myGaugeView.setMaxValue(200);
										maxGaugeValue.setText("200.00");
									} else if (net_type.getText().equals("Wi-Fi")){
										myGaugeView.setMaxValue(200);
										maxGaugeValue.setText("200.00");
									} else if (net_type.getText().equals("5G_Sub6") || net_type.getText().equals("5G_mmWave")){
										myGaugeView.setMaxValue(1000);
										maxGaugeValue.setText("1000.00");
									} else if (net_type.getText().equals("GPRS") || net_type.getText().equals("EDGE") || net_type.getText().equals("CDMA") || net_type.getText().equals("1xRTT") || net_type.getText().equals("IDEN") || net_type.getText().equals("GSM")){
										myGaugeView.setMaxValue(5);
										maxGaugeValue.setText("5.00");
									} else if (net_type.getText().equals("NR")) {
										myGaugeView.setMaxValue(1000);
										maxGaugeValue.setText("1000.00");
									}else{
										myGaugeView.setMaxValue(100);
										maxGaugeValue.setText("100.00");
									}
									myGaugeView.setVisibility(View.VISIBLE);
									myGaugeViewMbps.setVisibility(View.VISIBLE);
									myGaugeViewTitleMbps.setVisibility(View.VISIBLE);
									minGaugeValue.setVisibility(View.VISIBLE);
									maxGaugeValue.setVisibility(View.VISIBLE);
									myGaugeView.setValue(Float.parseFloat(message.substring(1)));
									myGaugeViewMbps.setText(message.substring(1));
								}
							}
						}

						// Live uplink samples; the downlink result is filled from the service if
						// its 'd' message was missed.
						if("MANUALTEST_UL_INTENT".equals(intent.getAction())){
							if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
								String message = intent.getStringExtra("MANUALTEST_UL_INTENT");
								if(message.charAt(0) == 'u'){
									message = message.replaceAll(",", ".");
									DecimalFormat decimalFormat = new DecimalFormat();
									decimalFormat.setMaximumFractionDigits(2);
									if(downlink.getText().equals("--")){
										downlink.setText(Objects.requireNonNull(decimalFormat.format(ManualTestService.downlink)));
									}

									progress_bar.setVisibility(View.GONE);
									progress_view.setVisibility(View.GONE);

									// Uplink scales are lower than downlink: 100 for LTE, IWLAN
									// and Wi-Fi, 500 for 5G and NR, 10 for 2G types, and 80
									// otherwise.
									if(net_type.getText().equals("LTE") || net_type.getText().equals("IWLAN")){
										myGaugeView.setMaxValue(100);
										maxGaugeValue.setText("100.00");
									} else if (net_type.getText().equals("Wi-Fi")){
										myGaugeView.setMaxValue(100);
										maxGaugeValue.setText("100.00");
									} else if (net_type.getText().equals("5G_Sub6") || net_type.getText().equals("5G_mmWave")){
										myGaugeView.setMaxValue(500);
										maxGaugeValue.setText("500.00");
									} else if (net_type.getText().equals("GPRS") || net_type.getText().equals("EDGE") || net_type.getText().equals("CDMA") || net_type.getText().equals("1xRTT") || net_type.getText().equals("IDEN") || net_type.getText().equals("GSM")){
										myGaugeView.setMaxValue(10);
										maxGaugeValue.setText("10.00");
									} else if (net_type.getText().equals("NR")) {
										myGaugeView.setMaxValue(500);
										maxGaugeValue.setText("500.00");
									}else{
										myGaugeView.setMaxValue(80);
										maxGaugeValue.setText("80.00");
									}
									myGaugeView.setVisibility(View.VISIBLE);
									myGaugeViewMbps.setVisibility(View.VISIBLE);
									myGaugeViewTitleMbps.setVisibility(View.VISIBLE);
									minGaugeValue.setVisibility(View.VISIBLE);
									maxGaugeValue.setVisibility(View.VISIBLE);
									myGaugeView.setValue(Float.parseFloat(message.substring(1)));
									myGaugeViewMbps.setText(message.substring(1));
								}
							}
						}

						// The message is matched by substring. no_network, WIFI and MOBILEDATA are
						// mutually exclusive here, while no_location is checked separately and can
						// come with any of them.
						if("NETWORK_LOCATION_INTENT".equals(intent.getAction())){
							String message = intent.getStringExtra("NETWORK_LOCATION_MESSAGE");
							// Losing the connection during a test shows a dialog once and stops
							// the service.
							if(message.contains("no_network")){
								if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
									if(mynetworkdialog==null){
										try {
											fm = getSupportFragmentManager();
											mynetworkdialog = eda_dialog.newInstance("Internet connection lost");
											mynetworkdialog.show(fm, "dialog");
											Intent serviceIntent = new Intent(EDALib.getContext(), ManualTestService.class);
											EDALib.getContext().stopService(serviceIntent);
											Log.i("EDA_app_ManualTestActivity", "no internet");
										} catch (Exception e) {
											e.printStackTrace();
											Log.e("EDA_app_ManualTestActivity", e.toString());
										}
									}
								}
							}else if(message.contains("WIFI")){
								Log.i("EDA_app_ManualTestActivity", "WIFI");
								Log.i("EDA_app_ManualTestActivity", "internetConnection"+internetConnection);
								if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
									// Trace: the first WIFI only records 1; a later MOBILEDATA
									// sees 1, stops the test with a dialog and records 2. The
									// state is updated only while the service runs.
									if(internetConnection == 2 && mynetworkchangedialog == null){
										try {
											fm = getSupportFragmentManager();
											mynetworkchangedialog = eda_dialog.newInstance("Internet connection changed");
											mynetworkchangedialog.show(fm, "dialog");
											Intent serviceIntent = new Intent(EDALib.getContext(), ManualTestService.class);
											EDALib.getContext().stopService(serviceIntent);
											Log.i("EDA_app_ManualTestActivity", "mobile data changed to wifi");
										} catch (Exception e) {
											e.printStackTrace();
											Log.e("EDA_app_ManualTestActivity", e.toString());
										}
									}
									internetConnection=1;
								}
							}else if(message.contains("MOBILEDATA")) {
								if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
									if(internetConnection == 1 && mynetworkchangedialog == null){
										try {
											fm = getSupportFragmentManager();
											mynetworkchangedialog = eda_dialog.newInstance("Internet connection changed");
											mynetworkchangedialog.show(fm, "dialog");
											Intent serviceIntent = new Intent(EDALib.getContext(), ManualTestService.class);
											EDALib.getContext().stopService(serviceIntent);
											Log.i("EDA_app_ManualTestActivity", "wifi changed to mobile data");
										} catch (Exception e) {
											e.printStackTrace();
											Log.e("EDA_app_ManualTestActivity", e.toString());
										}
									}
									internetConnection=2;
								}
							}

							// Missing location only warns once; unlike the network cases, the test
							// keeps running.
							if(message.contains("no_location")){
								if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
									if(mylocationdialog==null){
										try {
											fm = getSupportFragmentManager();
											mylocationdialog = eda_dialog.newInstance("No location");
											mylocationdialog.show(fm, "dialog");
										} catch (Exception e) {
											e.printStackTrace();
											Log.e("EDA_app_ManualTestActivity", e.toString());
										}
									}
								}
							}
						}
					}

				}catch(Exception e){
					// Any failure while handling one broadcast, such as a missing extra or an
					// unparsable number, is logged here and the receiver stays registered for the
					// next one.
					e.printStackTrace();
				}
			}


		};

		/**Intent for result of the service*/
		IntentFilter intentfilter = new IntentFilter();
		// These four actions travel through LocalBroadcastManager, so only broadcasts sent within
		// this app's process reach the receiver.
		intentfilter.addAction("MANUALTEST_SERVICE_INTENT");
		intentfilter.addAction("MANUALTEST_DL_INTENT");
		intentfilter.addAction("MANUALTEST_UL_INTENT");
		intentfilter.addAction("NETWORK_LOCATION_INTENT");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentfilter);

		/**Network receiver*/
		IntentFilter filter = new IntentFilter();
		// System connectivity and location-provider changes go to a NetworkChangeReceiver
		// registered with the context, not with LocalBroadcastManager; onPause unregisters it the
		// same way.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver , filter);
	}

	/**
	 * Operations performed when starting the activity.
	 */
	@SuppressLint("LongLogTag")
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("EDA_app_ManualTestActivity","onStart");
	}

	/**
	 * Operations performed when stopping the activity.
	 */
	@SuppressLint("LongLogTag")
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("EDA_app_ManualTestActivity","onStop");
	}

	/**
	 * Function used to start the manual test again.
	 */
	@SuppressLint("LongLogTag")
	public void startAgainManualTest(View view){
		Log.i("EDA_app_ManualTestActivity","startAgainManualTest");
		// Counters are reset so the new test's first info message fills the labels again and
		// network-switch tracking starts fresh.
		internetConnection = 0;
		shareResult=0;
		// A manual test starts only when no signal trace or speedtest service is running;
		// otherwise the user gets an "Ongoing measurement" dialog.
		if(!ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()) && !ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
			Intent intent = new Intent(getApplicationContext(), ManualTestService.class);
			intent.putExtra("Server preselected", server_preselected);
			startService(intent);
			// The activity restarts itself so every view returns to its layout placeholders. Only
			// the preselected server is carried over; the automatic and stopped flags revert to
			// false.
			Intent activityIntent = new Intent(this, ManualTestActivity.class);
			activityIntent.putExtra("Server preselected", server_preselected);
			startActivity(activityIntent);
			finish();
			overridePendingTransition(0,android.R.anim.fade_out);
		}else{
			try {
				FragmentManager fm = getSupportFragmentManager();
				eda_dialog newdialog = eda_dialog.newInstance("Ongoing measurement");
				newdialog.show(fm, "dialog");
				Log.i("EDA_app_ManualTestActivity", "Ongoing measurement");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("EDA_app_ManualTestActivity", e.toString());
			}
		}
	}

	/**
	 * Function used to stop the ongoing manual test.
	 */
	@SuppressLint("LongLogTag")
	public void stopManualTest(View view){
		Log.i("EDA_app_ManualTestActivity","stopManualTest");
		// The service is stopped only if it is running; the screen is reset either way.
		if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName())){
			Intent serviceIntent = new Intent(EDALib.getContext(), ManualTestService.class);
			Log.i("EDA_app_ManualTestActivity","stopService");
			EDALib.getContext().stopService(serviceIntent);
		}
		stop_manual_button.setVisibility(View.INVISIBLE);
		detailed_report_button.setVisibility(View.INVISIBLE);

		if(automaticOngoing || ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()) ||  ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())){
			start_again_button.setVisibility(View.INVISIBLE);
		}else{
			start_again_button.setVisibility(View.VISIBLE);
		}

		// Makes the next onResume, once the service has stopped, finish this screen instead of
		// showing old saved results.
		stopped = true;
		progress_bar.setVisibility(View.GONE);
		progress_view.setVisibility(View.GONE);
		myGaugeView.setVisibility(View.GONE);
		myGaugeViewMbps.setVisibility(View.GONE);
		myGaugeViewTitleMbps.setVisibility(View.GONE);
		minGaugeValue.setVisibility(View.GONE);
		minGaugeValue.setVisibility(View.GONE);
		maxGaugeValue.setVisibility(View.GONE);

	}
}

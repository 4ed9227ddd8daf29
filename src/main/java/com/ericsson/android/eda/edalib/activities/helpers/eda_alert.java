/*
 * Shows a non-cancelable alert whose message, button labels and click actions are all chosen from
 * one title string carried in the fragment arguments. newInstance stores the title in a Bundle,
 * and onCreateDialog reads it back and picks the text and labels in one switch. The button
 * listeners then switch on the same title field again to act, so a title added to one switch needs
 * matching handling in the others. The actions range from simply closing the alert, to restarting
 * or closing the loading screen, to a full shutdown that ends with opening the store listing. show
 * commits the fragment in a way that tolerates saved state.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.activities.eda_loading;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;

import java.util.Objects;

public class eda_alert extends DialogFragment {

    /**
     * Set in onCreateDialog and read later by both click listeners, so it must be filled before
     * any button can be pressed.
     */
    private String title;

    /**
     * Passing the title through setArguments rather than a constructor lets the framework recreate
     * the fragment with the same title after a configuration change.
     */
    public static eda_alert newInstance(String title) {
        eda_alert frag = new eda_alert();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires a fragment made by newInstance: with no arguments getArguments returns null,
        // and a null title makes the string switch throw a NullPointerException.
        title = getArguments().getString("title");
        // Defaults are one OK button and no negative button; every switch case assigns text, so it
        // is always set before the builder uses it.
        String positive = "OK", negative = null, text;
        switch (title){
            case "Loading":
                text = "Cannot get response from the EDA server! Please check your network connection. If the issue persists contact the EDA support.";
                // OK restarts the start-up through eda_loading.reset.
                break;
            case "ForceUpdate":
                text = "Your current EDA application is outdated. Update to the latest version! ";
                // ForceUpdate relabels the single button to UPDATE; its listener shuts the app
                // down and then opens the store page.
                positive = "UPDATE";
                break;
            case "ServerUnavailable":
                text = "EDA could not communicate with the server. Please make sure you have internet access. Otherwise contact the EDA support team.";
                // ServerUnavailable is the only title with two buttons: Retry refreshes the main
                // activity and Exit calls edaExit.
                positive = "Retry";
                negative = "Exit";
                break;
            case "Gps":
                text = "No GPS signal is detected! This may affect the accuracy of the measurements.";
                break;
            case "Network":
                text = "The device is not connected to the Internet! This may cause issues to the EDA application.";
                break;
            case "Update":
                text = "There is NEW version of the EDA application available on PlayStore. It is recommended to perform an update.";
                // OK closes the loading screen.
                break;
            default:
                text = "Something went wrong!";
                // Unknown titles clear the positive label, so they show no button at all.
                positive = null;
                break;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.AlertTheme);
        // The visible title is always "Alert!"; the title argument only selects the content and
        // the actions.
        builder.setMessage(text)
                .setTitle("Alert!")
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    // Dispatches on the title field, not on the button label, so the same OK label
                    // leads to different actions per title.
                    public void onClick(DialogInterface dialog, int id) {
                        Context context;
                        Scheduler scheduler;
                        AzurePublisher publisher;

                        switch (title) {
                            case "Loading":
                                // After cancelling, the host is cast to eda_loading, so Loading
                                // alerts must be shown from that activity or the cast throws
                                // ClassCastException.
                                dialog.cancel();
                                ((eda_loading) Objects.requireNonNull(getActivity())).reset();
                                break;
                            case "ForceUpdate":
                                // Teardown order: close the alert, finish both activities, stop
                                // the publisher's real-time sync and the four scheduler jobs, stop
                                // four services, then open the store.
                                dialog.cancel();

                                /*Finish activities*/
                                edaMainActivity.getInstance().finishAndRemoveTask();
                                // Both getInstance results are dereferenced directly, so
                                // edaMainActivity and eda_loading must each have a current
                                // instance here.
                                eda_loading.getInstance().finishAndRemoveTask();
                                /*Stop all running services*/
                                context = EDALib.getContext();
                                publisher = AzurePublisher.getInstance(context);
                                publisher.stopRealSync();
                                scheduler = Scheduler.getInstance(context);
                                scheduler.stopFetch();
                                scheduler.stopPeriodicLog();
                                scheduler.stopPeriodicInterval();
                                scheduler.stopPeriodicLogParkingMode();
                                Intent signal = new Intent(context, SignalTraceService.class);
                                Intent speed = new Intent(context, SpeedtestService.class);
                                Intent auth = new Intent(context, AuthenticationService.class);
                                Intent mqtt = new Intent(context, MqttService.class);
                                // Each service is stopped by an explicit intent; stopService on a
                                // service that is not running has no effect.
                                context.stopService(signal);
                                context.stopService(speed);
                                context.stopService(auth);
                                context.stopService(mqtt);

                                //If market app is not installed we navigate to Google Play
                                final String appPackageName = "com.ericsson.android.eda";
                                // Only if no installed app handles the market: scheme does
                                // ActivityNotFoundException send the user to the https listing
                                // instead.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException newAnfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                break;
                            case "ServerUnavailable":
                                dialog.cancel();
                                // Retry closes the loading screen only if one exists, then
                                // refreshes the main activity, which must have a current instance.
                                if (eda_loading.getInstance() != null) eda_loading.getInstance().finish();
                                edaMainActivity.getInstance().refresh();
                                break;
                            case "Update":
                                // Like Loading, this casts the host to eda_loading, so Update
                                // alerts must be shown from the loading screen.
                                dialog.cancel();
                                ((eda_loading)Objects.requireNonNull(getActivity())).finish();
                                break;
                            case "Gps":
                            case "Network":
                                dialog.cancel();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    // Only ServerUnavailable sets a negative label, so this is the only title
                    // whose negative button is ever shown.
                    public void onClick(DialogInterface dialog, int id) {
                        switch (title) {
                            case "ServerUnavailable":
                                dialog.cancel();
                                edaMainActivity.getInstance().edaExit();
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Back presses and outside touches do not close the alert, so a button press is the only
        // way out.
        setCancelable(false);

        // Create the AlertDialog object and return it
        return builder.create();

    }

    /**
     * commitAllowingStateLoss lets the alert be added even after the host has saved its state,
     * where a plain commit would throw. Any IllegalStateException that still occurs is swallowed,
     * and the alert is then simply not shown.
     */
    @Override
    public void show(@NonNull FragmentManager fragmentManager, String tag) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            return;
        }
    }
}

/*
 * Builds confirmation and notice dialogs for the main, loading and manual-test screens from one
 * title passed through the fragment arguments. onCreateDialog first maps the title to a default
 * message. It then branches on the title to build one of six dialog shapes: an MQTT event summary
 * read from static MqttService fields, two connectivity notices that close the host, a prompt that
 * swaps automatic measurement for a manual test, a location notice, and a generic confirm/cancel
 * dialog. In the generic dialog the button labels and both listeners depend on the title again,
 * and most actions call methods on the hosting edaMainActivity.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.app.ActivityOptions;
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
import androidx.fragment.app.FragmentActivity;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.ManualTestActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.activities.eda_loading;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.ProcessUtil;

import java.util.Objects;

public class eda_dialog extends DialogFragment {

    /**
     * Read from the arguments in onCreateDialog and reused by every click listener.
     */
    private String title;
    /**
     * Assigned from Scheduler.getInstance only inside the Policy fetching failed and Update
     * handlers, and null until one of them runs.
     */
    private Scheduler scheduler;

    public static eda_dialog newInstance(String title) {
        eda_dialog frag = new eda_dialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments from newInstance; a missing Bundle or a null title throws before any
        // dialog is built.
        title = getArguments().getString("title");
        // Titles not listed below, such as Ongoing measurement, No location and Sim, get the
        // generic question. The first two replace it with their own message later, while Sim keeps
        // it.
        String positive = "OK", text;
        switch (title) {
            case "Exit":
                text = "Are you sure you want to stop all services and exit from the EDA application?";
                break;
            case "Support":
                text = "This action will send the recent application logs to the EDA support team. Are you sure you want to proceed?";
                break;
            case "Stop":
                text = "This action will terminate the background network measuring service of the EDA application. Are you sure you want to proceed?";
                break;
            case "Reset":
                text = "This action will cause reset of all the configurations of the EDA application. Are you sure you want to proceed?";
                break;
            case "Start":
                text = "This action will initiate the background network measuring service of the EDA application. Are you sure you want to proceed?";
                break;
            case "Update":
                text = "There is NEW version of the EDA application available on PlayStore. It is recommended to perform an update.";
                break;
            case "Manual test is ongoing":
                text = "Do you want to stop the measurement?";
                break;
            case "Internet connection lost":
                text = "Internet connection is lost. Please try again later.";
                break;
            case "Internet connection changed":
                text = "Internet connection switched between Wi-Fi and Mobile data. Please start again the test for accurate results.";
                break;
            case "Event Received":
                text = "Event received for this area :";
                break;
            case "Policy fetching failed":
                text = "EDA could not retrieve policies. Please try again. If the issue persists contact the EDA support. ";
                break;
            default:
                text = "Are you sure you want to proceed?";
                break;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.AlertTheme);
        // The special titles are tested in this order, and any title they do not match falls
        // through to the generic confirm/cancel dialog at the end.
        if(title.equals("Event Received")) {
            // The message reads the static MqttService fields once, when the dialog is created, so
            // it shows their values at that moment and does not update if they change while it is
            // open.
            builder.setTitle("Event Received")
                    .setMessage("Event " + MqttService.event + " received for this area :" + "\n"+
                            "\n" +
                            "- Auto Drive Assist:  " + MqttService.adas +
                            "\n" +
                            "- Urgent/C-ITS:  " + MqttService.urgent_cits +
                            "\n" +
                            "- SW Over The Air Update:  " + MqttService.sota +
                            "\n" +
                            "- Mass Data:  " + MqttService.mass_data +
                            "\n" +
                            "- Prognostics:  " + MqttService.prognostics +
                            "\n" +
                            "- Photo Download:  " + MqttService.photo_dl +
                            "\n" +
                            "- Video Download:  " + MqttService.video_dl +
                            "\n" +
                            "- Chat:  " + MqttService.chat +
                            "\n" +
                            "- VOIP:  " + MqttService.voip +
                            "\n" +
                            "- Gaming:  " + MqttService.gaming)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                            // The static isMqttAlertShown flag is reset only by this button;
                            // closing the dialog with back or an outside touch, which
                            // setCancelable(true) allows, leaves the flag set.
                            MqttService.isMqttAlertShown = false;
                        }
                    });
            setCancelable(true);
        }else if (title.equals("Internet connection lost")) {
            builder.setMessage(text)
                    .setTitle("No internet connection")
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        public void onClick(@NonNull DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                            // Finishes whichever activity hosts the dialog, so the user leaves
                            // that screen and has to start again.
                            Objects.requireNonNull(getActivity()).finish();
                        }
                    });
            // Not cancelable, so the host can be closed only through OK.
            setCancelable(false);
        } else if (title.equals("Internet connection changed")) {
            builder.setMessage(text)
                    .setTitle("Internet connection changed")
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        public void onClick(@NonNull DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                            Objects.requireNonNull(getActivity()).finish();
                        }
                    });
            setCancelable(false);
        } else if (title.equals("Ongoing measurement")) {
            builder.setMessage("Automatic measurement will be stopped and resumed when Manual test finishes. Do you really want to proceed?")
                    .setTitle("Automatic measurement is ongoing")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Yes stops the speedtest and signal-trace services if they are running,
                        // closes any existing manual test screen, then opens a new one and starts
                        // ManualTestService. Both the screen and the service are flagged
                        // "Automatic ongoing" and receive the server from
                        // edaMainActivity.manualTestServer.
                        public void onClick(DialogInterface dialog, int id) {
                            Context context = EDALib.getContext();
                            if(ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName()))
                                context.stopService(new Intent(context,SpeedtestService.class));
                            if(ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()))
                                context.stopService(new Intent(context, SignalTraceService.class));
                            // The old ManualTestActivity is finished before the new one is
                            // launched, so the previous instance does not stay behind it.
                            if(ManualTestActivity.getInstance()!=null)
                                ManualTestActivity.getInstance().finish();
                            Intent intent = new Intent(context,ManualTestActivity.class);
                            intent.putExtra("Automatic ongoing",true);
                            intent.putExtra("Server preselected",edaMainActivity.manualTestServer);
                            // The transition options are built from edaMainActivity's current
                            // instance rather than from the host, so the main activity must exist
                            // at this point.
                            startActivity(intent,ActivityOptions.makeSceneTransitionAnimation(edaMainActivity.getInstance()).toBundle());
                            // The service gets the same two extras as the activity, so both see
                            // the automatic flag and the preselected server.
                            Intent push = new Intent(context, ManualTestService.class);
                            push.putExtra("Automatic ongoing",true);
                            push.putExtra("Server preselected",edaMainActivity.manualTestServer);
                            context.startService(push);
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
            setCancelable(false);
        } else if (title.equals("No location")) {
            builder.setMessage("Device location is off. Location, Sensor and Radio information will not be collected. Default measurement server will be used.")
                    .setTitle("Location is disabled")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    });
            setCancelable(true);
        } else {
            // Positive label is SKIP for Update, Restart for Sim, Retry for Policy fetching
            // failed, and OK otherwise. For Update the store action therefore sits on the negative
            // button, not the positive one.
            AlertDialog.Builder builder_finaly = builder.setMessage(text)
                    .setTitle(title).setPositiveButton((title.equals("Update"))? "SKIP" : (title.equals("Sim"))? "Restart" : (title.equals("Policy fetching failed")? "Retry" : positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Exit, Support, Stop, Reset and Start cast the host to
                            // edaMainActivity, so those titles must be shown from the main screen.
                            // They rely on the button's automatic dismissal instead of cancelling.
                            // Sim has no case, so Restart only closes the dialog.
                            switch (title){
                                case "Exit":
                                    ((edaMainActivity)Objects.requireNonNull(getActivity())).edaExit();
                                    break;
                                case "Support":
                                    ((edaMainActivity)Objects.requireNonNull(getActivity())).support();
                                    break;
                                case "Stop":
                                    ((edaMainActivity)Objects.requireNonNull(getActivity())).stop();
                                    break;
                                case "Reset":
                                    ((edaMainActivity)Objects.requireNonNull(getActivity())).refresh();
                                    break;
                                case "Start":
                                    ((edaMainActivity)Objects.requireNonNull(getActivity())).start();
                                    break;
                                case "Update":
                                    // The FragmentActivity cast fits any host, so SKIP closes
                                    // whichever activity showed the dialog.
                                    dialog.cancel();
                                    ((FragmentActivity)Objects.requireNonNull(getActivity())).finish();
                                    break;
                                case "Manual test is ongoing":
                                    // The host is finished first, and ManualTestService is then
                                    // stopped only when ProcessUtil reports it running.
                                    dialog.cancel();
                                    ((FragmentActivity)Objects.requireNonNull(getActivity())).finish();
                                    Context context = EDALib.getContext();
                                    if(ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName()))
                                        context.stopService(new Intent(context,ManualTestService.class));
                                    break;
                                case "Policy fetching failed":
                                    // stopFetch before startFetch(30) restarts the fetch schedule
                                    // from scratch, and fetchNow on scheduleReceiver then asks for
                                    // an immediate fetch instead of waiting for the first
                                    // interval.
                                    scheduler = Scheduler.getInstance(EDALib.getContext());
                                    scheduler.stopFetch();
                                    scheduler.startFetch(30);
                                    scheduler.scheduleReceiver.fetchNow();
                                    dialog.cancel();
                                    dialog.dismiss();
                                    // Also refreshes the main activity, as on "Reset"
                                    ((edaMainActivity)Objects.requireNonNull(getActivity())).refresh();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            // Negative label is UPDATE for Update, Dismiss for Sim, and CANCEL otherwise.
            builder_finaly.setNegativeButton((title.equals("Update"))? "UPDATE" : (title.equals("Sim"))? "Dismiss" : "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Update runs the same shutdown as the ForceUpdate alert, stopping three
                    // services here rather than four, with MqttService left out.
                    if(title.equals("Update")){
                        /*Finish activities*/
                        edaMainActivity.getInstance().finishAndRemoveTask();
                        // Both getInstance results are used without a null check, so the main and
                        // loading activities must each have a current instance.
                        eda_loading.getInstance().finishAndRemoveTask();
                        /*Stop all running services*/
                        Context context = EDALib.getContext();
                        AzurePublisher publisher = AzurePublisher.getInstance(context);
                        publisher.stopRealSync();
                        scheduler = Scheduler.getInstance(context);
                        scheduler.stopFetch();
                        scheduler.stopPeriodicLog();
                        scheduler.stopPeriodicInterval();
                        scheduler.stopPeriodicLogParkingMode();
                        Intent signal = new Intent(context, SignalTraceService.class);
                        Intent speed = new Intent(context, SpeedtestService.class);
                        Intent auth = new Intent(context, AuthenticationService.class);
                        context.stopService(signal);
                        context.stopService(speed);
                        context.stopService(auth);
                        //If market app is not installed we navigate to Google Play
                        final String appPackageName = "com.ericsson.android.eda";
                        // The web listing is opened only when no app accepts the market: link and
                        // ActivityNotFoundException is thrown.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException ignored) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else {
                        // Every other title, including Sim's Dismiss and plain CANCEL, only closes
                        // the dialog.
                        dialog.cancel();
                        dialog.dismiss();}
                }
            });
            // Back presses cannot close the generic dialog, so one of its two buttons must be
            // chosen.
            setCancelable(false);
        }
        // Builder setters return the same builder, so builder_finaly and builder are one object
        // and this create includes the generic branch's buttons.
        return builder.create();

    }
}

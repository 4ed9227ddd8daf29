/*
 * Shows measurement records held as single strings in a RecyclerView, cutting out id, timestamp,
 * type, signal, sync status and an average value by searching for text markers in each string. The
 * adapter keeps the caller's list by reference, so callers change the list and then call
 * notifyNewMeasurement to redraw. Each row view comes from logs_values_view and its TextViews are
 * looked up once in MyViewHolder.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;

import java.util.List;

public class logsAdapter extends RecyclerView.Adapter<logsAdapter.MyViewHolder> {
    private final List<String> mDataset;

    public logsAdapter(List<String> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Redraws all rows without telling RecyclerView which ones changed.
     */
    public void notifyNewMeasurement(){
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint({"SetTextI18n", "LongLogTag"})
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        //get items separately
        String logViewer_type_text = "";
        String logViewer_time_text = "";
        String logViewer_latency_text = "";
        String logViewer_latency_text_text = "";
        String logViewer_signal_text = "";
        String logViewer_status_text = "NOT SYNCED";
        String id ="";
        // A missing marker gives indexOf -1 and a bad substring; the catch then logs it, and id,
        // time, type and signal are not set for that row, so the recycled view keeps its old text.
        try {
            String status = mDataset.get(position);
            // Takes the text between the first '#' and "Timestamp": for "#7 Timestamp:10:00 Type:A
            // Average ..." id is "7 " and time is "10:00 ".
            id = status.substring(status.indexOf('#') + 1, status.indexOf("Timestamp"));
            logViewer_time_text = status.substring(status.indexOf("Timestamp:") + 10, status.indexOf("Type", status.indexOf("Timestamp")));
            logViewer_type_text = status.substring(status.indexOf("Type:") + 5, status.indexOf("Average", status.indexOf("Type")));
            // Signal runs from after "strength: " up to the next "L" after it.
            logViewer_signal_text = status.substring(status.indexOf("strength: ") + 10, status.indexOf("L", status.indexOf("strength: ") + 10));
            // "NOT SYNCED" is tested first because it also contains "SYNCED"; anything else is
            // shown as STORED, but its color changes only when the text says STORED.
            if (status.contains("NOT SYNCED")) {
                holder.statusColor.setTextColor(Color.parseColor("#FF0000"));
            } else if (status.contains("SYNCED")) {
                logViewer_status_text = "SYNCED";
                holder.statusColor.setTextColor(Color.parseColor("#00E400"));
            } else {
                logViewer_status_text = "STORED";
                if (status.contains("STORED")) {
                    holder.statusColor.setTextColor(Color.parseColor("#FA774D"));
                }
            }
            holder.status.setText(logViewer_status_text);
            // Takes the text from after the first "L" in the string up to the following "Status".
            String latency = status.substring(status.indexOf("L") + 1, status.indexOf("Status", status.indexOf("L") + 1));
            // A value of one character or less leaves the latency views as they were.
            if (latency.length() > 1) {
                latency = status.substring(status.indexOf("L") + 1, status.indexOf("Status", status.indexOf("L") + 1));
                if (latency.contains("Downlink")) {
                    holder.latency.setVisibility(View.VISIBLE);
                    holder.latency_text.setVisibility(View.VISIBLE);
                    logViewer_latency_text = "Average Downlink:";
                    holder.latency.setText(logViewer_latency_text);
                    // Keeps everything after the label, so the value shown includes any trailing
                    // text before "Status".
                    logViewer_latency_text_text = latency.substring(latency.indexOf("Downlink:") + 9);
                    holder.latency_text.setText(logViewer_latency_text_text);

                } else if (latency.contains("Uplink")) {
                    holder.latency.setVisibility(View.VISIBLE);
                    holder.latency_text.setVisibility(View.VISIBLE);
                    logViewer_latency_text = "Average Uplink:";
                    holder.latency.setText(logViewer_latency_text);
                    logViewer_latency_text_text = latency.substring(latency.indexOf("Uplink:") + 7);
                    holder.latency_text.setText(logViewer_latency_text_text);

                } else if (latency.contains("Latency")) {
                    holder.latency.setVisibility(View.VISIBLE);
                    holder.latency_text.setVisibility(View.VISIBLE);
                    logViewer_latency_text = "Average Latency:";
                    holder.latency.setText(logViewer_latency_text);
                    logViewer_latency_text_text = latency.substring(latency.indexOf("Latency:") + 8);
                    holder.latency_text.setText(logViewer_latency_text_text);
                } else {
                    // Hidden when none of the three labels is found in the latency text.
                    holder.latency.setVisibility(View.GONE);
                    holder.latency_text.setVisibility(View.GONE);
                }
            }
            //set items
            holder.idText.setText(id);
            holder.time.setText(logViewer_time_text);
            holder.type.setText(logViewer_type_text);
            holder.signal.setText(logViewer_signal_text);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("EDA_app_logsAdapter",e.toString());
        }
    }

    /**
     * Holds the eight TextViews of one row so binding does not search the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView latency;
        public TextView latency_text;
        public TextView idText;
        public TextView status;
        public TextView statusColor;
        public TextView time;
        public TextView type;
        public TextView signal;

        public MyViewHolder(View v) {
            super(v);
            latency = v.findViewById(R.id.latency);
            latency_text = v.findViewById(R.id.latency_text);
            idText = v.findViewById(R.id.idView);
            status = v.findViewById(R.id.status_text);
            statusColor = v.findViewById(R.id.status_indicator);
            time = v.findViewById(R.id.time_text);
            type = v.findViewById(R.id.type_text);
            signal = v.findViewById(R.id.signal_text);
        }
    }

    @Override
    public logsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.logs_values_view, parent, false);
        return new logsAdapter.MyViewHolder(v);
    }


}

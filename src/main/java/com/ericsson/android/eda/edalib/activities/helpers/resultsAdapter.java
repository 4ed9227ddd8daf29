package com.ericsson.android.eda.edalib.activities.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.ManualDetailedReportActivity;
import com.ericsson.android.eda.edalib.activities.ManualResultsActivity;

import java.util.List;

/**
 * Rows of the manual results list. A tap on a result row opens ManualDetailedReportActivity with
 * the row's result number as extra "key"; the empty rows (number 0) are not clickable.
 */
public class resultsAdapter extends RecyclerView.Adapter<resultsAdapter.MyViewHolder> {
    private final List<resultsHelper> mDataset;
    private final Context mContext;

    public resultsAdapter(List<resultsHelper> myDataset, Context context) {
        mContext = context;
        mDataset = myDataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView number;
        public TextView date;
        public TextView time;
        public TextView network;
        public TextView downlink;
        public TextView uplink;
        public ConstraintLayout parent;

        public MyViewHolder(View v) {
            super(v);
            parent = v.findViewById(R.id.results_parent);
            number = v.findViewById(R.id.results_number);
            date = v.findViewById(R.id.results_date);
            time = v.findViewById(R.id.results_time);
            network = v.findViewById(R.id.results_network);
            downlink = v.findViewById(R.id.results_downlink);
            uplink = v.findViewById(R.id.results_uplink);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getLayoutPosition();
                    if (position == RecyclerView.NO_POSITION || mDataset.get(position).key == 0) {
                        return;
                    }
                    // The detailed report reads the result under "key"; the two flags are passed
                    // on as the same extras ManualResultsActivity reads.
                    Intent intent = new Intent(mContext, ManualDetailedReportActivity.class);
                    intent.putExtra("key", mDataset.get(position).key);
                    if (ManualResultsActivity.automaticOngoing) {
                        intent.putExtra("Automatic ongoing", true);
                    }
                    if (ManualResultsActivity.stopped) {
                        intent.putExtra("Stopped", true);
                    }
                    mContext.startActivity(intent);
                }
            });
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        resultsHelper item = mDataset.get(position);
        // Empty rows show no text and no frame; the newest result gets the green frame.
        if (item.key == 0) {
            holder.number.setText("");
            holder.parent.setBackgroundResource(0);
        } else {
            holder.number.setText(String.valueOf(item.key));
            if (item.last) {
                holder.parent.setBackgroundResource(R.drawable.background_square_green);
            } else {
                holder.parent.setBackgroundResource(R.drawable.background_square);
            }
        }
        holder.date.setText(item.date);
        holder.time.setText(item.time);
        holder.network.setText(item.network);
        holder.downlink.setText(item.downlink);
        holder.uplink.setText(item.uplink);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public resultsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.results_values_view, parent, false);
        return new resultsAdapter.MyViewHolder(v);
    }
}

package com.ericsson.android.eda.edalib.activities.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;

import java.util.List;

/**
 * Label and value rows of the activation and device lists. Holds the caller's list itself, so
 * changes made to it show after the caller's notify call.
 */
public class statusAdapter extends RecyclerView.Adapter<statusAdapter.MyViewHolder> {
    private final List<statusHelper> mDataset;

    public statusAdapter(List<statusHelper> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public TextView value;

        public MyViewHolder(View v) {
            super(v);
            label = v.findViewById(R.id.status_values_label);
            value = v.findViewById(R.id.status_values_value);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.label.setText(mDataset.get(position).label);
        holder.value.setText(mDataset.get(position).value);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public statusAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.status_values_view, parent, false);
        return new statusAdapter.MyViewHolder(v);
    }
}

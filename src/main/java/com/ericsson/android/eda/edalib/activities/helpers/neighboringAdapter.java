/*
 * Fills rows of status_neighboring_values_view with the tech, MNC, CID, signal and PCI fields of
 * each neighboringHelper item. The adapter shows whatever list it currently holds; setDataset
 * swaps that list, and the row count follows its size.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;

import java.util.List;

public class neighboringAdapter extends RecyclerView.Adapter<neighboringAdapter.MyViewHolder> {
    private static final String TAG = "neighboringAdapter";
    private List<neighboringHelper> mDataset;

    public neighboringAdapter(List<neighboringHelper> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up the row's five TextViews and its container once per inflated view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView signal;
        public TextView type;
        public TextView mnc;
        public TextView cid;
        public TextView pci;
        public ConstraintLayout parent;

        public MyViewHolder(View v) {
            super(v);
            parent = v.findViewById(R.id.neighboring_parent);
            type = v.findViewById(R.id.status_neighboring_type);
            mnc = v.findViewById(R.id.status_neighboring_mnc);
            cid = v.findViewById(R.id.status_neighboring_cid);
            signal = v.findViewById(R.id.status_neighboring_signal);
            pci = v.findViewById(R.id.status_neighboring_pci);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    @SuppressLint({"ResourceAsColor", "LogConditional"})
    public void onBindViewHolder(MyViewHolder holder, final int position) {
            // All five views are made visible on each bind, so a recycled row never stays hidden.
            holder.type.setVisibility(View.VISIBLE);
            holder.mnc.setVisibility(View.VISIBLE);
            holder.cid.setVisibility(View.VISIBLE);
            holder.signal.setVisibility(View.VISIBLE);
            holder.pci.setVisibility(View.VISIBLE);
            holder.type.setText(mDataset.get(position).tech);
            holder.mnc.setText(mDataset.get(position).mnc);
            holder.cid.setText(mDataset.get(position).cid);
            holder.signal.setText(mDataset.get(position).signal);
            holder.pci.setText(mDataset.get(position).pci);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public neighboringAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.status_neighboring_values_view, parent, false);
        return new neighboringAdapter.MyViewHolder(v);
    }

    /**
     * Only swaps the reference; the caller must call a notify method before the new list is shown.
     */
    public void setDataset(List<neighboringHelper> mDataset) {
        this.mDataset = mDataset;
    }

}

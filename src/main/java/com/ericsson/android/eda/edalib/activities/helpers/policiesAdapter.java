/*
 * Shows policyHelper items in rows of policy_values_view with id, start, end and type. A click on
 * a row clears the active flag of every item, marks the clicked one active, stores its id in
 * EDALib.selected_policy, asks the hosting PoliciesActivity to refresh and shows a toast. Binding
 * reads the active flag to pick the background and selectedPos to set the view's selected state.
 */
package com.ericsson.android.eda.edalib.activities.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.PoliciesActivity;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ToastMaker;

import java.util.List;

/**
 * Keeps at most one item flagged through field active after a click; the flagged row gets the
 * green background.
 */
public class policiesAdapter extends RecyclerView.Adapter<policiesAdapter.MyViewHolder> {
    private final List<policyHelper> mDataset;
    /**
     * Must be a PoliciesActivity, since the click handler casts it to call refreshPolicies.
     */
    private final Context mContext;
    /**
     * Row index of the last click; NO_POSITION until a row is clicked.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public policiesAdapter(List<policyHelper> myDataset, Context context) {
        mContext = context;
        mDataset = myDataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView policyId;
        public TextView start;
        public TextView end;
        public TextView type;
        public ConstraintLayout parent;

        public MyViewHolder(View v) {
            super(v);
            parent = v.findViewById(R.id.policy_parent);
            policyId = v.findViewById(R.id.policy_id);
            start = v.findViewById(R.id.start_date);
            end = v.findViewById(R.id.end_date);
            type = v.findViewById(R.id.policy_type);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //remove selected policy from others
                    for (int i = 0; i < mDataset.size(); i++) {
                        // Every row is notified because any of them may have been the one flagged
                        // before.
                        mDataset.get(i).active = false;
                        notifyItemChanged(i);
                    }
                    //select this policy
                    selectedPos = getLayoutPosition();
                    // Field id must hold an integer string, or parseInt throws
                    // NumberFormatException.
                    EDALib.selected_policy = Integer.parseInt(mDataset.get(selectedPos).id);
                    mDataset.get(selectedPos).active = true;
                    ((PoliciesActivity) mContext).refreshPolicies();
                    notifyItemChanged(selectedPos);
                    // Selecting an item whose field type contains "Speedtest" turns dual
                    // measurements off while they are on.
                    if (PreferenceManager.getDual_measurements().equals("true")
                            && mDataset.get(selectedPos).type.contains("Speedtest")) {
                        PreferenceManager.setDual_measurements("false");
                        ToastMaker.makeToastLong("Dual Measurements Stopped: Speedtest policy (" + mDataset.get(selectedPos).id + ") selected!");
                    } else {
                        ToastMaker.makeToastLong("Selected policy with ID: " + mDataset.get(selectedPos).id);
                    }
                }
            });
        }
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    @SuppressLint("ResourceAsColor")
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Selected state follows the last click position, while the background follows the item's
        // active flag.
        holder.itemView.setSelected(selectedPos == position);
        if (mDataset.get(position).active) {
            holder.parent.setBackgroundResource(R.drawable.background_square_green);
        } else {
            holder.parent.setBackgroundResource(R.drawable.background_square);
        }
        holder.policyId.setText(mDataset.get(position).id);
        holder.start.setText(mDataset.get(position).start);
        holder.end.setText(mDataset.get(position).end);
        holder.type.setText(mDataset.get(position).type);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public policiesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.policy_values_view, parent, false);
        return new MyViewHolder(v);
    }
}

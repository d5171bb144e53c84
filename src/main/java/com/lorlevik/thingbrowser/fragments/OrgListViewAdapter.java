/*
 * Shows a list of organizations in a RecyclerView, one row per entry, and marks the row whose id
 * equals the adapter's selected id with a visible check image and a bold name. Tapping a different
 * row updates the selected id, restyles the tapped name and the previously bolded name, and asks
 * the whole list to rebind. It then runs the listener passed to the constructor, and the caller
 * can read the new choice through getSelectedOrgId.
 */
package com.lorlevik.thingbrowser.fragments;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.experience.Organization;

import java.util.List;
import java.util.Objects;

public class OrgListViewAdapter extends RecyclerView.Adapter<OrgListViewAdapter.ListViewHolder> {

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {

        public final TextView orgNameTextView;
        public final ImageView selectedOrgImageView;
        public final RelativeLayout layout;

        public ListViewHolder(View view) {
            super(view);
            layout = (RelativeLayout) view.findViewById(R.id.row_item);
            orgNameTextView = (TextView) view.findViewById(R.id.org_name);
            selectedOrgImageView = (ImageView) view.findViewById(R.id.org_selected);
        }
    }

    /**
     * Backing list, read by position in onBindViewHolder and sized in getItemCount; the
     * constructor keeps the caller's list by reference.
     */
    private List<Organization> organizations;

    /**
     * May be null, in which case Objects.equals matches only an organization whose id is also
     * null.
     */
    private String selectedOrgId;

    private Runnable orgSelectionChangeListener;

    /**
     * Name view last bolded as selected, so that a later tap can set it back to normal weight
     * before bolding the new one.
     */
    private TextView previousSelectedTextView;

    public OrgListViewAdapter(List<Organization> organizations, String selectedOrgId, Runnable orgSelectionChangeListener) {
        super();
        this.organizations = organizations;
        this.selectedOrgId = selectedOrgId;
        this.orgSelectionChangeListener = orgSelectionChangeListener;
    }

    @Override
    public OrgListViewAdapter.ListViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.org_row, parent, false);
        return new OrgListViewAdapter.ListViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final OrgListViewAdapter.ListViewHolder holder,
                                 final int position) {

        final Organization organization = organizations.get(position);
        holder.orgNameTextView.setText(organization.name);
        // The unselected branch uses INVISIBLE rather than GONE, so the check image keeps its
        // space and the row layout does not shift when the selection moves.
        if (Objects.equals(selectedOrgId, organization.id)) {
            holder.selectedOrgImageView.setVisibility(View.VISIBLE);
            holder.orgNameTextView.setTypeface(null, Typeface.BOLD);
            previousSelectedTextView = holder.orgNameTextView;
        } else {
            holder.selectedOrgImageView.setVisibility(View.INVISIBLE);
            holder.orgNameTextView.setTypeface(null, Typeface.NORMAL);
        }
        // A tap on the row that is already selected returns early, so neither the rebind nor the
        // listener runs.
        holder.layout.setOnClickListener(view -> {
            if (Objects.equals(selectedOrgId, organization.id)){
                // nothing changed, simply exit
                return;
            }
            selectedOrgId = organization.id;
            holder.selectedOrgImageView.setVisibility(View.VISIBLE);
            if (previousSelectedTextView != null) {
                previousSelectedTextView.setTypeface(null, Typeface.NORMAL);
            }
            holder.orgNameTextView.setTypeface(null, Typeface.BOLD);
            previousSelectedTextView = holder.orgNameTextView;
            // Rebinding every row clears the check image from the old row, because binding hides
            // it wherever the id no longer matches.
            notifyDataSetChanged();
            orgSelectionChangeListener.run();
        });
    }

    @Override
    public int getItemCount() {
        return organizations.size();
    }

    public String getSelectedOrgId() {
        return selectedOrgId;
    }
}

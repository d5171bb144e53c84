/*
 * Adapter for the procedures list that builds ProcedureViewHolder rows. It passes the Procedure
 * thumbnail type and the owning ProceduresFragment to the shared ExperiencesRecyclerAdapter base,
 * which handles loading and display.
 */
package com.lorlevik.thingbrowser.adapter;

import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.fragments.ProceduresFragment;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;

public final class ProceduresRecyclerAdapter extends ExperiencesRecyclerAdapter<ProcedureViewHolder>
{
    public ProceduresRecyclerAdapter(MainActivity activity,
                                     ProceduresFragment proceduresFragment,
                                     ViewDisplayType viewDisplayType)
    {
        super(activity, proceduresFragment, ThumbnailUtils.ThumbnailType.Procedure, viewDisplayType);
    }

    @Override
    protected ProcedureViewHolder newExperienceViewHolder(View view, int viewType)
    {
        return new ProcedureViewHolder(activity, view, viewType);
    }
}

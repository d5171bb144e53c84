/*
 * View holder for procedure rows in the library list, built by ProceduresRecyclerAdapter. It
 * enables the QR code menu, uses the Procedure thumbnail type, and opens a procedure by passing
 * its remote URL with true to the activity loader.
 */
package com.lorlevik.thingbrowser.adapter;

import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

final class ProcedureViewHolder extends LibraryViewHolder
{
    ProcedureViewHolder(MainActivity activity, final View view, final int itemViewType)
    {
        super(activity, view, itemViewType);

        // Set before the grid check, so the QR code menu is enabled in every layout, while the QR
        // view itself is only made visible in the grid.
        showQRCodeMenu = true;

        /*
         * Show the qr code view for TYPE_GRID, except on head-mounted devices
         */
        if (itemViewType == ExperiencesRecyclerAdapter.ViewDisplayType.GRID.getItemViewType())
        {
            // On head-mounted devices the QR view keeps the visibility given to it by the base
            // layout.
            if (!TGXUtils.isOnHeadMountedTabletDevice())
            {
                qrCodeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected ThumbnailUtils.ThumbnailType getThumbnailType()
    {
        return ThumbnailUtils.ThumbnailType.Procedure;
    }

    @Override
    protected void loadExperience()
    {
        String fileName = item.getUrl();
        activity.loadExperienceFromExperiencesUI(fileName, true);
    }
}

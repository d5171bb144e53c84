/*
 * Shows the procedure's title, step count and last-modified date. load first blanks all three
 * fields and restores the title's original text size, then fetches each value through
 * doSXSLOperation. Each success callback fills its field, and each failure leaves it blank.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen to show overview of the procedure.
 */
public class ProcedureOverviewFragment extends SxslFragment {
    private TextView procedureTitleTextView;
    private TextView stepCountTextView;
    private TextView versionAndDateInfoTextView;

    /**
     * Captured in pixels once the view is inflated, so resetScreen can restore the title size
     * later.
     */
    private float titleInitialTextSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_procedure_overview_layout : R.layout.sxsl_procedure_overview_layout;
        View view = inflater.inflate(layoutId, container, false);
        procedureTitleTextView = view.findViewById(R.id.sxsl_procedure_overview_title_view);
        stepCountTextView = view.findViewById(R.id.sxsl_procedure_overview_step_count);
        versionAndDateInfoTextView = view.findViewById(R.id.sxsl_procedure_overview_other_info);
        titleInitialTextSize = procedureTitleTextView.getTextSize();
        return view;
    }

    public void load() {
        resetScreen();
        // Set step count
        doSXSLOperation(sxslProcedure.getStepCount(), null, count -> {
                // A count of exactly 1 uses the singular string; any other count, including 0,
                // uses the plural.
                int id = count == 1 ? R.string.total_step : R.string.total_steps;
                stepCountTextView.setText(TGXUtils.getString(activity, id, count));
            }, error -> stepCountTextView.setText(""),
            "getStepCount"
        );

        // Set last modified date
        doSXSLOperation(sxslProcedure.getLastModifiedDate(), null, modifiedDate -> {
                // A null or zero value is treated as no date and leaves the field blank. Otherwise
                // it is read as epoch milliseconds and shown as full month name, day, year and
                // 12-hour time in the device locale.
                if (modifiedDate != null && modifiedDate != 0) {
                    // Get current locale for date format.
                    Locale currentLocale = activity.getResources().getConfiguration().locale;
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy h:mm a", currentLocale);
                    String otherInformation = simpleDateFormat.format(new Date(modifiedDate));
                    versionAndDateInfoTextView.setText(otherInformation);
                }
            }, error -> versionAndDateInfoTextView.setText(""),
            "getLastModifiedDate"
        );

        // Set title
        doSXSLOperation(sxslProcedure.getTitle(), null, title -> procedureTitleTextView.setText(title), error -> procedureTitleTextView.setText(""),
            "getTitle"
        );
    }

    private void resetScreen() {
        stepCountTextView.setText("");
        versionAndDateInfoTextView.setText("");
        procedureTitleTextView.setText("");
        // COMPLEX_UNIT_PX matches the pixel value getTextSize returned.
        procedureTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleInitialTextSize);
    }
}

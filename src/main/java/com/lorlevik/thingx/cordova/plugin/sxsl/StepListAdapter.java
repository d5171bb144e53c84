/*
 * Shows a procedure's steps as a numbered list that fills in asynchronously. setSxslProcedure
 * wraps the procedure in a new ProcedureAndSteps holder, refreshes the view and starts loadSteps,
 * which fetches steps one by one and appends them to the holder's list on the UI thread. The
 * holder's identity works as a generation token: callbacks that find a different holder in the
 * field stop, so a replaced procedure never mixes its steps into the new list. Binding reads that
 * list, highlights the current step, routes clicks to gotoStepAction with the row position and
 * fetches each step's text through sxslFragment.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.vuforiaview.R;

import java.util.ArrayList;
import java.util.List;

import java9.util.function.Consumer;

public class StepListAdapter extends
        RecyclerView.Adapter<StepListAdapter.StepListViewHolder> {

    private final Consumer<Integer> gotoStepAction;
    private final Activity activity;
    /**
     * volatile because loadSteps reads it from the completion thread of getStep as well as from
     * the UI thread.
     */
    private volatile ProcedureAndSteps procedureAndSteps;
    private SxslFragment sxslFragment;

    public StepListAdapter(Activity activity, Consumer<Integer> gotoStepAction, SxslFragment sxslFragment) {
        this.activity = activity;
        this.gotoStepAction = gotoStepAction;
        this.sxslFragment = sxslFragment;
    }

    @Override
    public StepListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Head-mounted tablet devices get their own row layout; both layouts must contain
        // R.id.stepNumber and R.id.stepName, which the view holder looks up.
        if (TGXUtils.isOnHeadMountedTabletDevice()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sxsl_hmt_step_list_item_layout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sxsl_step_list_item_layout, parent, false);
        }
        return new StepListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StepListViewHolder holder, int position) {
        SXSLProcedure.Step step = procedureAndSteps.steps.get(position);
        Button stepIndexButton = holder.stepIndexButton;
        TextView stepNameTextView = holder.stepNameTextView;
        stepIndexButton.setText(String.valueOf(position + 1));
        // Only the row whose position equals currentStepIndex is green; an index such as -1
        // matches no row.
        stepIndexButton.setBackgroundResource(procedureAndSteps.currentStepIndex == position
                ? R.drawable.green_round_corner_button
                : R.drawable.white_round_corner_button);
        // Both the number button and the name pass the zero-based position, so tapping the third
        // row passes 2.
        stepIndexButton.setOnClickListener(view -> gotoStepAction.accept(position));
        stepNameTextView.setOnClickListener(view -> gotoStepAction.accept(position));
        StringBuilder themeNavStepButton = new StringBuilder();
        if (TGXUtils.isOnRealWearDevice()) {//Adding Thematic Navigation to read description for accessibility
            themeNavStepButton.append("hf_no_number|hf_use_description|");
            if (TGXSettingsProvider.getProvider().isExperienceHelpBubbleEnabled()) {
                themeNavStepButton.append("hf_show_text|");
            }
            stepNameTextView.setContentDescription("hf_no_number|hf_use_description");
        }
        // The spoken label ends with step_number_message formatted with the one-based number, so
        // position 0 yields 1; on RealWear devices the prefixes built above come first.
        themeNavStepButton.append(TGXUtils.getString(activity, R.string.step_number_message, new Object[]{position + 1}));
        stepIndexButton.setContentDescription(themeNavStepButton.toString());
        // The tag records which step this recycled view now shows. The async callbacks below write
        // text only if the tag still points at the same step, so a late reply for a row that has
        // scrolled away cannot overwrite the new row's text.
        stepNameTextView.setTag(step);
        sxslFragment.doSXSLOperation(step.getDescription(), null,
                stepName -> {
                    if (stepNameTextView.getTag() == step) {
                        stepNameTextView.setText(stepName);
                    }
                }, exception -> {
                    if (stepNameTextView.getTag() == step) {
                        stepNameTextView.setText("-");
                    }
                },
                "getDescription");
    }

    @Override
    public int getItemCount() {
        // No procedure means an empty list; otherwise the count grows as loadSteps appends steps.
        return procedureAndSteps == null ? 0 : procedureAndSteps.steps.size();
    }

    public void setSxslProcedure(SXSLProcedure sxslProcedure, int currentStepIndex) {
        // A null procedure clears the list and starts no loading.
        this.procedureAndSteps = sxslProcedure != null ? new ProcedureAndSteps(sxslProcedure, currentStepIndex) : null;
        notifyDataSetChanged();
        if (procedureAndSteps != null) {
            // Loading always restarts from step 0 into the fresh, empty list.
            loadSteps(procedureAndSteps, 0);
        }
    }

    /**
     * Requests step n. On success it posts the step to the UI thread and requests n+1. A null step
     * ends the chain with a full refresh, and an exception also stops it with a full refresh. Posts run in load
     * order, so steps stays in index order.
     */
    private void loadSteps(ProcedureAndSteps procedureAndSteps, int nextStepToLoad) {
        // Stops the chain once setSxslProcedure has swapped in another holder.
        if (this.procedureAndSteps != procedureAndSteps) {
            return;
        }
        procedureAndSteps.sxslProcedure.getStep(nextStepToLoad).whenCompleteAsync((nextStep, exception) -> {
            if (exception == null) {
                if (nextStep != null) {
                    activity.runOnUiThread(() -> {
                        // Checked again on the UI thread, because the holder may have been
                        // replaced between the completion and this post.
                        if (this.procedureAndSteps != procedureAndSteps) {
                            return;
                        }
                        procedureAndSteps.steps.add(nextStep);
                    });
                    loadSteps(procedureAndSteps, nextStepToLoad + 1);
                } else {
                    // At the end of the steps, or after an error, the list is refreshed once so
                    // the appended rows are shown.
                    activity.runOnUiThread(() -> notifyDataSetChanged());
                }
            } else {
                activity.runOnUiThread(() -> notifyDataSetChanged());
            }
        });
    }

    public class StepListViewHolder extends RecyclerView.ViewHolder {

        final Button stepIndexButton;
        final TextView stepNameTextView;

        StepListViewHolder(View stepListRecyclerView) {
            super(stepListRecyclerView);
            stepIndexButton = stepListRecyclerView.findViewById(R.id.stepNumber);
            stepNameTextView = stepListRecyclerView.findViewById(R.id.stepName);
        }
    }

    /**
     * Pairs a procedure with its starting step index and the steps loaded so far; the list is only
     * added to on the UI thread.
     */
    private static final class ProcedureAndSteps {
        final SXSLProcedure sxslProcedure;
        final int currentStepIndex;
        final List<SXSLProcedure.Step> steps = new ArrayList<>();

        ProcedureAndSteps(SXSLProcedure sxslProcedure, int currentStepIndex) {
            this.sxslProcedure = sxslProcedure;
            this.currentStepIndex = currentStepIndex;
        }
    }
}

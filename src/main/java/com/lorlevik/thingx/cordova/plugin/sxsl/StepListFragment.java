/*
 * Hosts the step list screen. onCreateView inflates the layout for the device type and wires up a
 * StepListAdapter, a divider and a scroll listener that toggles a faded bottom overlay.
 * setGotoStepConsumer must be called before onCreateView, because the adapter copies the consumer
 * when it is built. load also needs onCreateView to have run; it hands the fragment's
 * sxslProcedure to the adapter and scrolls to the given step after the next layout pass.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java9.util.function.Consumer;

public class StepListFragment extends SxslFragment {

    private RecyclerView stepListRecyclerView;
    private LinearLayoutManager stepListLayoutManager;
    private Consumer<Integer> gotoStepConsumer;
    private StepListAdapter stepListAdapter;
    private View fadedBottomStepListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sxslStepListView;

        if (TGXUtils.isOnHeadMountedTabletDevice()) {
            sxslStepListView = inflater.inflate(R.layout.sxsl_hmt_step_list_screen_layout, container, false);
        } else {
            sxslStepListView = inflater.inflate(R.layout.sxsl_step_list_screen_layout, container, false);
        }
        this.stepListRecyclerView = sxslStepListView.findViewById(R.id.sxsl_step_list_recycler_view);
        this.fadedBottomStepListView = sxslStepListView.findViewById(R.id.step_list_faded_bottom);
        initiateStepListView();
        return sxslStepListView;
    }

    private void initiateStepListView() {
        // Tells RecyclerView that adapter changes do not change its own size, so it does not
        // remeasure itself when the data changes.
        stepListRecyclerView.setHasFixedSize(true);
        stepListLayoutManager = new LinearLayoutManager(activity);
        stepListRecyclerView.setLayoutManager(stepListLayoutManager);
        stepListAdapter = new StepListAdapter(activity, gotoStepConsumer, this);
        stepListRecyclerView.setAdapter(stepListAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(stepListRecyclerView.getContext(),DividerItemDecoration.VERTICAL);
        stepListRecyclerView.addItemDecoration(dividerItemDecoration);
        stepListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = stepListLayoutManager.getItemCount();
                // Example: with 10 items and the last fully visible position at 9, the bottom is
                // reached and the overlay is hidden; at 5 the overlay is shown. With no items the
                // overlay is always hidden.
                boolean hasScrolledToBottom = stepListLayoutManager.findLastCompletelyVisibleItemPosition() >= totalItemCount - 1;
                fadedBottomStepListView.setVisibility(totalItemCount > 0 && !hasScrolledToBottom ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void load(int stepIndex) {
        stepListAdapter.setSxslProcedure(sxslProcedure, stepIndex);
        stepListRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs for one layout pass only; scrolling waits for
                // that pass so the RecyclerView has been laid out.
                stepListRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // -1 means no scrolling.
                if (stepIndex != -1) {
                    stepListLayoutManager.scrollToPosition(stepIndex);
                }
            }
        });
    }

    public void setGotoStepConsumer(Consumer<Integer> gotoStepConsumer) {
        this.gotoStepConsumer = gotoStepConsumer;
    }
}

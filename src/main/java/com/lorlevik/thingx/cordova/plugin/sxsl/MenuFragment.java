/*
 * Builds the SXSL menu screen and turns button clicks into callbacks supplied by the host through
 * the setters, which must be set before any click. Bookmark and download state arrives in two
 * ways: as TGXEventManager "Bookmark" and "Download" events while the view exists, and by querying
 * menuItemVisibilityFunction each time the fragment is shown. load binds the step-list button to
 * the current step index.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorlevik.thingx.cordova.plugin.core.TGXEventManager;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java9.util.function.Consumer;
import java9.util.function.Function;

/**
 * SXSL menu fragment to show menu items.
 */
public class MenuFragment extends SxslFragment {
    private Button downloadButton;
    private Button procedureOverviewButton;
    private Button bookmarkButton;
    private Button stepListButton;

    private Runnable procedureOverviewCallback;
    private Consumer<Integer> loadStepListConsumer;
    private Consumer<Boolean> endSXSLProcedureCallback;
    private Consumer<Integer> menuItemClickListener;

    private Function<String, Boolean> menuItemVisibilityFunction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_menu_layout : R.layout.sxsl_menu_layout;
        View view = inflater.inflate(layoutId, container, false);

        // Set buttons and their callbacks
        view.findViewById(R.id.exit_procedure_button).setOnClickListener(v -> endSXSLProcedureCallback.accept(false));
        view.findViewById(R.id.experiences_button).setOnClickListener(v -> menuItemClickListener.accept(R.id.experiences_menu_item));
        view.findViewById(R.id.scan_button).setOnClickListener(v -> menuItemClickListener.accept(R.id.scan_menu_item));
        view.findViewById(R.id.settings_button).setOnClickListener(v -> menuItemClickListener.accept(R.id.settings_menu_item));

        stepListButton = view.findViewById(R.id.show_step_list_button);
        bookmarkButton = view.findViewById(R.id.bookmark_button);
        procedureOverviewButton = view.findViewById(R.id.back_to_overview_button);
        procedureOverviewButton.setOnClickListener(v -> procedureOverviewCallback.run());

        downloadButton = view.findViewById(R.id.download_button);
        // Download starts hidden and is shown only by a "Download" event or a later refresh.
        downloadButton.setVisibility(View.GONE);
        downloadButton.setOnClickListener(v -> menuItemClickListener.accept(R.id.download_menu_item));

        // Event payloads arrive as Object and are cast to boolean in the handlers; a non-Boolean
        // payload would throw.
        TGXEventManager.getInstance().registerEvent("Bookmark", this::updateBookmark);
        TGXEventManager.getInstance().registerEvent("Download", this::updateDownload);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Queries the host each time the menu is shown, because state may have changed while
            // it was hidden.
            updateBookmark(menuItemVisibilityFunction.apply("Bookmark"));
            updateBookmarkVisibility(menuItemVisibilityFunction.apply("BookmarkVisibility"));
            updateDownload(menuItemVisibilityFunction.apply("Download"));
        }
    }

    /**
     * A true flag means the step is not bookmarked: it shows "add" and reports the add item; false
     * shows "delete" and reports the delete item. The listener is rebuilt on every call.
     */
    public void updateBookmark(Object bookmarkFlag) {
        bookmarkButton.setText(TGXUtils.getString(activity, (boolean) bookmarkFlag ? R.string.add_bookmark : R.string.delete_bookmark));
        bookmarkButton.setOnClickListener(v ->
            menuItemClickListener.accept((boolean) bookmarkFlag ? R.id.add_to_bookmark_menu_item : R.id.delete_bookmark_menu_item)
        );
    }

    public void updateBookmarkVisibility(Object visibilityFlag) {
        this.bookmarkButton.setVisibility((boolean) visibilityFlag ? View.VISIBLE : View.GONE);
    }

    public void updateDownload(Object downloadFlag) {
        this.downloadButton.setVisibility((boolean) downloadFlag ? View.VISIBLE : View.GONE);
    }

    protected void load(SXSLProcedure.Step currentStep) {
        // With no current step, -1 is passed to the step list, and the back-to-overview button is
        // hidden.
        Integer currentStepIndex = currentStep != null ? currentStep.getIndex() : -1;
        stepListButton.setOnClickListener(v -> loadStepListConsumer.accept(currentStepIndex));

        procedureOverviewButton.setVisibility(currentStep != null ? View.VISIBLE : View.GONE);
    }

    public void setLoadStepListConsumer(Consumer<Integer> loadStepListConsumer) {
        this.loadStepListConsumer = loadStepListConsumer;
    }

    public void setEndSXSLProcedureCallback(Consumer<Boolean> endSXSLProcedureCallback) {
        this.endSXSLProcedureCallback = endSXSLProcedureCallback;
    }

    // Menu item click listener
    public void setMenuItemClickListener(Consumer<Integer> menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    // Menu visibility listener
    public void setMenuItemVisibilityFunction(Function<String, Boolean> menuItemVisibilityFunction) {
        this.menuItemVisibilityFunction = menuItemVisibilityFunction;
    }

    public void setProcedureOverviewCallback(Runnable procedureOverviewCallback) {
        this.procedureOverviewCallback = procedureOverviewCallback;
    }
}

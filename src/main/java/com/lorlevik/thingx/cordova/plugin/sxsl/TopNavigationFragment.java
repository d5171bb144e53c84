/*
 * Builds the top navigation bar of the procedure viewer and reshapes it for each screen.
 * onCreateView inflates one of two layouts, picked by device type, and keeps references to its
 * views. load then sets the top-right button, the back button and the title for the given
 * ScreenState. Clicks are sent to three callbacks that the host stores through the setters. The
 * setters must run before any click, because the listeners call the stored callbacks directly.
 * onCreateView must also run before load, because every update writes to the views it finds.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java9.util.function.Consumer;

public class TopNavigationFragment extends SxslFragment {

    private View parentView;

    /**
     * Typed as View because one layout gives a Button and the other an ImageButton;
     * updateTopRightButton checks which one it holds.
     */
    private View topRightButton;

    private Button moreOptionsButton;

    private LinearLayout titleContainerView;

    private TextView pageTitleView;

    private TextView titleView;

    private ImageButton backButton;

    /**
     * Run when the close button is pressed on the menu, step list or full-screen description.
     */
    private Runnable goBackToPreviousUIViewCallBack;

    /**
     * Receives the step that was passed to the most recent load call for the procedure or step
     * screen.
     */
    private Consumer<SXSLProcedure.Step> openMenuCallBack;

    /**
     * The back button always passes false to this callback.
     */
    private Consumer<Boolean> endSXSLProcedureRunnable;


    public TopNavigationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Head-mounted tablets get their own layout; the other devices use the default one.
        final int layout = TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_top_navigation_layout : R.layout.sxsl_top_navigation_layout;
        parentView = inflater.inflate(layout, container, false);
        topRightButton = parentView.findViewById(R.id.right_top_button);
        moreOptionsButton = parentView.findViewById(R.id.more_options_voice_button);

        titleContainerView = parentView.findViewById(R.id.sxsl_top_container_view);
        pageTitleView = parentView.findViewById(R.id.sxsl_page_title_view);
        titleView = parentView.findViewById(R.id.sxsl_top_title_view);

        backButton = parentView.findViewById(R.id.sxsl_back_button);

        // Only on the device type that TGXUtils reports here does the more-options button get this
        // content description.
        if (TGXUtils.isOnRealWearDevice()) {
            moreOptionsButton.setContentDescription("hf_no_number");
        }

        return parentView;
    }

    /**
     * Each call replaces the click listeners set by the previous call, so the step captured by the
     * menu listeners is always the one from the latest load.
     */
    public void load(ScreenState uiState, SXSLProcedure.Step currentStep) {
        updateTopRightButton(uiState, currentStep);
        updateBackButton(uiState);
        updateTitle(uiState);
    }

    /**
     * Hands the procedure title to doSXSLOperation with two handlers: one shows the result in
     * titleView, the other clears titleView. "getTitle" names the operation.
     */
    private void setTitleViewText() {
        doSXSLOperation(sxslProcedure.getTitle(), null,
            proc -> {
                    titleView.setText(proc);
                },
            error -> {
                titleView.setText("");
            },
                "getTitle");
    }

    /**
     * Every call first resets the bar: 24dp padding on both sides, an empty and hidden page title,
     * and a centred title. The switch then changes only what differs for the state, so nothing
     * from an earlier state carries over.
     */
    public void updateTitle(ScreenState screenState) {
        int sidePadding = TGXUtils.convertDipToPixels(activity.getResources(), 24f);
        titleContainerView.setPadding(sidePadding, 0, sidePadding, 0);
        pageTitleView.setText("");
        pageTitleView.setVisibility(View.GONE);
        titleView.setGravity(Gravity.CENTER);

        // The cases fall through on purpose. STEP_LIST_SCREEN shows the "step list" page title,
        // then takes DESCRIPTION_FULLSCREEN's zero left padding and left gravity, then
        // STEP_SCREEN's title load. So the step list ends with a left-aligned procedure title
        // under its page label and 24dp padding on the right only.
        switch(screenState) {
            case PROCEDURE_SCREEN:
                titleView.setText("");
                break;
            case MENU_SCREEN:
                titleContainerView.setPadding(0, 0, sidePadding, 0);
                pageTitleView.setText(R.string.menu);
                pageTitleView.setVisibility(View.VISIBLE);
                titleView.setGravity(Gravity.LEFT);
                setTitleViewText();
                break;
            case STEP_LIST_SCREEN:
                pageTitleView.setText(R.string.step_list);
                pageTitleView.setVisibility(View.VISIBLE);
            // Reached directly or by falling through from STEP_LIST_SCREEN; falls on into
            // STEP_SCREEN to load the title.
            case DESCRIPTION_FULLSCREEN:
                titleContainerView.setPadding(0, 0, sidePadding, 0);
                titleView.setGravity(Gravity.LEFT);
            case STEP_SCREEN:
                setTitleViewText();
                break;
            // Any other state gets the reset layout with an empty title.
            default:
                titleView.setText("");
                break;
        }
    }

    /**
     * The button is made visible first, so only the default case hides it again.
     */
    private void updateTopRightButton(ScreenState uiState, SXSLProcedure.Step currentStep) {
        topRightButton.setVisibility(View.VISIBLE);
        switch (uiState) {
            case PROCEDURE_SCREEN:
            case STEP_SCREEN:
                if (topRightButton instanceof Button) {
                    ((Button)topRightButton).setText(R.string.menu);
                }
                else {
                    ((ImageButton)topRightButton).setImageResource(R.drawable.ic_btn_menu);
                }
                // Both the top-right button and the voice more-options button open the menu for
                // the same captured step.
                topRightButton.setOnClickListener(x -> openMenuCallBack.accept(currentStep));
                moreOptionsButton.setOnClickListener(x -> openMenuCallBack.accept(currentStep));
                moreOptionsButton.setText(TGXUtils.getString(activity, R.string.more_options));
                break;
            case MENU_SCREEN:
            case STEP_LIST_SCREEN:
            case DESCRIPTION_FULLSCREEN:
                if (topRightButton instanceof Button) {
                    ((Button)topRightButton).setText(R.string.close);
                }
                else {
                    ((ImageButton) topRightButton).setImageResource(R.drawable.ic_close_button_light);
                }
                // On these overlay screens the button closes the overlay, and the more-options
                // button loses its listener and label.
                topRightButton.setOnClickListener(x -> goBackToPreviousUIViewCallBack.run());
                moreOptionsButton.setOnClickListener(null);
                moreOptionsButton.setText("");
                break;
            // For any other state the button is hidden and both buttons lose their listeners.
            default:
                topRightButton.setVisibility(View.GONE);
                topRightButton.setOnClickListener(null);
                moreOptionsButton.setOnClickListener(null);
                moreOptionsButton.setText("");
                break;
        }
    }

    /**
     * The back button is shown only on the procedure and step screens, where it ends the
     * procedure. On every other screen it is hidden and its listener removed.
     */
    private void updateBackButton(ScreenState uiState) {
        switch (uiState) {
            case PROCEDURE_SCREEN:
            case STEP_SCREEN:
                backButton.setOnClickListener(x -> endSXSLProcedureRunnable.accept(false));
                backButton.setVisibility(View.VISIBLE);
                break;
            default:
                backButton.setOnClickListener(null);
                backButton.setVisibility(View.GONE);
                break;
        }
    }

    public void setGoBackToPreviousUIViewCallBack(Runnable goBackToPreviousUIViewCallBack) {
        this.goBackToPreviousUIViewCallBack = goBackToPreviousUIViewCallBack;
    }

    public void setOpenMenuCallBack(Consumer<SXSLProcedure.Step> openMenuCallBack) {
        this.openMenuCallBack = openMenuCallBack;
    }

    public void setEndSXSLProcedureRunnable(Consumer<Boolean> endSXSLProcedureRunnable) {
        this.endSXSLProcedureRunnable = endSXSLProcedureRunnable;
    }
}

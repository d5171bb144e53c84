/*
 * Drives the bottom navigation bar of a procedure viewer: load reconfigures the center, left and
 * right buttons and the progress indicator for the procedure overview screen or for a single step,
 * and it hides the side buttons on any other screen. The buttons do not navigate on their own;
 * they invoke callbacks that the host installs through the setters, so those must be set before
 * the user can tap. The step count comes from the inherited sxslProcedure through doSXSLOperation.
 * Swipe flags set during load let onSwipeGesture replay a click on the matching side button.
 * onCreateView has to run before load because it binds the views and icons.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java.util.Objects;

import java9.util.function.Consumer;

public class BottomNavigationFragment extends SxslFragment {

  private static final TGXLogger log = new TGXLogger(BottomNavigationFragment.class);

  /**
   * Callback used to load step view after getting step model.
   */
  private Consumer<SXSLProcedure.Step> loadStepViewConsumer;
  /**
   * Callback used to load step list view.
   */
  private Consumer<Integer> loadStepListConsumer;

  /**
   * Callback used to load procedure overview view.
   */
  private Runnable loadProcedureOverviewRunnable;

  /**
   * Action called when the next button is pressed in step view.
   */
  private Runnable gotoNextStepRunnable;

  /**
   * Action called when the previous button is pressed in step view.
   */
  private Runnable gotoPreviousStepRunnable;

  private Button centerButton;
  private Button leftButton;
  private Button rightButton;

  private ImageView progressBarImageView;
  private View fadedProgressBar;
  private View divider;

  private Drawable btnStepListIcon;
  private Drawable btnPrevIcon;
  private Drawable btnNextIcon;
  private Drawable btnBackToOverviewLeftIcon;
  private Drawable btnBackToOverviewRightIcon;

  private boolean enableRightButtonSwipe;
  private boolean enableLeftButtonSwipe;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Head-mounted tablets get their own layout, and on that layout the side buttons are never
    // given icons (see the isOnHeadMountedTabletDevice checks below).
    View v = inflater.inflate(TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_bottom_navigation_layout : R.layout.sxsl_bottom_navigation_layout, container, false);

    centerButton = (Button)v.findViewById(R.id.center_bottom_button);
    leftButton = (Button)v.findViewById(R.id.left_bottom_button);
    rightButton = (Button)v.findViewById(R.id.right_bottom_button);

    progressBarImageView = (ImageView)v.findViewById(R.id.progress_bar_image_view);
    fadedProgressBar = (View)v.findViewById(R.id.divider_faded);
    divider = (View)v.findViewById(R.id.divider);

    // Icons are loaded once here and reused by every load call instead of being reloaded on each
    // screen change.
    btnStepListIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_btn_step_list);
    btnPrevIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_btn_prev);
    btnNextIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_btn_next);
    btnBackToOverviewLeftIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_btn_to_overview_left);
    btnBackToOverviewRightIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_btn_to_overview_right);

    if (TGXUtils.isOnRealWearDevice()) {
      // The same "hf_no_overlay" content description is also put on the center button whenever it
      // is not the Start button.
      progressBarImageView.setContentDescription("hf_no_overlay");
    }

    return v;
  }

  /**
   * The buttons are reconfigured first. On a step screen the progress bar then waits for the
   * asynchronous step count, and a failure to get the count hides it.
   */
  protected void load(ScreenState screenState, final SXSLProcedure.Step currentStep) {
    updateCenterButton(screenState, currentStep);
    updateLeftButton(screenState, currentStep);
    updateRightButton(screenState, currentStep);

    switch (screenState) {
      case PROCEDURE_SCREEN:
        updateProgressBar(false, 0, 0);
        break;

      case STEP_SCREEN:
        doSXSLOperation(
          sxslProcedure.getStepCount(),
          null,
          (stepCount) -> updateProgressBar(true, currentStep.getIndex(), stepCount),
          (throwable) -> updateProgressBar(false, 0, 0), "getStepCount"
        );
        break;

      default:
        break;
    }
  }

  private void updateCenterButton(ScreenState screenState, final SXSLProcedure.Step currentStep) {

    switch (screenState) {
      case PROCEDURE_SCREEN:
        centerButton.setOnClickListener(
          v -> {
            // Disabled before the request so that repeated taps cannot start several gotoStep(0)
            // operations; the runnable passed along re-enables it.
            centerButton.setEnabled(false);
            AnalyticsService.addAttributeToEvent("navigateInProcedure", "/custom/navigateType", "stepList");
            doSXSLOperation(
              sxslProcedure.gotoStep(0),
              () -> centerButton.setEnabled(true),
              (step) -> loadStepViewConsumer.accept(step),
              (throwable) -> log.log(Log.ERROR, "Error in evaluating first step"),
              "showStep(0)"
            );
          }
        );
        // Re-enabled on every overview load, because a previous Start tap may have left it
        // disabled.
        centerButton.setEnabled(true);
        centerButton.setText(TGXUtils.getString(activity, R.string.start));
        centerButton.setContentDescription(centerButton.getText());
        centerButton.setBackgroundResource(R.drawable.green_round_corner_button);
        break;

      case STEP_SCREEN:
        // On a step screen the center button is a plain transparent label with no click action.
        centerButton.setOnClickListener(null);
        centerButton.setContentDescription("hf_no_overlay");
        centerButton.setBackgroundColor(Color.TRANSPARENT);
        doSXSLOperation(
          sxslProcedure.getStepCount(),
          null,
          (stepCount) -> centerButton.setText(TGXUtils.getString(activity, R.string.current_step_info, currentStep.getIndex() + 1, stepCount)),
          (throwable) -> centerButton.setText(""),
          "getStepCount"
        );
        break;

      default:
        centerButton.setOnClickListener(null);
        centerButton.setText("-");
        centerButton.setContentDescription("hf_no_overlay");
        centerButton.setBackgroundColor(Color.TRANSPARENT);
        break;
    }
  }

  /**
   * The button is made visible again and the swipe flag reset on every call, so the flag reflects
   * only the most recent load.
   */
  private void updateRightButton(ScreenState screenState, SXSLProcedure.Step currentStep) {
    rightButton.setVisibility(View.VISIBLE);
    enableRightButtonSwipe = false;

    switch (screenState) {
      case STEP_SCREEN:
        // On the last step the right button returns to the overview instead of advancing, and
        // swiping stays disabled for it.
        if (currentStep.isLast()) {
          if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, btnBackToOverviewRightIcon, null);
          }
          rightButton.setText(R.string.back_to_overview);
          rightButton.setOnClickListener(
            v -> loadProcedureOverviewRunnable.run()
          );
        }
        else {
          enableRightButtonSwipe = true;
          if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, btnNextIcon, null);
          }
          rightButton.setText(R.string.next_step);
          rightButton.setOnClickListener(
            v -> gotoNextStepRunnable.run());
        }
        break;

      // This also covers the procedure overview screen: the right button is hidden there, and its
      // listener and icon are cleared.
      default:
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(null);
        if (!TGXUtils.isOnHeadMountedTabletDevice()) {
          rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
  }

  private void updateLeftButton(ScreenState screenState, SXSLProcedure.Step currentStep) {
    leftButton.setVisibility(View.VISIBLE);
    enableLeftButtonSwipe = false;

    switch (screenState) {
      case PROCEDURE_SCREEN:
        leftButton.setText(R.string.show_step_list);
        if (!TGXUtils.isOnHeadMountedTabletDevice()) {
          leftButton.setCompoundDrawablesWithIntrinsicBounds(btnStepListIcon, null, null, null);
        }
        leftButton.setOnClickListener(
          v -> loadStepListConsumer.accept(currentStep == null ? -1 : currentStep.getIndex())
        );
        break;

      case STEP_SCREEN:
        // On the first step the left button goes back to the overview, and swipe stays disabled so
        // a swipe cannot leave the step screens.
        if (currentStep.isFirst()) {
          if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            leftButton.setCompoundDrawablesWithIntrinsicBounds(btnBackToOverviewLeftIcon, null, null, null);
          }
          leftButton.setText(R.string.back_to_overview);
          leftButton.setContentDescription(TGXUtils.getString(activity, R.string.back_to_overview));
          leftButton.setOnClickListener(
            v -> loadProcedureOverviewRunnable.run()
          );
        }
        else {
          if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            leftButton.setCompoundDrawablesWithIntrinsicBounds(btnPrevIcon, null, null, null);
          }
          leftButton.setText(R.string.previous_step);
          leftButton.setContentDescription(TGXUtils.getString(activity, R.string.previous_step));
          leftButton.setOnClickListener(
            v -> gotoPreviousStepRunnable.run()
          );
          enableLeftButtonSwipe = true;
        }
        break;

      // Any other screen hides the left button and drops its listener and icon.
      default:
        if (!TGXUtils.isOnHeadMountedTabletDevice()) {
          leftButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        leftButton.setVisibility(View.GONE);
        leftButton.setOnClickListener(null);
    }
  }

  private void updateProgressBar(boolean showProgressBar, int stepIndex, int totalStepCount) {
    progressBarImageView.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
    fadedProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
    // The divider is drawn thicker (4 instead of 2) while the progress indicator is visible.
    divider.getLayoutParams().height = showProgressBar ? 4 : 2;

    if (!showProgressBar) {
      return;
    }

    // Despite its name, this is the indicator's own width: 50dp converted to pixels.
    int deviceWidth = TGXUtils.convertDipToPixels(getResources(), 50);
    RelativeLayout.LayoutParams progressImgViewLayoutParams =
      (RelativeLayout.LayoutParams)progressBarImageView.getLayoutParams();
    RelativeLayout progressParentLayout = (RelativeLayout)progressBarImageView.getParent();

    // The distance the indicator can travel, which is the parent's width minus the indicator's
    // width.
    int progressTotalRoom = progressParentLayout.getWidth() - deviceWidth;
    // Spreads the steps evenly across the travel room: with room 1000 and 5 steps, index 2 gets
    // 1000*2/4 = 500 and index 4 gets 1000. A count of 1 or less uses 0, which avoids dividing by
    // zero.
    int leftMargin = totalStepCount <= 1 ? 0 : ((progressTotalRoom * stepIndex) / (totalStepCount - 1));

    progressImgViewLayoutParams.setMargins(leftMargin, 2, 0, 0);

    progressImgViewLayoutParams.width
      = totalStepCount > 1 ? deviceWidth : progressParentLayout.getWidth();
    progressBarImageView.setLayoutParams(progressImgViewLayoutParams);

    RelativeLayout.LayoutParams fadedProgressBarLayoutParams =
      (RelativeLayout.LayoutParams)fadedProgressBar.getLayoutParams();
    // This works out to the parent's width minus leftMargin, so the faded bar ends where the
    // indicator starts. For a 1050px parent and a margin of 500, the end margin is 550.
    fadedProgressBarLayoutParams.setMarginEnd((progressTotalRoom - leftMargin) + deviceWidth);
    fadedProgressBar.setLayoutParams(fadedProgressBarLayoutParams);
  }

  /**
   * These callbacks are called directly from the click listeners set in load, so each one needs to
   * be set before the matching button can be tapped.
   */
  public void setLoadStepViewConsumer(Consumer<SXSLProcedure.Step> loadStepViewConsumer) {
    this.loadStepViewConsumer = loadStepViewConsumer;
  }

  public void setLoadStepListConsumer(Consumer<Integer> loadStepListConsumer) {
    this.loadStepListConsumer = loadStepListConsumer;
  }

  public void setLoadProcedureOverviewRunnable(Runnable loadProcedureOverviewRunnable) {
    this.loadProcedureOverviewRunnable = loadProcedureOverviewRunnable;
  }

  public void setGotoNextStepRunnable(Runnable gotoNextStepRunnable) {
    this.gotoNextStepRunnable = gotoNextStepRunnable;
  }

  public void setGotoPreviousStepRunnable(Runnable gotoPreviousStepRunnable) {
    this.gotoPreviousStepRunnable = gotoPreviousStepRunnable;
  }

  /**
   * Only the side buttons are toggled; the center button keeps its own enabled state.
   */
  public void changeButtonState(boolean enable) {
    leftButton.setEnabled(enable);
    rightButton.setEnabled(enable);
  }

  /**
   * A left swipe acts as tapping the right (next) button, and a right swipe acts as tapping the
   * left (previous) button. performClick runs the same listener, and the flags keep swipes off the
   * overview-return buttons.
   */
  public void onSwipeGesture(SwipeTouchListener.SwipeDirection swipeDirection) {
    if (enableRightButtonSwipe && Objects.equals(swipeDirection, SwipeTouchListener.SwipeDirection.LEFT)) {
      rightButton.performClick();
    }
    else if (enableLeftButtonSwipe && Objects.equals(swipeDirection, SwipeTouchListener.SwipeDirection.RIGHT)) {
      leftButton.performClick();
    }
  }
}

/*
 * Hosts the playback screens of an sxsl procedure. onCreateView inflates the layout, builds six
 * content child fragments and the top and bottom navigation fragments, wires their callbacks back
 * into this class, and adds them all in one transaction with the content children hidden. load
 * creates an SXSLProcedure from a base URL and opens the overview. Every later screen change goes
 * through saveAndLoadView, which shows one child, refreshes both bars and records the inherited
 * currentBackStackData and backStackViewHistory. onCreateView must run before load or any
 * navigation method, because those use the children it creates.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.vuforiaview.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Consumer;
import java9.util.function.Function;

public class SxslProcedureFragment extends SxslFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * One core and one maximum thread with an unbounded queue, so cover-image decodes run one at a
   * time in submission order; being static, the worker is shared by every instance.
   */
  private static final ThreadPoolExecutor generalExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
      new LinkedBlockingQueue(), new NamedThreadFactory("SxslProcedureWorker"));
  private static final TGXLogger log = new TGXLogger(SxslProcedureFragment.class);

  /**
   * Decremented before each use by getTaskName, so every progress task name gets a distinct
   * numeric suffix.
   */
  private static long taskCounter = 0;

  private ProcedureOverviewFragment procedureOverviewFragment;

  private SxslStepFragment sxslStepFragment;

  private StepListFragment stepListFragment;

  private MenuFragment menuFragment;

  private DescriptionFullScreenFragment descriptionFullScreenFragment;

  private MediaSlideshowFragment mediaFullscreenFragment;

  private TopNavigationFragment topNavigationFragment;

  private BottomNavigationFragment bottomNavigationFragment;

  private View parentView;

  private ImageView backgroundCoverImage;

  /**
   * Kept so unloadScreenBackgroundImage can cancel a decode that is still running when the screen
   * changes.
   */
  private CompletableFuture<Bitmap> coverImageThumbnailUriToBitmapFuture;

  /**
   * Returned by unload and passed to endSXSLProcedure on back press; load updates it only when
   * given a non-null URL.
   */
  private boolean returnToExperienceOnBack;

  /**
   * Starts true and follows onHiddenChanged; it gates onBackPressed and the orientation chosen in
   * onResume.
   */
  private boolean isFragmentHidden = true;

  /**
   * Holds only the content children registered by initFragment, which are the ones hideFragments
   * hides; the two navigation fragments are not in it.
   */
  private List<SxslFragment> fragments;

  private View topNavigationBar;

  private View bottomToolbar;

  /**
   * Stored so the listener can be set before the view exists; onCreateView hands it to the new
   * menuFragment.
   */
  private Consumer<Integer> menuItemClickListener;

  private Function<String, Boolean> executeFunction;

  /**
   * onHiddenChanged runs this without a null check whenever the fragment is shown, so it must be
   * set before then.
   */
  private Runnable hideBottomAndTopBarCallback;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity = (TGXCordovaPluginActivity) getActivity();
    // Head-mounted tablets get a layout without swipe handling; elsewhere the root layout forwards
    // swipes to onSwipeGesture.
    if (TGXUtils.isOnHeadMountedTabletDevice()) {
      parentView = inflater.inflate(R.layout.sxsl_hmt_procedure_playback_layout, container, false);
    } else {
      SwipeGestureRelativeLayout swipeGestureRelativeLayout = (SwipeGestureRelativeLayout) inflater
          .inflate(R.layout.sxsl_procedure_playback_layout, container, false);
      swipeGestureRelativeLayout.initGesture(activity, this::onSwipeGesture);
      parentView = swipeGestureRelativeLayout;
    }

    backgroundCoverImage = parentView.findViewById(R.id.sxsl_background_cover_image);
    topNavigationBar = parentView.findViewById(R.id.sxsl_top_navigation_bar);
    bottomToolbar = parentView.findViewById(R.id.sxsl_bottom_toolbar);

    // Rebuilt on every view creation, so it only ever lists the children of the current view.
    fragments = new ArrayList<>();

    // Lets onSharedPreferenceChanged react when the help-bubble setting changes.
    TGXSettingsProvider.getProvider().registerOnSharedPreferenceChangeListener(this);

    procedureOverviewFragment = new ProcedureOverviewFragment();
    initFragment(procedureOverviewFragment);

    sxslStepFragment = new SxslStepFragment();
    initFragment(sxslStepFragment);
    sxslStepFragment.setDescriptionFullscreenCallback(this::loadDescriptionFullScreen);
    sxslStepFragment.setMediaFullscreenCallback(this::loadMediaFullScreen);
    sxslStepFragment.setPlayInFullscreenCallback(this::loadSameVideoInFullScreen);

    stepListFragment = new StepListFragment();
    initFragment(stepListFragment);
    stepListFragment.setGotoStepConsumer(this::gotoStep);

    menuFragment = new MenuFragment();
    initFragment(menuFragment);
    menuFragment.setEndSXSLProcedureCallback(this::endSXSLProcedure);
    menuFragment.setProcedureOverviewCallback(this::loadProcedureOverviewScreen);
    menuFragment.setLoadStepListConsumer(this::loadStepListScreen);

    // Replays listeners given before the view existed; the setters forward later ones directly.
    if (menuItemClickListener != null) {
      menuFragment.setMenuItemClickListener(menuItemClickListener);
    }
    if (executeFunction != null) {
      menuFragment.setMenuItemVisibilityFunction(executeFunction);
    }

    descriptionFullScreenFragment = new DescriptionFullScreenFragment();
    initFragment(descriptionFullScreenFragment);

    mediaFullscreenFragment = new MediaSlideshowFragment();
    initFragment(mediaFullscreenFragment);
    mediaFullscreenFragment.setLoadStepVideoScreenCallback(this::loadStepVideoScreen);

    // The navigation fragments get the activity directly rather than through initFragment, so they
    // stay out of fragments and are never hidden by load or unload.
    topNavigationFragment = new TopNavigationFragment();
    topNavigationFragment.setActivity(activity);
    topNavigationFragment.setGoBackToPreviousUIViewCallBack(this::goBackToPreviousScreen);
    topNavigationFragment.setOpenMenuCallBack(this::loadMenuScreen);
    topNavigationFragment.setEndSXSLProcedureRunnable(this::endSXSLProcedure);

    bottomNavigationFragment = new BottomNavigationFragment();
    bottomNavigationFragment.setActivity(activity);
    bottomNavigationFragment.setLoadStepViewConsumer(this::loadStepViewScreen);
    bottomNavigationFragment.setLoadStepListConsumer(this::loadStepListScreen);
    bottomNavigationFragment.setGotoNextStepRunnable(this::gotoNextStep);
    bottomNavigationFragment.setGotoPreviousStepRunnable(this::gotoPreviousStep);
    bottomNavigationFragment.setLoadProcedureOverviewRunnable(this::loadProcedureOverviewScreen);

    // All children are added in one commit, and the six content children start hidden, so nothing
    // shows in content_view until load picks a screen.
    getFragmentManager()
        .beginTransaction()
        .add(R.id.content_view, procedureOverviewFragment)
        .add(R.id.content_view, sxslStepFragment)
        .add(R.id.content_view, stepListFragment)
        .add(R.id.content_view, menuFragment)
        .add(R.id.content_view, descriptionFullScreenFragment)
        .add(R.id.content_view, mediaFullscreenFragment)
        .add(R.id.sxsl_bottom_toolbar, bottomNavigationFragment)
        .add(R.id.sxsl_top_navigation_bar, topNavigationFragment)
        .hide(procedureOverviewFragment)
        .hide(sxslStepFragment)
        .hide(stepListFragment)
        .hide(menuFragment)
        .hide(descriptionFullScreenFragment)
        .hide(mediaFullscreenFragment)
        .commit();

    SXSLVideoPlayer.getInstance().initializePlayer(activity);

    changeRealWearHelpBubbleVisibility();
    return parentView;
  }

  private void initFragment(SxslFragment sxslFragment) {
    fragments.add(sxslFragment);
    sxslFragment.setActivity(activity);
  }

  private void changeRealWearHelpBubbleVisibility() {
    if (TGXUtils.isOnRealWearDevice()) {
      boolean bubbleEnabled = TGXSettingsProvider.getProvider().isExperienceHelpBubbleEnabled();
      // The "|hf_no_overlay" token is appended only when the help bubble is disabled in settings.
      parentView.setContentDescription("hf_hide_help" + (bubbleEnabled ? "" : "|hf_no_overlay"));
    }
  }

  private Bitmap getBitmap(String thumbnailUri) {
    try {
      // An empty URI skips decoding and yields null; the decode is sized to the cover image view,
      // and any throwable is logged and turned into null.
      if (!thumbnailUri.isEmpty())
        return TGXUtils.getBitmap(getActivity(), thumbnailUri, -1, backgroundCoverImage.getWidth(),
            backgroundCoverImage.getHeight(), false, false, true);
    } catch (Throwable t) {
      log.e("Exception when executing getThumbnail sxsl operation", t);
      TGXUtils.interruptThreadIfAppropriate(t);
    }
    return null;
  }

  private void loadScreenBackgroundImage() {
    // The thumbnail URI is resolved asynchronously; a null URI leaves the background empty.
    doSXSLOperation(sxslProcedure.getThumbnail(), null, thumbnailUri -> {
      if (thumbnailUri == null) {
        return;
      }
      coverImageThumbnailUriToBitmapFuture = TGXUtils.supplyAsyncInterruptibly(() -> {
        String uriString = thumbnailUri.toString();
        // The cache is checked first, keyed by the URI string and the view size; only on a miss is
        // the image decoded and then cached.
        Bitmap bitmap = ImageCache.getInstance().getBitmap(uriString, backgroundCoverImage.getWidth(),
            backgroundCoverImage.getHeight());
        if (bitmap != null)
          return bitmap;
        bitmap = getBitmap(uriString);
        if (bitmap != null)
          ImageCache.getInstance().putBitmap(uriString, bitmap);
        return bitmap;
      }, generalExecutor);
      // UI changes are posted to the UI thread; an error, a cancellation or a null bitmap leaves
      // the background blank. Alpha 40 out of 255 makes the cover image faint.
      coverImageThumbnailUriToBitmapFuture.whenComplete((result, e) -> runOnUiThread(() -> {
        if (e == null && result != null) {
          BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), result);
          bitmapDrawable.setAlpha(40);
          backgroundCoverImage.setImageDrawable(bitmapDrawable);
        }
      }));
    }, e -> {
      log.e("Unexpected error in executing getThumbnail sxsl operation", e);
    }, "getThumbnail");
  }

  private void unloadScreenBackgroundImage() {
    // Only an unfinished decode is cancelled; a cancelled future completes exceptionally, so its
    // whenComplete handler sets no image.
    if (coverImageThumbnailUriToBitmapFuture != null && !coverImageThumbnailUriToBitmapFuture.isDone()) {
      coverImageThumbnailUriToBitmapFuture.cancel(true);
      coverImageThumbnailUriToBitmapFuture = null;
    }
    // Cleared on every screen change, so only the overview, which reloads it, shows a cover image.
    backgroundCoverImage.setImageDrawable(null);
  }

  public CompletableFuture<?> load(URL baseUrl, boolean returnToExperienceOnBack) {
    // unload passes a null URL, which keeps the previous returnToExperienceOnBack value.
    if (baseUrl != null) {
      this.returnToExperienceOnBack = returnToExperienceOnBack;
    }
    // The old procedure is destroyed and the back stack reset before anything new is created, so
    // no history points at a previous procedure.
    if (sxslProcedure != null) {
      sxslProcedure.destroy();
      sxslProcedure = null;
      currentBackStackData = null;
      backStackViewHistory.removeAllElements();
    }
    hideFragments(fragments);
    if (baseUrl != null) {
      // stepListFragment and sxslStepFragment are not given the procedure here; they receive it in
      // loadStepListScreen and through the Step passed to load.
      sxslProcedure = new SXSLProcedure(activity, baseUrl);
      procedureOverviewFragment.setSxslProcedure(sxslProcedure);
      topNavigationFragment.setSxslProcedure(sxslProcedure);
      bottomNavigationFragment.setSxslProcedure(sxslProcedure);
      menuFragment.setSxslProcedure(sxslProcedure);
      loadProcedureOverviewScreen();
    }
    // All work above is synchronous, so an already completed future is returned.
    return CompletableFuture.completedFuture(null);
  }

  public boolean unload() {
    // A null URL makes load destroy the current procedure without creating another.
    load(null, false);
    hideFragments(fragments);
    return returnToExperienceOnBack;
  }

  private void loadProcedureOverviewScreen() {
    procedureOverviewFragment.load();
    AnalyticsService.sendNavigateInProcedureEvent(null);
    // The overview and step screens clear the history instead of pushing to it, so they act as
    // roots of the back stack.
    saveAndLoadView(ScreenState.PROCEDURE_SCREEN, null, procedureOverviewFragment, true);
  }

  private void loadStepViewScreen(SXSLProcedure.Step step) {
    sxslStepFragment.load(step);
    AnalyticsService.sendNavigateInProcedureEvent(step.id);
    saveAndLoadView(ScreenState.STEP_SCREEN, step, sxslStepFragment, true);
  }

  private void loadStepListScreen(int selectedIndex) {
    stepListFragment.setSxslProcedure(sxslProcedure);
    stepListFragment.load(selectedIndex);
    saveAndLoadView(ScreenState.STEP_LIST_SCREEN, null, stepListFragment, true);
  }

  private void loadMenuScreen(SXSLProcedure.Step step) {
    menuFragment.load(step);
    saveAndLoadView(ScreenState.MENU_SCREEN, null, menuFragment, true);
  }

  private void loadDescriptionFullScreen(String description) {
    descriptionFullScreenFragment.load(description);
    saveAndLoadView(ScreenState.DESCRIPTION_FULLSCREEN, null, descriptionFullScreenFragment, true);
  }

  private void loadMediaFullScreen(SXSLProcedure.Step step) {
    mediaFullscreenFragment.load(step, false);
    saveAndLoadView(ScreenState.MEDIA_FULLSCREEN, step, mediaFullscreenFragment, true);
  }

  /**
   * Same as loadMediaFullScreen except that true is passed to load, so the slideshow opens on the
   * video that was playing.
   */
  public void loadSameVideoInFullScreen(SXSLProcedure.Step step) {
    mediaFullscreenFragment.load(step, true);
    saveAndLoadView(ScreenState.MEDIA_FULLSCREEN, step, mediaFullscreenFragment, true);
  }

  public void onSwipeGesture(SwipeTouchListener.SwipeDirection direction) {
    // Swipes only act on the media fullscreen and step screens; currentBackStackData is read
    // unguarded, so a screen must already have been loaded.
    if (Objects.equals(currentBackStackData.fragment, mediaFullscreenFragment)) {
      mediaFullscreenFragment.onSwipeGesture(direction);
    } else if (Objects.equals(currentBackStackData.fragment, sxslStepFragment)) {
      bottomNavigationFragment.onSwipeGesture(direction);
    }
  }

  /**
   * Trace: on the step screen, opening the menu pushes the step entry; opening the step list from
   * the menu pushes the menu entry. Back pops the menu entry and calls this with replace false, so
   * nothing is pushed; back again pops the step entry, which clears the history. The procedure
   * screen falls through to also clear it after starting its background load.
   */
  private void saveAndLoadView(ScreenState screenState, SXSLProcedure.Step step, SxslFragment fragment,
      boolean replace) {
    unloadScreenBackgroundImage();
    switch (screenState) {
      case PROCEDURE_SCREEN:
        loadScreenBackgroundImage();
        // falls through
      case STEP_SCREEN:
        backStackViewHistory.removeAllElements();
        break;
      default:
        if (replace) {
          backStackViewHistory.push(currentBackStackData);
        }
        break;
    }
    showFragment(fragment);
    loadTopNavigationView(screenState, step);
    loadBottomToolbar(screenState, step);
    // Set last so that the push above stores the screen being left, not the new one.
    currentBackStackData = new SxslBackStackData(screenState, step, fragment);
  }

  private void goBackToPreviousScreen() {
    SxslBackStackData data = backStackViewHistory.pop();
    // replace is false so returning does not push the screen being left, which would make back
    // loop between two screens.
    saveAndLoadView(data.screenState, data.step, data.fragment, false);
  }

  private void loadStepVideoScreen(Boolean isFullScreen) {
    // Returns to the step screen first, then reattaches the player to its inline view; a true flag
    // also shows the player there.
    goBackToPreviousScreen();
    sxslStepFragment.attachPlayerToView();
    if (isFullScreen) {
      sxslStepFragment.showPlayer();
    }
    SXSLVideoPlayer.getInstance().updatePlayer(null, true);
  }

  private void gotoPreviousStep() {
    // getTaskName gives each request a distinct name, so overlapping progress tasks complete
    // independently.
    doSXSLCurrentStepChange(getTaskName("Goto Previous Step"), SXSLProcedure::gotoPreviousStep);
  }

  private void gotoNextStep() {
    doSXSLCurrentStepChange(getTaskName("Goto Next Step"), SXSLProcedure::gotoNextStep);
  }

  private void gotoStep(int index) {
    AnalyticsService.addAttributeToEvent("navigateInProcedure", "/custom/navigateType", "stepList");
    // this is captured so the step consumer can be passed as a method reference on the fragment.
    SxslProcedureFragment fragment = this;
    doSXSLOperation(sxslProcedure.gotoStep(index), null, fragment::loadStepViewScreen,
        e -> log.e("gotoStep: unexpected error", e), "gotoStep");
  }

  private static String getTaskName(String s) {
    // With the counter at 0, the first call returns "Goto Next Step-1" and the next "Goto Previous
    // Step-2".
    return s + (--taskCounter);
  }

  private void doSXSLCurrentStepChange(String taskName,
      Function<SXSLProcedure, CompletableFuture<SXSLProcedure.Step>> operation) {
    AnalyticsService.addAttributeToEvent("navigateInProcedure", "/custom/navigateType", "navBar");
    // Buttons are disabled and a spinner started before the async step change; the runnable passed
    // as doSXSLOperation's second argument completes that progress task and re-enables them.
    bottomNavigationFragment.changeButtonState(false);
    activity.startProgressBarTask(taskName,
        TGXCordovaPluginActivity.ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP);
    SxslProcedureFragment fragment = this;
    doSXSLOperation(operation.apply(sxslProcedure), () -> {
      activity.completeProgressBarTask(taskName);
      bottomNavigationFragment.changeButtonState(true);
    }, fragment::loadStepViewScreen, e -> log.e("unexpected error in executing sxsl operation", e), taskName);
  }

  private void endSXSLProcedure(boolean navigateToPreviousPage) {
    activity.stopSxslProcedure(navigateToPreviousPage);
  }

  private void loadTopNavigationView(ScreenState screenState, SXSLProcedure.Step step) {
    // Only the media fullscreen screen hides the top bar; every other state shows it and reloads
    // its content.
    topNavigationBar.setVisibility(screenState.equals(ScreenState.MEDIA_FULLSCREEN) ? View.GONE : View.VISIBLE);
    topNavigationFragment.load(screenState, step);
  }

  private void loadBottomToolbar(ScreenState screenState, SXSLProcedure.Step step) {
    // The bottom bar is shown and refreshed only on the overview and step screens; all other
    // screens hide it.
    switch (screenState) {
      case STEP_LIST_SCREEN:
      case MENU_SCREEN:
      case MEDIA_FULLSCREEN:
      case DESCRIPTION_FULLSCREEN:
        bottomToolbar.setVisibility(View.GONE);
        break;
      case PROCEDURE_SCREEN:
      case STEP_SCREEN:
        bottomToolbar.setVisibility(View.VISIBLE);
        bottomNavigationFragment.load(screenState, step);
        break;
      default:
        break;
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    isFragmentHidden = hidden;
    // Landscape is forced while the fragment is shown and released when it is hidden; the system
    // UI mode is reapplied only when landscape is requested.
    activity.setRequestedOrientation((hidden) ? SCREEN_ORIENTATION_UNSPECIFIED : SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
      activity.updateSystemUiMode();
    }
    if (hidden) {
      // Hiding updates the video player; showing runs the bar-hiding callback and pauses AR.
      SXSLVideoPlayer.getInstance().updatePlayer(true, true);
    } else {
      hideBottomAndTopBarCallback.run();
    }
    if (!hidden)
      activity.pauseAR();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the system UI mode whenever the device turns to landscape.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      activity.updateSystemUiMode();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // On RealWear devices the requested orientation is reapplied on resume from the stored hidden
    // state.
    if (TGXUtils.isOnRealWearDevice()) {
      activity.setRequestedOrientation(
          (isFragmentHidden) ? SCREEN_ORIENTATION_UNSPECIFIED : SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    if (!isFragmentHidden)
      activity.pauseAR();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the help-bubble key matters; every other preference change is ignored.
    if (Objects.equals(key, activity.getString(R.string.settings_enable_experience_help_bubble))) {
      changeRealWearHelpBubbleVisibility();
    }
  }

  public boolean onBackPressed() {
    // Returns false when no screen is loaded or the fragment is hidden, leaving back handling to
    // the caller. The root screens end the procedure, media fullscreen handles back itself, and
    // every other screen pops the history.
    if (!(currentBackStackData == null || isFragmentHidden)) {
      SxslFragment fragment = currentBackStackData.fragment;
      if (fragment == procedureOverviewFragment || fragment == sxslStepFragment) {
        endSXSLProcedure(returnToExperienceOnBack);
      } else if (fragment == mediaFullscreenFragment) {
        mediaFullscreenFragment.onBackPressed();
      } else {
        goBackToPreviousScreen();
      }
      return true;
    }
    return false;
  }

  /**
   * Stored for later view creation and forwarded at once if the menu already exists.
   */
  public void setMenuItemClickListener(Consumer<Integer> menuItemClickListener) {
    this.menuItemClickListener = menuItemClickListener;
    if (menuFragment != null) {
      menuFragment.setMenuItemClickListener(menuItemClickListener);
    }
  }

  /**
   * Stored for later view creation and forwarded at once if the menu already exists.
   */
  public void setExecuteFunction(Function<String, Boolean> executeFunction) {
    this.executeFunction = executeFunction;
    if (menuFragment != null) {
      menuFragment.setMenuItemVisibilityFunction(executeFunction);
    }
  }

  public void setHideBottomAndTopBarCallback(Runnable hideBottomAndTopBarCallback) {
    this.hideBottomAndTopBarCallback = hideBottomAndTopBarCallback;
  }

  /**
   * Uses children created in onCreateView, so it must be called after the view exists.
   */
  public void setHideCameraGLViewCallback(Consumer<Boolean> hideCamViewCallback) {
    sxslStepFragment.setHideCameraGLViewCallback(hideCamViewCallback);
    mediaFullscreenFragment.setHideCameraGLViewCallback(hideCamViewCallback);
  }
}

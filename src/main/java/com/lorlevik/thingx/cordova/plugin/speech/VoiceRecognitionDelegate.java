/*
 * Abstract base for per-device voice control: newInstance picks a RealWear or Dalvefen subclass,
 * or else the shared no-op delegate, and subclasses implement the abstract command, dialog and
 * lifecycle hooks. The base keeps the activity and an optional custom-command listener, which
 * destroy clears, and pauseListening and resumeListening just forward to onPause and onResume.
 * showHelp builds a help overlay from getGlobalVoiceCommandHelp and the
 * getContextualVoiceCommandHelp hook. It shows a numbered bubble over each selectable view and a
 * centered summary popup, and it schedules their dismissal on the Handler from getHandler, so a
 * subclass that calls showHelp has to override getHandler.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VoiceRecognitionDelegate {
  private static final TGXLogger log = new TGXLogger(VoiceRecognitionDelegate.class);

  /**
   * Joins paired commands on one help line, giving for example the page-up text, then " / ", then
   * the page-down text.
   */
  private static final String helpCommandSeparator = " / ";

  protected final Activity activity;
  /**
   * Set through setCustomVoiceCommandListener and reset to null by destroy; the base class never
   * invokes it itself.
   */
  private VoiceRecognitionListener customVoiceCommandListener;

  @FunctionalInterface
  public interface VoiceRecognitionListener {
    /**
     * Notify listening components with the most recent voice recognition result.
     *
     * @param result The voice recognition results.
     */
    public void onVoiceRecognitionResult(Collection<String> result);
  }

  /**
   * The base setStateChangeListener discards the listener it is given, so only subclasses that
   * override that method deliver these callbacks.
   */
  @FunctionalInterface
  public interface StateChangeListener {
    public void stateChanged(boolean entered);
  }

  /**
   * RealWear is checked before Dalvefen. Any Throwable from the checks or constructors, including
   * class-loading errors, is logged and reported, and then the no-op delegate is returned, so this
   * never returns null.
   */
  public static VoiceRecognitionDelegate newInstance(Activity activity) {
    try {
      if (TGXUtils.isOnRealWearDevice()) {
        return new RealWearVoiceRecognitionDelegate(activity);
      }
      else if (TGXUtils.isOnDalvefenDevice()) {
        return new DalvefenVoiceRecognitionDelegate(activity);
      }
    }
    catch (Throwable e) {
      String msg = e.getMessage();
      log.e(msg, e);
      CrashlyticsWrapper.log(msg);
      CrashlyticsWrapper.logException(e);
    }

    // Reached both when the device matches neither check and after a caught failure in a check or
    // a constructor.
    return getNoOpDelegate();
  }

  /**
   * Returns the same shared instance on every call, so callers can compare against it to detect
   * the fallback.
   */
  public static VoiceRecognitionDelegate getNoOpDelegate() {
    return NoOpVoiceRecognitionDelegate.instance;
  }

  protected VoiceRecognitionDelegate(Activity activity) {
    this.activity = activity;
  }

  /**
   * The base cleanup only drops the listener reference; any listening state lives in subclasses.
   */
  public void destroy() {
    this.customVoiceCommandListener = null;
  }

  public void pauseListening() {
    onPause();
  }

  public void resumeListening() {
    onResume();
  }

  /**
   * The base reports not listening; subclasses that track a listening state override this.
   */
  public boolean isListening() {
    return false;
  }

  public abstract boolean supportsCustomVoiceCommands();

  public abstract boolean addCustomVoiceCommands(Collection<String> commands);

  public abstract boolean removeCustomVoiceCommands(Collection<String> commands);

  public abstract boolean clearCustomVoiceCommands();

  public abstract void updateVoiceCommandsOnDialogShow(Dialog dialog);

  public abstract void updateVoiceCommandsOnDialogDismiss();

  public abstract void onResume();

  public abstract void onPause();

  public abstract void updateVoiceCommands();

  public abstract void forceUpdateVoiceCommands();

  public abstract void updateVoiceCommands(Menu menu, boolean forceEnable);

  public abstract void addVoiceCommandsToHelp(Object context, String... voiceCmd);

  public abstract void clearVoiceCommandsFromHelp(Object context);

  public VoiceRecognitionListener getCustomVoiceCommandListener() {
    return customVoiceCommandListener;
  }

  public void setCustomVoiceCommandListener(VoiceRecognitionListener customVoiceCommandListener) {
    this.customVoiceCommandListener = customVoiceCommandListener;
  }

  /**
   * Intentionally empty in the base: the listener is neither stored nor called.
   */
  public void setStateChangeListener(StateChangeListener stateChangeListener) {
  }

  /**
   * Returns a flag for if animations should be avoided for voice navigation
   *
   * @return a flag for if animations should be avoided for voice navigation
   */
  public boolean shouldAvoidAnimationsForVoiceNavigation() {
    return true;
  }

  protected void showHelp() {
    // Skips building popups for an activity that is already finishing, because they would be
    // attached to a window that is going away.
    if (activity.isFinishing()) {
      return;
    }

    String globalVoiceCommandHelp = getGlobalVoiceCommandHelp();

    //
    // Each "selectable" item is numerically labeled with a popup bubble that shows its index,
    // so the choose by index voice command can be used.  A summary popup lists the global and
    // contextual voice commands.
    //
    Map<View, Integer> viewToSelectItemMap = new HashMap<>(16, 0.5f);
    Set<String> contextualVoiceCommands = new HashSet<>(16, 0.5f);
    // One-element array used as an out-parameter, so the hook can report the selectable-item count
    // alongside the two collections.
    int[] selectItemCountContainer = new int[1];
    getContextualVoiceCommandHelp(contextualVoiceCommands, viewToSelectItemMap, selectItemCountContainer);

    // The set has already removed duplicate command texts; copying it into a list allows sorting
    // and appending the select-item hint.
    List<String> contextualCommands = new ArrayList<>(contextualVoiceCommands);
    int selectCount = selectItemCountContainer[0];
    if (contextualCommands.size() > 1) {
      // Collator orders the strings by the default locale's rules rather than by raw character
      // codes, so accented or mixed-case commands sort naturally.
      Collections.sort(contextualCommands, Collator.getInstance());
    }

    log.log(Log.DEBUG, "Contextual voice commands: %s", contextualCommands);
    log.log(Log.DEBUG, "View to select item map: %s", viewToSelectItemMap);
    log.log(Log.DEBUG, "Select item count: %s", selectCount);
    // With a count of 1 the single-item message is used; with a count of 5 the 1-to-n message is
    // formatted with 5. The hint always goes after the sorted commands.
    if (selectCount > 0) {
      int selectItemMsgContentId = selectCount == 1 ? R.string.select_item_msg : R.string.select_item_1_to_n_msg;
      String voiceNavSelectCommand = TGXUtils.getString(this.activity, selectItemMsgContentId, selectCount);
      contextualCommands.add(voiceNavSelectCommand);
    }

    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Handler h = getHandler();

    Set<Map.Entry<View, Integer>> viewToSelectItemEntries = viewToSelectItemMap.entrySet();
    for (Map.Entry<View, Integer> viewToSelectItemEntry : viewToSelectItemEntries) {
      View bubbleContent = inflater.inflate(R.layout.help_bubble_layout, (ViewGroup)null);
      TextView popupTextView = (TextView)bubbleContent.findViewById(R.id.help_bubble_text);

      Integer selectItemIndex = viewToSelectItemEntry.getValue();
      popupTextView.setText(Integer.toString(selectItemIndex));

      // Created at 1x1 because setWindowLayoutMode below switches the size to wrap content.
      PopupWindow popupWindow = new PopupWindow(bubbleContent, 1, 1);
      popupWindow.setAnimationStyle(R.style.help_popup_anim);

      View anchorView = viewToSelectItemEntry.getKey();
      popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // showAsDropDown places the bubble below the anchor, so an upward offset equal to the
      // anchor's height moves it onto the view; a 48px-tall view gets its bubble at its own top
      // edge.
      popupWindow.showAsDropDown(anchorView, 0, -anchorView.getHeight(), Gravity.CENTER);

      // Number bubbles stay for 6 seconds, while the summary popup below is dismissed after 4
      // seconds.
      h.postDelayed(popupWindow::dismiss, 6000);
    }

    View globalVoiceMenuPopupContent = inflater.inflate(R.layout.voice_help_summary_layout, (ViewGroup)null);
    TextView text = globalVoiceMenuPopupContent.findViewById(R.id.global_commands);
    text.setText(globalVoiceCommandHelp);

    TextView selectCommandHelp = (TextView)globalVoiceMenuPopupContent.findViewById(R.id.contextual_commands);
    // With no contextual commands and no select hint, both the contextual text and its divider are
    // hidden, so only the global commands show.
    if (contextualCommands.isEmpty()) {
      selectCommandHelp.setVisibility(View.GONE);
      View helpDivider = globalVoiceMenuPopupContent.findViewById(R.id.help_divider);
      helpDivider.setVisibility(View.GONE);
    }
    else {
      String globalVoiceCommands = TextUtils.join(System.lineSeparator(), contextualCommands);
      selectCommandHelp.setText(globalVoiceCommands);
    }

    PopupWindow globalVoiceMenuPopupWindow =
      new PopupWindow(globalVoiceMenuPopupContent, 1, 1);
    int helpAnimStyle =
      !viewToSelectItemMap.isEmpty() ? R.style.help_popup_anim_slow_entry : R.style.help_popup_anim;
    globalVoiceMenuPopupWindow.setAnimationStyle(helpAnimStyle);
    globalVoiceMenuPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    globalVoiceMenuPopupWindow.showAtLocation(getDecorViewForPopup(), Gravity.CENTER, 0, 0);
    h.postDelayed(globalVoiceMenuPopupWindow::dismiss, 4000);
  }

  /**
   * The base has no handler, and showHelp posts its dismissals to this value without a null check.
   */
  protected Handler getHandler() {
    return null;
  }

  /**
   * Picks the window decor view the help popup is shown in.  Popup windows are skipped; a focused
   * decor view wins, otherwise the last decor view other than the activity's own is used, falling
   * back to the activity's decor view.
   *
   * @return the decor view that the popup should be shown in.
   */
  private View getDecorViewForPopup() {
    View decorView = activity.getWindow().getDecorView();

    List<View> windowDecorViews = VoiceNavigationHelper.getWindowDecorViews(this.activity);
    View focusedDecorView = null;
    for (View wdv : windowDecorViews) {
      if (!wdv.getClass().getName().contains("Popup")) {
        if (wdv.isFocused()) {
          focusedDecorView = wdv;
          break;
        }
        else if (wdv != decorView) {
          // Keeps overwriting, so when no window is focused the last non-popup window other than
          // the activity's own wins; for the list [activity, dialog] the dialog is chosen.
          focusedDecorView = wdv;
        }
      }
    }

    return focusedDecorView != null ? focusedDecorView : decorView;
  }

  /**
   * Builds four lines: back, home, page up / page down, and scroll home / scroll end, with no
   * trailing line separator.
   */
  protected String getGlobalVoiceCommandHelp() {
    StringBuilder s = new StringBuilder();
    s.append(TGXUtils.getString(activity, R.string.navigate_back)).append(System.lineSeparator());
    s.append(TGXUtils.getString(activity, R.string.navigate_home)).append(System.lineSeparator());

    s.append(TGXUtils.getString(activity, R.string.page_up));
    s.append(helpCommandSeparator);
    s.append(TGXUtils.getString(activity, R.string.page_down));
    s.append(System.lineSeparator());

    s.append(TGXUtils.getString(activity, R.string.scroll_home));
    s.append(helpCommandSeparator);
    s.append(TGXUtils.getString(activity, R.string.scroll_end));

    return s.toString();
  }

  /**
   * Default hook leaves both collections empty and the count at 0, so showHelp then shows only the
   * global commands, hides the contextual section and shows no bubbles.
   */
  protected void getContextualVoiceCommandHelp(
    Set<String> contextualVoiceCommands,
    Map<View, Integer> viewToSelectItemMap,
    int[] selectItemCountContainer) {
  }
}

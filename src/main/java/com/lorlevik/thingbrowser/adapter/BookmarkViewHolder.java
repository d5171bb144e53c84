/*
 * Shows one bookmarked experience as a RecyclerView row, reusing the generic experience row but
 * with bookmark thumbnails, no preview icon and no bookmarking from the row itself. Tapping the
 * overflow icon opens a popup menu whose delete, rename and share actions act on the holder's
 * current item. Delete and rename write through BookmarksHelper and then ask the owning adapter to
 * reload the list. Rename goes through a dialog whose positive button compares the typed text with
 * the title captured when the dialog was built. Other taps go to the base holder, and so does
 * loading the experience, after analytics events are tagged with a bookmark origin.
 */
package com.lorlevik.thingbrowser.adapter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

final class BookmarkViewHolder extends ExperienceViewHolder {

    /**
     * Shared by all bookmark rows; used only to report an interrupted keyboard delay thread.
     */
    private static final TGXLogger log = new TGXLogger(BookmarkViewHolder.class);

    /**
     * The adapter that created this holder, kept so that delete and rename can reload the whole
     * list.
     */
    private final BookmarksRecyclerAdapter adapter;

    BookmarkViewHolder(MainActivity activity, BookmarksRecyclerAdapter adapter, View itemView, int itemViewType) {
        super(activity, itemView, itemViewType);
        this.adapter = adapter;
        // Hide the preview icon in the Bookmarks list
        if(this.brochureView != null) {
            // GONE rather than INVISIBLE, so the icon takes no layout space; the null check skips
            // layouts in which brochureView is null.
            this.brochureView.setVisibility(View.GONE);
        }
    }

    @Override
    protected ThumbnailUtils.ThumbnailType getThumbnailType() {
        return ThumbnailUtils.ThumbnailType.Bookmark;
    }

    @Override
    protected boolean isBookmarkingSupportedForViewType() {
         // Overridden to false for every bookmark row, whatever its display type.
         return false;
    }

    @Override
    public void onClick(View view) {
        // Only the overflow icon is handled here; every other view id falls through to the base
        // holder.
        if (view.getId() == R.id.experience_item_overflow_icon){
            displayEditOverflowMenu(view);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Displays an overflow menu with additional actions
     * on the selected bookmark (share view, rename bookmark, delete bookmark)
     * @param anchorView anchor view encapsulating the pop-up window
     */
    private void displayEditOverflowMenu(View anchorView){
        // The menu is rebuilt on each tap, so the share item's visibility always matches this
        // holder's display type.
        PopupMenu overflowMenu = new PopupMenu(activity, anchorView);
        overflowMenu.inflate(R.menu.bookmark_overflow_menu);
        Menu menu = overflowMenu.getMenu();

        // In any display type other than GRID, the share item keeps the visibility set by the menu
        // resource.
        if( itemViewType == ExperiencesRecyclerAdapter.ViewDisplayType.GRID.getItemViewType()){
            MenuItem shareItem = menu.findItem(R.id.share_experience_menu_item);
            // sharing is not offered in grid view
            shareItem.setVisible(false);

        }

        overflowMenu.setOnMenuItemClickListener(menuItem -> {
            // If the row was scrolled away or hidden while the menu was open, the click is
            // reported as unhandled and nothing changes.
            if (!anchorView.isShown()) {
                return false;
            }
            switch (menuItem.getItemId()) {
                case R.id.delete_bookmark_menu_item:
                    // item is read when the click fires, not when the menu opened; the row leaves
                    // the screen only through the refresh that follows.
                    BookmarksHelper.getInstance(activity).removeBookmark(item);
                    adapter.doRefresh();
                    break;
                case R.id.rename_bookmark_menu_item:
                    // Dismissed first so the popup does not stay open over the rename dialog.
                    overflowMenu.dismiss();
                    renameBookmarkItem();
                    break;
                case R.id.share_experience_menu_item:
                    shareExperience();
                    break;
                default:
                   break;
            }
            // Once the anchor is shown, any click counts as handled, even one with an unknown id.
            return true;
        });

        //RW - voice command workaround for popup menu
        TGXUtils.workAroundForPopupMenuVoiceCommandOnRW(overflowMenu);
        activity.showPopupMenu(overflowMenu);
    }

    private void renameBookmarkItem() {
        // The negative button has no listener, so cancelling only closes the dialog; the dismiss
        // listener restores the activity's voice commands after either button.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_RenameBookmarkDialog)
                .setView(R.layout.bookmark_edit_dialog)
                .setTitle(TGXUtils.getString(activity, R.string.rename_bookmark))
                .setNegativeButton(TGXUtils.getString(activity, R.string.dialog_negative_button), null)
                .setOnDismissListener(activity::updateVoiceCommandsOnDialogDismiss)
                .create();

	    // On RealWear the keyboard starts hidden and is opened later from the show listener;
	    // elsewhere it is asked to be visible when the window opens.
	    int softInputAdjustment = TGXUtils.isOnRealWearDevice() ?
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN :
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

        // Set after create() and before show(), so the mode is in place before the window appears.
        dialog.getWindow().setSoftInputMode(softInputAdjustment);

	    // Captured once, so the comparison uses the title as it was when the dialog was built, not
	    // later changes to item.
	    String bookmarkNameBeforeChange = item.getTitle();
        // The field is looked up through the dialog when the button is pressed, because the layout
        // set with setView exists only once the dialog is shown.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, TGXUtils.getString(activity, R.string.dialog_positive_button), (dlg, button) -> {
            EditText editText = dialog.findViewById(R.id.bookmark_name);
	        String newName = editText.getText().toString();

	        // An empty name or an unchanged one saves nothing and skips the refresh, and the
	        // dialog still closes; for example, "Pump" retyped as "Pump" returns here, while
	        // "pump" is saved because equals is case-sensitive.
	        if(newName.isEmpty() || newName.equals(bookmarkNameBeforeChange)){
		        return;
	        }

            // The in-memory item is changed before the database write, so updateBookmarkTitle
            // receives the new title.
            item.setTitle(newName);
            BookmarksHelper.getInstance(activity).updateBookmarkTitle(item);
            // The list is reloaded: after a reload with unchanged rows this holder's item is no
            // longer the adapter's, so redrawing the row alone would show the old name.
            adapter.doRefresh();
        });

        dialog.setOnShowListener(dlg -> {
            // set current name as default value
            EditText editText = dialog.findViewById(R.id.bookmark_name);
            // Fills in the field each time the dialog is shown.
            editText.setText(bookmarkNameBeforeChange);
            activity.updateVoiceCommandsOnDialogShow(dialog);

            if(TGXUtils.isOnRealWearDevice()){
                // On RealWear, show the soft keyboard after a short delay
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        //This should not be a problem cause function will still be executed.
                        log.e("Thread interrupted before launching softkeyboard in case of rename bookmark");
                    }
                    // Posted back to the UI thread because the view and the input method manager
                    // are used there.
                    TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
                        // we check we're not destroyed in case the interruption has made this task
                        // be executed after destroying the MainActivity object
                        if (!activity.isDestroyed()) {
                            if (editText != null) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                }).start();
            }
        });

        dialog.show();
    }

    @Override
    protected void loadExperience() {
        // Added before the base call so the origin attribute is already set when loading starts.
        AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS, "/custom/navigateOrigin", "bookmark");
        super.loadExperience();
    }
}

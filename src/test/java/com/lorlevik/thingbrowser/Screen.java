package com.lorlevik.thingbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the screen under Robolectric, and waiting for the app to get there. */
public final class Screen {
    private static final long TIMEOUT_MS = 20_000;

    private Screen() {
    }

    /** Runs the main looper (and waits for background work) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of the popup menu shown last. */
    public static ListView shownPopupMenu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("No popup menu is shown");
        }
        return (ListView) popup.getContentView();
    }

    /** The titles of the visible items of the popup menu shown last. */
    public static String popupMenuTitles() {
        ListView list = shownPopupMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            titles.append(titles.length() > 0 ? ", " : "").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)");
        }
        return titles.toString();
    }

    /** Taps the item with this title in the popup menu shown last. */
    public static void tapPopupMenuItem(String title) {
        ListView list = shownPopupMenu();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(((MenuItem) adapter.getItem(i)).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + title + " in the popup menu: " + popupMenuTitles());
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("No dialog is shown");
        }
        return dialog;
    }

    /** The titles of the rows of an experiences list, in order, as its rows show them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> listedTitles(RecyclerView list) {
        idle();
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(com.lorlevik.vuforiaview.R.id.experience_title)).getText().toString());
        }
        return titles;
    }

    /** The row of an experiences list that shows this title, scrolled onto the screen. */
    public static View listedRow(RecyclerView list, String title) {
        int index = listedTitles(list).indexOf(title);
        if (index < 0) {
            throw new AssertionError("No row " + title + " in " + listedTitles(list));
        }
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The experiences list of the tab that is shown. */
    public static RecyclerView shownExperiencesList(android.app.Activity activity) {
        idle();
        List<View> found = new ArrayList<>();
        collectShown(activity.getWindow().getDecorView(), com.lorlevik.vuforiaview.R.id.experiences_recycler_view, found);
        if (found.size() != 1) {
            throw new AssertionError("Shown experiences lists: " + found.size());
        }
        return (RecyclerView) found.get(0);
    }

    private static void collectShown(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShown(group.getChildAt(i), id, found);
            }
        }
    }

    /** Taps a row of an experiences list where it opens the experience: the thumbnail in a grid, the title in a list. */
    public static void openListedRow(RecyclerView list, String title) {
        View row = listedRow(list, title);
        View thumbnail = row.findViewById(com.lorlevik.vuforiaview.R.id.experience_thumbnail);
        (thumbnail != null ? thumbnail : row.findViewById(com.lorlevik.vuforiaview.R.id.experience_title)).performClick();
        idle();
    }

    /** The next activity the app started with this action, passing over others (such as permission requests). */
    public static android.content.Intent nextStartedActivity(android.app.Activity activity, String action) {
        android.content.Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null && !action.equals(started.getAction())) {
            // not the one looked for
        }
        return started;
    }
}

/*
 * Gathers spoken commands from the on-screen views of the focused windows and carries out matching
 * voice commands and key presses on those views. getWindowDecorViews reads every top-level root
 * view through reflection, and sortDecorViews orders those roots and cuts them down to the focused
 * ones. visitView then walks each root depth first, calling a ViewVisitor's preVisit, visit,
 * preVisitChildren, postVisitChildren and postVisit hooks, and its TraversalStatus result decides
 * whether to descend, prune a branch or stop. The collectors, the voice dispatcher and the key
 * dispatcher are all such visitors, while menus get their own recursive walk over items and
 * submenus. The static visibleRect is scratch state that isViewOnScreen overwrites on every call,
 * so only one traversal may use it at a time.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ScrollingView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.MapUtils;
import com.lorlevik.vuforiaview.R;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import java9.util.function.Consumer;
import java9.util.function.Predicate;
import java9.util.function.UnaryOperator;

/**
 * Has only static methods; its state is held in static fields or in the visitor objects created
 * for each call.
 */
final class VoiceNavigationHelper {

    private static final TGXLogger log = new TGXLogger(VoiceNavigationHelper.class);

    // reused for view screen coordinates during traversals; also read afterwards to find the
    // center of the last visited view.
    private static final Rect visibleRect = new Rect();

    /**
     * Matches runs of whitespace, the ellipsis character and ASCII punctuation, with the
     * apostrophe removed from the class by the && intersection. For example "Don't... Save!"
     * becomes "Don't Save " after replaceAll, then "don't save" after trim and lower-casing.
     */
    private static final Pattern elidePattern = Pattern.compile("[\\s\u2026\\p{Punct}&&[^']]+");

    /**
     * The third constructor argument makes the map access-ordered, so each lookup moves an entry
     * to the young end and removeEldestEntry drops the least recently used command. This makes it
     * an LRU cache of canonical forms. It has no synchronization of its own.
     */
    private static final Map<String, String> canonicalizationCache = new LinkedHashMap<String, String>(16, 0.5f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Runs after each insertion: when the 129th entry is added, the eldest is evicted and
            // the size stays at 128.
            return size() > 128;
        }
    };

    /**
     * These stay null if the static block fails. getWindowDecorViews then throws a
     * NullPointerException inside its try and falls back to the activity's own decor view.
     */
    private static Field windowsManagerGlobalInstanceField;
    private static Field windowDecorViewsField;

    static {
        // Both fields are private members of a hidden platform class, so setAccessible is required
        // before reading them. A failure is only logged, and the class still loads.
        try {
            Class<?> cls = Class.forName("android.view.WindowManagerGlobal");
            windowsManagerGlobalInstanceField = cls.getDeclaredField("sDefaultWindowManager");
            windowsManagerGlobalInstanceField.setAccessible(true);
            windowDecorViewsField = cls.getDeclaredField("mViews");
            windowDecorViewsField.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException e) {
            log.e("Failed to acquire necessary window manager internals", e);
        }
    }

    /**
     * Delegates to MapUtils.computeIfAbsent, with the uncached canonicalization as the compute
     * function, against the shared LRU map.
     */
    static String canonicalizeVoiceCommand(String command) {
        return MapUtils.computeIfAbsent(canonicalizationCache, command, VoiceNavigationHelper::canonicalizeVoiceCommandNoCaching);
    }

    /**
     * Uses the default locale for lower-casing, so the same command can canonicalize differently
     * under locales with special case rules, such as Turkish dotted and dotless i.
     */
    static String canonicalizeVoiceCommandNoCaching(String command) {
        return elidePattern.matcher(command).replaceAll(" ").trim().toLowerCase(Locale.getDefault());
    }

    /**
     * Returns a fresh, mutable list of the root views that have "DecorView" in their class name.
     * If reflection fails, it returns an immutable single-element list holding the activity's
     * decor view. sortDecorViews only sorts or truncates lists with more than one element, so that
     * immutable list is never modified.
     */
    static List<View> getWindowDecorViews(Activity activity) {
        try {
            Object wmg = windowsManagerGlobalInstanceField.get(null);
            // The copy matters: the iterator removal below and the later in-place sort and
            // truncation would otherwise change the window manager's own list. The cast is
            // unchecked.
            List<View> decorViews = new ArrayList<>((List<View>) windowDecorViewsField.get(wmg));
            for (Iterator<View> iter = decorViews.iterator(); iter.hasNext(); ) {
                // keep only root views whose class name contains "DecorView"
                if (!iter.next().getClass().getName().contains("DecorView")) {
                    iter.remove();
                }
            }
            return decorViews;
        } catch (Exception e) {
            log.e("getWindowDecorViews: failed to get all top-level window decor views", e);
            // Any exception, including the NullPointerException from missing reflective fields,
            // falls back to the current activity's window only.
            return Collections.singletonList(activity.getWindow().getDecorView());
        }
    }

    /**
     * Steps: fetch the roots, hand every root to decorViewFunc, choose the help-collecting
     * collector when voiceCommandHelp is non-null (otherwise viewToSelectItemMap is unused),
     * traverse the focused roots, and return the set of canonical commands. scratch is an optional
     * out-parameter that receives how many select-item numbers were consumed.
     */
    static Collection<String> collectVoiceCommands(Activity activity,
                                                   UnaryOperator<String> canonicalizer,
                                                   Set<String> nonOverrideableCommands,
                                                   Consumer<View> decorViewFunc,
                                                   Set<String> voiceCommandHelp,
                                                   Map<View, Integer> viewToSelectItemMap,
                                                   int[] scratch) {
        List<View> decorViews = getWindowDecorViews(activity);
        // Runs before sortDecorViews, so decorViewFunc also sees roots that the focus truncation
        // later removes.
        visitDecorViews(decorViews, decorViewFunc);

        AbstractVoiceCommandCollector collector;
        if (voiceCommandHelp != null) {
            collector = new VoiceCommandHelpCollector(activity, canonicalizer, nonOverrideableCommands, voiceCommandHelp, viewToSelectItemMap);
        } else {
            collector = new VoiceCommandCollector(activity, canonicalizer, nonOverrideableCommands);
        }

        // sortDecorViews reorders and truncates decorViews in place, so this list is not the one
        // decorViewFunc saw.
        visitViews(collector, sortDecorViews(activity, decorViews, true));
        if (scratch != null && scratch.length > 0) {
            scratch[0] = collector.selectItemCount;
        }
        return collector.commands;
    }

    private static void visitDecorViews(List<View> decorViews, Consumer<View> decorViewFunc) {
        if (decorViewFunc != null) {
            for (View decorView : decorViews) {
                decorViewFunc.accept(decorView);
            }
        }
    }

    /**
     * As a side effect, fills visibleRect with the view's visible bounds in global (root)
     * coordinates. VoiceEventUiViewDispatcher later reads visibleRect for its synthetic tap, which
     * relies on visit having checked this same view just before.
     */
    private static boolean isViewOnScreen(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(visibleRect);
    }

    /**
     * Only Boolean.TRUE or the exact string "true" counts. Boolean.FALSE, "TRUE" or any other tag
     * value leaves the view eligible.
     */
    private static boolean ignoreViewForVoiceNavigation(View view) {
        Object ignoreViewForVoiceNavigation = view.getTag(R.id.ignore_view_for_voice_navigation);
        return ignoreViewForVoiceNavigation != null && (Objects.equals(ignoreViewForVoiceNavigation, Boolean.TRUE) || Objects.equals(ignoreViewForVoiceNavigation, "true"));
    }

    /**
     * Returns true only when the canonical form is non-empty. Callers use a false result to fall
     * back to the next label source. For example, a content description of "..." canonicalizes to
     * "", so the menu title or text view text is tried instead.
     */
    private static boolean addVoiceCommand(VoiceCommandVisitor commands, CharSequence commandRaw, UnaryOperator<String> canonicalizer, CommandSource source) {
        if (!isEmpty(commandRaw)) {
            String command = commandRaw.toString();
            String commandCanonical = canonicalizer.apply(command);
            if (!isEmpty(commandCanonical)) {
                commands.visit(source, command, commandCanonical);
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(CharSequence text) {
        return text == null || text.length() < 1;
    }

    /**
     * A missing tag yields null; any other tag object is turned into a label through its toString.
     */
    private static String getVoiceNavigationSynonym(View view) {
        return Objects.toString(view.getTag(R.id.voice_navigation_synonym), null);
    }

    /**
     * Roots are visited in the given order, and the loop stops at the first one whose traversal
     * reports DONE. That case returns true.
     */
    private static boolean visitViews(ViewVisitor viewFunc, Collection<View> views) {
        for (View view : views) {
            if (visitView(viewFunc, view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook order: preVisit, visit, then for a CONTINUE on a non-empty group: preVisitChildren, the
     * children in index order, postVisitChildren. postVisit runs last. The finally blocks keep
     * each visitor's stacks and depth counter balanced even when a DONE unwinds early or an
     * exception escapes. Returns true only when DONE was reported somewhere in this subtree.
     */
    private static boolean visitView(ViewVisitor viewFunc, View view) {
        viewFunc.preVisit(view);
        try {
            ViewVisitor.TraversalStatus status = viewFunc.visit(view);
            if (status == ViewVisitor.TraversalStatus.CONTINUE) {
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    int childCount = viewGroup.getChildCount();
                    if (childCount > 0) {
                        viewFunc.preVisitChildren(viewGroup);
                        try {
                            for (int i = 0; i < childCount; ++i) {
                                if (visitView(viewFunc, viewGroup.getChildAt(i))) {
                                    return true;
                                }
                            }
                        } finally {
                            viewFunc.postVisitChildren();
                        }
                    }
                }
                return false;
            }
            // Here the status is SKIP_BRANCH or DONE: SKIP_BRANCH prunes the children but lets
            // siblings continue, and DONE stops the whole walk.
            return status == ViewVisitor.TraversalStatus.DONE;
        } finally {
            viewFunc.postVisit(view);
        }
    }

    /**
     * Example: platform order [activity (unfocused), dialog (focused), toast (unfocused)] sorts to
     * [dialog, toast, activity], because focus wins first and the activity's own root goes after
     * other unfocused roots. The truncation then keeps only [dialog]. With no focused root, or
     * with every root focused, nothing is removed.
     */
    private static List<View> sortDecorViews(Activity activity, List<View> decorViews, boolean stopAtFocusBoundary) {
        if (decorViews.size() > 1) {
            View actualDecorView = activity.getWindow().getDecorView();
            // Collections.sort is stable, so roots that tie on both keys keep the window manager's
            // order.
            Collections.sort(decorViews, (a, b) -> {
                if (a == b) {
                    return 0;
                }
                // windows with focus sorted first
                int ret = -Boolean.compare(a.hasWindowFocus(), b.hasWindowFocus());
                if (ret == 0) {
                    // the activity's own decor view sorted after any other ones
                    ret = Boolean.compare(a == actualDecorView, b == actualDecorView);
                }
                return ret;
            });

            if (stopAtFocusBoundary) {
                // truncate off any root decor views after the last window decor view which has
                // the focus.
                int size = decorViews.size();
                int i = 0;
                while (i < size && decorViews.get(i).hasWindowFocus()) {
                    ++i;
                }
                // i > 0 keeps every root when none has focus, so unfocused windows are still
                // searched rather than returning nothing.
                if (i > 0 && i < size) {
                    decorViews.subList(i, size).clear();
                }
            }
        }
        return decorViews;
    }

    /**
     * Menus are walked item by item with no on-screen checks and no tree traversal. A null menu
     * yields an empty set, and a null canonicalizer becomes the identity function through Options.
     */
    static Collection<String> collectVoiceCommands(Menu menu, UnaryOperator<String> canonicalizer) {
        Options options = new Options(canonicalizer);
        if (options.debug) {
            log.log(Log.DEBUG, "collectVoiceCommands(%s,%s)", menu, canonicalizer);
        }
        Set<String> commands = new HashSet<>(16, 0.5f);
        if (menu != null) {
            addVoiceCommands(commands, menu, options);
        }
        return commands;
    }

    private static void addVoiceCommands(Collection<String> commands, Menu menu, Options options) {
        addVoiceCommands(commands, menu, options, "  ");
    }

    /**
     * Hidden or disabled items are skipped together with their submenus. Items with duplicate
     * labels simply collapse in the set, and menus never get select-item numbering.
     */
    private static void addVoiceCommands(Collection<String> commands, Menu menu, Options options, String loggingPrefix) {
        int size = menu.size();
        for (int i = 0; i < size; ++i) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled()) {
                if (options.debug) {
                    log.log(Log.DEBUG, "%sMenuItem: %s", loggingPrefix, item);
                }
                CharSequence commandRaw = null;
                // MenuItem.getContentDescription only exists from API 26, so older platforms
                // always use the title.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    commandRaw = item.getContentDescription();
                }
                // Only the canonical form is stored. commands.add returning false for a duplicate
                // just suppresses the debug log line.
                VoiceCommandVisitor itemCommands = (source, command, commandCanonical) -> {
                    if (commands.add(commandCanonical) && options.debug) {
                        log.log(Log.DEBUG, "%s  -> collected %s: %s", loggingPrefix, source, command);
                    }
                };
                if (!addVoiceCommand(itemCommands, commandRaw, options.canonicalizer, CommandSource.ContentDescription)) {
                    addVoiceCommand(itemCommands, item.getTitle(), options.canonicalizer, CommandSource.Text);
                }
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    addVoiceCommands(commands, subMenu, options, options.getNextLoggingPrefix(loggingPrefix));
                }
            }
        }
    }

    /**
     * Returns the original, non-canonical label of the first view that accepted a click, tap or
     * item click, or null if none did. The dispatcher runs the same traversal and select-item
     * numbering as collectVoiceCommands, so a generated select-item label matches the one reported
     * earlier only if the windows have not changed since then.
     */
    static String dispatchVoiceEventToUiViews(Activity activity, UnaryOperator<String> canonicalizer, Set<String> nonOverrideableCommands, Collection<String> voiceGuesses) {
        VoiceEventUiViewDispatcher dispatcher = new VoiceEventUiViewDispatcher(activity, canonicalizer, nonOverrideableCommands, voiceGuesses);
        visitViews(dispatcher, sortDecorViews(activity, getWindowDecorViews(activity), true));
        return dispatcher.consumedCommand;
    }

    private static View getParentView(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /**
     * An unmodified Home key starts the launcher intent instead of going to views. Any other key
     * is offered to the focused roots until one of them consumes it.
     */
    static boolean dispatchKeyPress(Activity activity, int keyCode, int metaState) {
        if (keyCode == KeyEvent.KEYCODE_HOME && metaState == 0) {
            log.d(" -> dispatching home key");
            activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            return true;
        } else {
            return visitViews(new KeyPressUiViewDispatcher(keyCode, metaState), sortDecorViews(activity, getWindowDecorViews(activity), true));
        }
    }

    /**
     * visit never returns CONTINUE, so only the root views themselves are visited. Each root
     * handles the key for its whole window through its focused view.
     */
    private static final class KeyPressUiViewDispatcher extends ViewVisitor {

        private final int keyCode;
        private final int metaState;

        KeyPressUiViewDispatcher(int keyCode, int metaState) {
            log.log(Log.DEBUG, "KeyPressUiViewDispatcher(%s,%s)", keyCode, metaState);
            this.keyCode = keyCode;
            this.metaState = metaState;
        }

        @Override
        TraversalStatus visit(View view) {
            if (!isViewOnScreen(view)) {
                return TraversalStatus.SKIP_BRANCH;
            }
            logVisitation(view);

            // Runs before any dispatch, so scrolling keys reach a view that can actually scroll.
            adjustFocusForKeyEvent(keyCode, view);

            boolean inTouchMode = view.isInTouchMode();
            // in touch mode, scroll keys for a focused ListView are handled specially
            if (inTouchMode && speciallyHandleKeyPressInTouchMode(view)) {
                log.log(Log.DEBUG," -> specially dispatched key press in touch mode: %s (metaState=%s)", keyCode, metaState);
                return TraversalStatus.DONE;
            }

            // Order: touch-mode ListView handling first, then normal key dispatch through the
            // root, then direct RecyclerView scrolling as the last resort.
            if (TGXUtils.dispatchKeyPress(view, keyCode, metaState)) {
                log.log(Log.DEBUG," -> dispatched key press: %s (metaState=%s)", keyCode, metaState);
                return TraversalStatus.DONE;
            }

            // fall back to scrolling a focused RecyclerView directly
            if (specialRecyclerViewDispatch(view)) {
                // Only reached when the root did not consume the key, so a RecyclerView's own key
                // handling keeps priority.
                log.log(Log.DEBUG," -> specially dispatched key press to recycler view: %s (metaState=%s)", keyCode, metaState);
                return TraversalStatus.DONE;
            }

            return TraversalStatus.SKIP_BRANCH;
        }

        /**
         * Only the four paging and jump keys move focus; arrow keys and others leave it alone.
         */
        private static void adjustFocusForKeyEvent(int keyCode, View rootView) {
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                    || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    || keyCode == KeyEvent.KEYCODE_MOVE_HOME
                    || keyCode == KeyEvent.KEYCODE_MOVE_END
            ) {
                adjustFocusForScrollingKeyPress(rootView.getRootView());
            }
        }

        /**
         * When nothing is focused, findFocus returns null, no ancestor matches, and FocusResetter
         * searches the whole window for the first on-screen scrollable view that accepts focus.
         */
        private static void adjustFocusForScrollingKeyPress(View decorView) {
            View focusedView = decorView.findFocus();
            View isActuallyScrollableView = getMatchingSelfOrAncestor(focusedView, KeyPressUiViewDispatcher::isScrollableView);
            boolean alreadyGood = isActuallyScrollableView != null;
            if (alreadyGood) {
                log.log(Log.DEBUG, " -> appropriate view for scrolling (%s) appears to already contain focused view (%s)", isActuallyScrollableView, focusedView);
            } else if (!visitView(new FocusResetter(KeyPressUiViewDispatcher::isScrollableView, focusedView), decorView)) {
                log.d(" -> failed to find appropriate focus target for scrolling");
            }
        }

        /**
         * Checks the view itself and then each View parent, stopping at a non-View parent such as
         * the window's root. A null start yields null.
         */
        private static View getMatchingSelfOrAncestor(View view, Predicate<View> viewFilter) {
            for (View test = view; test != null; test = getParentView(test)) {
                if (viewFilter.test(test)) {
                    return test;
                }
            }
            return null;
        }

        /**
         * ScrollingView is an androidx interface implemented by scrolling containers such as
         * RecyclerView and NestedScrollView, and AdapterView covers ListView and GridView.
         */
        private static boolean isScrollableView(View test) {
            return test instanceof AdapterView
                    || test instanceof ScrollingView
                    || test instanceof ScrollView
                    || test instanceof HorizontalScrollView
                    || test instanceof WebView
            ;
        }

        /**
         * Only ListView containers are handled here; any other scroll container falls through to
         * normal key dispatch.
         */
        private boolean speciallyHandleKeyPressInTouchMode(View rootView) {
            View scrollContainer = getMatchingSelfOrAncestor(rootView.findFocus(), KeyPressUiViewDispatcher::isScrollableView);
            return scrollContainer instanceof ListView && touchModeDispatchTo((ListView) scrollContainer);
        }

        private boolean touchModeDispatchTo(ListView scrollContainer) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                    return pageScroll(scrollContainer, false);
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return pageScroll(scrollContainer, true);
                case KeyEvent.KEYCODE_MOVE_HOME:
                    return fullScroll(scrollContainer, false);
                case KeyEvent.KEYCODE_MOVE_END:
                    return fullScroll(scrollContainer, true);
                default:
                    return false;
            }
        }

        /**
         * Page down with several rows puts the last, possibly partial, row at the top. Page up
         * shifts the first visible row down by one page height. Example: height 1000, no padding,
         * page 800, first row top at -100; page up calls setSelectionFromTop(first, 700),
         * revealing 800px of earlier content. A single-row page down moves that row up by a page
         * instead.
         */
        private static boolean pageScroll(ListView listView, boolean down) {
            if (listView.getCount() <= 0) {
                return false;
            }
            if (down) {
                if (listView.getChildCount() > 1) {
                    listView.setSelectionFromTop(listView.getLastVisiblePosition(), 0);
                } else {
                    listView.setSelectionFromTop(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop() - listView.getPaddingTop() - getVerticalScrollPageHeight(listView));
                }
            } else {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop() - listView.getPaddingTop() + getVerticalScrollPageHeight(listView));
            }
            return true;
        }

        /**
         * Four fifths of the padded-in height, using integer arithmetic. Example: height 1000 with
         * 50px top and bottom padding gives 4*900/5 = 720. The minimum of 1 guarantees movement on
         * a collapsed view.
         */
        private static int getVerticalScrollPageHeight(View view) {
            return Math.max(1, 4 * (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 5);
        }

        /**
         * Jumps straight to the first or last adapter position. Returns false for an empty list so
         * the traversal can try other handling.
         */
        private static boolean fullScroll(ListView listView, boolean down) {
            int count = listView.getCount();
            if (count <= 0) {
                return false;
            }
            listView.setSelection(down ? count - 1 : 0);
            return true;
        }

        private boolean specialRecyclerViewDispatch(View rootView) {
            View scrollContainer = getMatchingSelfOrAncestor(rootView.findFocus(), KeyPressUiViewDispatcher::isScrollableView);
            return scrollContainer instanceof RecyclerView && dispatchTo((RecyclerView) scrollContainer);
        }

        private boolean dispatchTo(RecyclerView scrollContainer) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                    return pageScroll(scrollContainer, false);
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return pageScroll(scrollContainer, true);
                case KeyEvent.KEYCODE_MOVE_HOME:
                    return fullScroll(scrollContainer, false);
                case KeyEvent.KEYCODE_MOVE_END:
                    return fullScroll(scrollContainer, true);
                default:
                    return false;
            }
        }

        /**
         * Page down first tries to bring the last visible child's adapter position to the top. If
         * there is only one child, or the layout manager lacks scrollToPositionWithOffset, it
         * scrolls by a page height instead. Page up always scrolls by a negative page height.
         */
        private static boolean pageScroll(RecyclerView recyclerView, boolean down) {
            if (recyclerView.getAdapter().getItemCount() <= 0) {
                return false;
            }
            if (down) {
                int childCount = recyclerView.getChildCount();
                // bring the last visible child to the top, or else scroll down by a page
                if (childCount <= 1 || !scrollToTopOfView(recyclerView, recyclerView.getChildAdapterPosition(recyclerView.getChildAt(childCount - 1)))) {
                    recyclerView.scrollBy(0, getVerticalScrollPageHeight(recyclerView));
                }
            } else {
                recyclerView.scrollBy(0, -getVerticalScrollPageHeight(recyclerView));
            }
            return true;
        }

        /**
         * scrollToPositionWithOffset is not declared on the base LayoutManager, so it is looked up
         * by name with two int parameters. Any failure, including a missing method, is logged and
         * reported as false.
         */
        private static boolean scrollToTopOfView(RecyclerView recyclerView, int pos) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            try {
                layoutManager.getClass().getMethod("scrollToPositionWithOffset", Integer.TYPE, Integer.TYPE).invoke(layoutManager, pos, 0);
                return true;
            } catch (Exception e) {
                log.log(Log.DEBUG, e, "Failed to invoke scrollToPositionWithOffset on %s", layoutManager);
                return false;
            }
        }

        /**
         * Jumps to the first or last adapter position. Returns false for an empty adapter so other
         * handling can be tried.
         */
        private static boolean fullScroll(RecyclerView recyclerView, boolean down) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            if (itemCount <= 0) {
                return false;
            }
            recyclerView.scrollToPosition(down ? itemCount - 1 : 0);
            return true;
        }

    }

    /**
     * Reuses the collector's bookkeeping so each view's labels, including generated select-item
     * labels, are built exactly as during collection. When a label matches a spoken guess, it
     * tries a click, then an item click, then a synthetic tap.
     */
    private static final class VoiceEventUiViewDispatcher extends AbstractVoiceCommandCollector {

        String consumedCommand;
        private final Set<String> voiceGuesses;

        VoiceEventUiViewDispatcher(Activity activity, UnaryOperator<String> canonicalizer, Set<String> nonOverrideableCommands, Collection<String> voiceGuesses) {
            super(activity, canonicalizer, nonOverrideableCommands);
            if (debug) {
                log.log(Log.DEBUG, "VoiceEventUiViewDispatcher(%s,%s,%s,%s)", activity, canonicalizer, nonOverrideableCommands, voiceGuesses);
            }
            this.voiceGuesses = toCanonicalizedSet(voiceGuesses);
        }

        /**
         * The guesses go through the same canonicalizer as the view labels, so the comparison is
         * canonical against canonical. Duplicate guesses collapse.
         */
        private Set<String> toCanonicalizedSet(Collection<String> voiceGuesses) {
            Set<String> canonicalizedVoiceGuesses = new HashSet<>(voiceGuesses.size() * 2, 0.5f);
            for (String voiceGuess : voiceGuesses) {
                canonicalizedVoiceGuesses.add(canonicalize(voiceGuess));
            }
            return canonicalizedVoiceGuesses;
        }

        /**
         * super.operateUponView refills the per-view label maps for this view; that includes
         * claiming a select-item number when its labels conflict.
         */
        @Override
        protected TraversalStatus operateUponView(View view) {
            super.operateUponView(view);
            String matchingView = getMatchingViewString(voiceGuesses);
            if (matchingView != null) {
                // shouldOperateUponView only lets through views with a clickable self or ancestor,
                // so this is never null here.
                View clickableAncestor = getClickableSelfOrAncestor();
                // A CompoundButton counts as handled even when performClick returns false, because
                // performClick toggles its checked state either way.
                if (clickableAncestor.performClick() || clickableAncestor instanceof CompoundButton) {
                    if (debug) {
                        log.log(Log.DEBUG, "%s    -> performed click", getDebugLoggingPrefix());
                    }
                    consumedCommand = matchingView;
                    return TraversalStatus.DONE;
                } else if (clickableAncestor != view && clickableAncestor instanceof AdapterView) {
                    // The match is inside a list row, so the row's position is selected and an
                    // item click is performed. A negative position means the view is not part of
                    // any row, and nothing happens.
                    AdapterView<ListAdapter> listView = (AdapterView<ListAdapter>) clickableAncestor;
                    int position = listView.getPositionForView(view);
                    if (position >= 0) {
                        listView.setSelection(position);
                        if (listView.performItemClick(view, position, listView.getItemIdAtPosition(position))) {
                            if (debug) {
                                log.log(Log.DEBUG, "%s    -> performed item click", getDebugLoggingPrefix());
                            }
                            consumedCommand = matchingView;
                            return TraversalStatus.DONE;
                        }
                    }
                } else {
                    // visibleRect still holds this view's bounds from the isViewOnScreen call in
                    // visit. Those coordinates are relative to the root, which is why the events
                    // are dispatched to the root view.
                    float x = visibleRect.exactCenterX();
                    float y = visibleRect.exactCenterY();
                    View rootView = view.getRootView();
                    long now = SystemClock.uptimeMillis();
                    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                    MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
                    try {
                        // simulate a tap at the center of the view's visible area
                        rootView.dispatchTouchEvent(down);
                        // Only the up event's result decides success; the down event starts the
                        // gesture.
                        if (rootView.dispatchTouchEvent(up)) {
                            if (debug) {
                                log.log(Log.DEBUG, "%s    -> dispatched touch event", getDebugLoggingPrefix());
                            }
                            consumedCommand = matchingView;
                            return TraversalStatus.DONE;
                        }
                    } finally {
                        // Recycling in finally returns both events to the pool even if dispatch
                        // throws.
                        down.recycle();
                        up.recycle();
                    }
                }
            }

            // Descendants remain candidates, so a matched container whose click failed can still
            // be resolved through a child.
            return TraversalStatus.CONTINUE;
        }

        /**
         * EnumMap iterates in CommandSource order, so a content description match wins over text,
         * hint, synonym and select item. The result is the original label, not its canonical form.
         */
        private String getMatchingViewString(Set<String> voiceGuesses) {
            for (Map.Entry<CommandSource, String> entry : canonicalizedCommandsForView.entrySet()) {
                if (voiceGuesses.contains(entry.getValue())) {
                    CommandSource source = entry.getKey();
                    String command = originalCommandsForView.get(source);
                    if (debug) {
                        log.log(Log.DEBUG, "%s  -> matched view %s: %s", getDebugLoggingPrefix(), source, command);
                    }
                    return command;
                }
            }
            return null;
        }
    }

    /**
     * The debug flag is sampled once per menu walk, and a null canonicalizer becomes the identity
     * function.
     */
    private static final class Options {
        final boolean debug;
        final UnaryOperator<String> canonicalizer;

        Options(UnaryOperator<String> canonicalizer) {
            this.debug = log.isLoggable(Log.DEBUG);
            this.canonicalizer = canonicalizer != null ? canonicalizer : (string -> string);
        }

        /**
         * With debug off, every nested prefix collapses to "" so no indentation strings are built.
         */
        String getNextLoggingPrefix(String loggingPrefix) {
            return debug ? (loggingPrefix + "  ") : "";
        }
    }

    /**
     * Keeps stacks that follow the current traversal path. clickableViews has the nearest
     * clickable view on top. listAdapterViews and listAdapters gain one entry per clickable view.
     * listAdapterPositions holds the row position of each non-clickable direct child of the top
     * ListAdapter view. preVisit pushes and postVisit pops under the same tests, so the stacks
     * stay balanced.
     */
    private static abstract class AbstractVoiceCommandCollector extends CanonicalizingViewVisitor {

        /**
         * Per-view scratch maps with at most one label per source. addVoiceCommands clears them
         * before each view, so they describe only the view being operated on.
         */
        protected final EnumMap<CommandSource, String> originalCommandsForView = new EnumMap<>(CommandSource.class);
        protected final EnumMap<CommandSource, String> canonicalizedCommandsForView = new EnumMap<>(CommandSource.class);

        private final Deque<View> clickableViews = new ArrayDeque<>();
        // AdapterViews which don't back a ListAdapter are tracked as null entries
        private final List<AdapterView<? extends Adapter>> listAdapterViews = new ArrayList<>();
        private final List<ListAdapter> listAdapters = new ArrayList<>();
        private final Deque<Integer> listAdapterPositions = new ArrayDeque<>();

        /**
         * Canonical commands across the whole traversal. The first view to claim a label keeps it,
         * and later claimants are flagged as conflicts.
         */
        final Set<String> commands = new HashSet<>(64, 0.5f);
        protected final Context context;
        protected final Set<String> nonOverrideableCommands;
        /**
         * Starts at 0 and only grows during one traversal, so the first generated select-item
         * label uses 1. Numbers skipped because their label was taken are still consumed.
         */
        int selectItemCount;

        AbstractVoiceCommandCollector(Context context, UnaryOperator<String> canonicalizer, Set<String> nonOverrideableCommands) {
            super(canonicalizer);
            this.context = context;
            this.nonOverrideableCommands = nonOverrideableCommands;
        }

        protected View getClickableSelfOrAncestor() {
            return clickableViews.peek();
        }

        @Override
        TraversalStatus visit(View view) {
            if (!isViewOnScreen(view)) {
                return TraversalStatus.SKIP_BRANCH;
            }
            logVisitation(view);

            // Only applies to roots at depth 0, and TransitionManager.endTransitions exists only
            // from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTraversalDepth() == 0 && view instanceof ViewGroup) {
                // end any running transitions in the hierarchy so the final view state is visited
                TransitionManager.endTransitions((ViewGroup) view);
            }

            if (shouldOperateUponView(view)) {
                return operateUponView(view);
            } else {
                return TraversalStatus.CONTINUE;
            }
        }

        /**
         * Returning false does not prune: visit still returns CONTINUE, so the children of a
         * disabled or ignored view are examined and judged on their own.
         */
        protected boolean shouldOperateUponView(View view) {
            if (!view.isEnabled()) {
                if (debug) {
                    log.log(Log.DEBUG, "%s  -> skipping disabled view", getDebugLoggingPrefix());
                }
                return false;
            }

            // Any view inside a clickable ancestor qualifies, so a label on a child text view
            // becomes a command that clicks the ancestor.
            View clickableAncestor = getClickableSelfOrAncestor();
            if (clickableAncestor == null) {
                // not a clickable view, and not in a subtree contained within a clickable view
                if (debug) {
                    log.log(Log.DEBUG, "%s  -> skipping non-clickable view", getDebugLoggingPrefix());
                }
                return false;
            }

            if (ignoreViewForVoiceNavigation(view)) {
                if (debug) {
                    log.log(Log.DEBUG, "%s  -> skipping view marked as ignored for voice navigation", getDebugLoggingPrefix());
                }
                return false;
            }

            // Only applies to descendants; the clickable view itself is never rejected for its
            // row.
            if (clickableAncestor != view) {
                // skip views inside a disabled ListAdapter entry
                ListAdapter listAdapter = peek(listAdapters);
                if (listAdapter != null) {
                    int listAdapterPos = listAdapterPositions.peek();
                    // A negative position (no matching row) does not cause a skip. Otherwise the
                    // row is skipped when the adapter reports it disabled.
                    if (listAdapterPos >= 0 && !listAdapter.isEnabled(listAdapterPos)) {
                        if (debug) {
                            log.log(Log.DEBUG, "%s  -> skipping disabled ListAdapter entry", getDebugLoggingPrefix());
                        }
                        return false;
                    }
                }
            }

            return true;
        }

        private static <T> T peek(List<T> list) {
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }

        /**
         * The list entries are added even when the adapter is null, so listAdapterViews and
         * listAdapters stay index-aligned with clickableViews.
         */
        @Override
        void preVisit(View view) {
            // track clickable ancestors, their list adapters and the adapter positions of their
            // direct children along the current traversal path
            if (isClickable(view)) {
                clickableViews.push(view);
                ListAdapter listAdapter = getListAdapter(view);
                listAdapterViews.add(listAdapter != null ? (AdapterView) view : null);
                listAdapters.add(listAdapter);
            } else {
                // Only non-clickable direct children of the innermost clickable ListAdapter view
                // get a position; deeper views reuse their row's entry.
                AdapterView<? extends Adapter> listAdapterView = getParentListAdapterView(view);
                if (listAdapterView != null) {
                    listAdapterPositions.push(listAdapterView.getPositionForView(view));
                }
            }
        }

        /**
         * Uses the same isClickable and parent tests as preVisit, so the right stacks are popped
         * as long as clickability and parent do not change during the visit.
         */
        @Override
        void postVisit(View view) {
            if (isClickable(view)) {
                clickableViews.pop();
                pop(listAdapterViews);
                pop(listAdapters);
            } else if (getParentListAdapterView(view) != null) {
                listAdapterPositions.pop();
            }
        }

        /**
         * Throws on an empty list, which the balanced preVisit and postVisit calls rule out.
         */
        private static <T> T pop(List<T> list) {
            return list.remove(list.size() - 1);
        }

        private static boolean isClickable(View view) {
            return view.isClickable() || view instanceof CompoundButton;
        }

        /**
         * Returns null for non-AdapterViews and for AdapterViews whose adapter is missing or not a
         * ListAdapter.
         */
        private static ListAdapter getListAdapter(View view) {
            return !(view instanceof AdapterView) ? null : (((AdapterView) view).getAdapter() instanceof ListAdapter) ? (ListAdapter) ((AdapterView) view).getAdapter() : null;
        }

        /**
         * Compares identity with the direct parent. An empty stack or a null top never matches,
         * because a visited view's parent is never null.
         */
        private AdapterView<? extends Adapter> getParentListAdapterView(View view) {
            AdapterView parent = peek(listAdapterViews);
            return parent == view.getParent() ? parent : null;
        }

        protected TraversalStatus operateUponView(View view) {
            addVoiceCommands(view);
            return TraversalStatus.CONTINUE;
        }

        /**
         * Label priority: the content description alone; otherwise, for a TextView, both its text
         * and its hint; and the synonym tag always. Example: the first "OK" button adds "ok". A
         * second "OK" button finds "ok" already taken and receives the next select-item label
         * instead.
         */
        protected void addVoiceCommands(View view) {
            if (!originalCommandsForView.isEmpty()) {
                originalCommandsForView.clear();
            }
            if (!canonicalizedCommandsForView.isEmpty()) {
                canonicalizedCommandsForView.clear();
            }
            // The && short-circuits, so a TextView with a usable content description contributes
            // neither its text nor its hint.
            if (!addVoiceCommand((source, command, commandCanonical) -> addCommand(source, command, commandCanonical), view.getContentDescription(), canonicalizer, CommandSource.ContentDescription) && view instanceof TextView) {
                TextView textView = (TextView) view;
                addVoiceCommand((source, command, commandCanonical) -> addCommand(source, command, commandCanonical), textView.getText(), canonicalizer, CommandSource.Text);
                addVoiceCommand((source, command, commandCanonical) -> addCommand(source, command, commandCanonical), textView.getHint(), canonicalizer, CommandSource.Hint);
            }
            addVoiceCommand((source, command, commandCanonical) -> addCommand(source, command, commandCanonical), getVoiceNavigationSynonym(view), canonicalizer, CommandSource.Synonym);

            // Returning here means a label-less view consumes no select-item number.
            if (canonicalizedCommandsForView.isEmpty()) {
                // no human-readable labels for this view, so nothing to do
                return;
            }

            boolean needSelectItem = false;
            int startSize = this.commands.size();
            for (Map.Entry<CommandSource, String> entry: canonicalizedCommandsForView.entrySet()) {
                String commandCanonical = entry.getValue();
                // A label reserved in nonOverrideableCommands, or already claimed by an earlier
                // view, marks this view as needing a select-item label.
                if (nonOverrideableCommands.contains(commandCanonical) || !this.commands.add(commandCanonical)) {
                    needSelectItem = true;
                } else if (debug) {
                    CommandSource source = entry.getKey();
                    log.log(Log.DEBUG, "%s  -> collected %s: %s", getDebugLoggingPrefix(), source, originalCommandsForView.get(source));
                }
            }

            if (!needSelectItem) {
                // no label conflicts
                return;
            }

            // a label that conflicts with another command would be ambiguous, so a unique
            // "select item" command is added for the view instead.  labels of this view which
            // only repeat each other are not conflicts.
            if (canonicalizedCommandsForView.size() > 1) {
                // Example: text "Save" and synonym "save" both canonicalize to "save". The first
                // add succeeds, and the second is only a self-duplicate. uniqueValueCount is 1 and
                // the set grew by 1, so no select-item label is generated.
                int uniqueValueCount = new HashSet<>(canonicalizedCommandsForView.values()).size();
                if (this.commands.size() == startSize + uniqueValueCount) {
                    // all distinct labels were added, so we don't need a select item command
                    return;
                }
            }

            // find the next select item command which is not yet taken
            String canonicalizedLabel;
            // The label text comes from the R.string.select_item_msg resource formatted with the
            // counter, and it is canonicalized with the collector's canonicalizer.
            String label;
            // Each attempt increments the counter, so a number whose label is reserved or already
            // claimed is skipped for good and the next number is tried.
            do {
                label = TGXUtils.getString(context, R.string.select_item_msg, ++selectItemCount);
                canonicalizedLabel = canonicalize(label);
            } while (nonOverrideableCommands.contains(canonicalizedLabel) || !this.commands.add(canonicalizedLabel));

            // Storing the generated label with this view's labels lets the dispatcher match it
            // later, and the help collector detect it through the counter change.
            addCommand(CommandSource.SelectItem, label, canonicalizedLabel);
            if (debug) {
                log.log(Log.DEBUG, "%s  -> added: %s", getDebugLoggingPrefix(), label);
            }
        }

        private void addCommand(CommandSource label, String command, String commandCanonical) {
            originalCommandsForView.put(label, command);
            canonicalizedCommandsForView.put(label, commandCanonical);
        }

    }

    /**
     * Adds only constructor logging; command gathering is entirely the base class's.
     */
    private final static class VoiceCommandCollector extends AbstractVoiceCommandCollector {

        VoiceCommandCollector(Context context, UnaryOperator<String> canonicalizer, Set<String> nonOverrideableCommands) {
            super(context, canonicalizer, nonOverrideableCommands);
            if (debug) {
                log.log(Log.DEBUG, "VoiceCommandCollector(%s,%s,%s)", context, canonicalizer, nonOverrideableCommands);
            }
        }

    }

    /**
     * Besides the commands, gathers readable help strings into the caller's set and records which
     * select-item number each conflicting view received.
     */
    private final static class VoiceCommandHelpCollector extends AbstractVoiceCommandCollector {

        private final Set<String> voiceCommandHelp;
        private final Map<View, Integer> viewToSelectItemMap;

        VoiceCommandHelpCollector(Context context, UnaryOperator<String> canonicalizer, Set<String> nonOverrideableCommands, Set<String> voiceCommandHelp, Map<View, Integer> viewToSelectItemMap) {
            super(context, canonicalizer, nonOverrideableCommands);
            this.voiceCommandHelp = voiceCommandHelp;
            this.viewToSelectItemMap = viewToSelectItemMap;
            if (debug) {
                log.log(Log.DEBUG, "VoiceCommandHelpCollector(%s,%s,%s,%s,%s)", context, canonicalizer, nonOverrideableCommands, voiceCommandHelp, viewToSelectItemMap);
            }
        }

        @Override
        protected void addVoiceCommands(View view) {
            int prevSelectItemCount = selectItemCount;
            super.addVoiceCommands(view);
            // The counter only grows when this view claimed a number, and its final value is the
            // number in this view's label, even if earlier attempts were skipped.
            if (selectItemCount > prevSelectItemCount && viewToSelectItemMap != null) {
                viewToSelectItemMap.put(view, selectItemCount);
            }

            // A help tag suppresses every other help source. Without one, the synonym is added and
            // the code continues, so a view can contribute both a synonym and a description or
            // hint.
            String voiceCommandHelp = getVoiceCommandHelp(view);
            if (addHelpCommand(voiceCommandHelp, CommandSource.Help)) {
                // help takes highest priority
                return;
            } else {
                // otherwise the synonym is added as help
                addHelpCommand(CommandSource.Synonym);
            }

            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                // A TextView with a description has no Text or Hint entries, since
                // addVoiceCommands skipped them. The description is compared in canonical form
                // against the canonicalized text.
                String contentDescription = canonicalizedCommandsForView.get(CommandSource.ContentDescription);
                if (contentDescription != null) {
                    // add the contentDescription as help unless it matches the text
                    if (!Objects.equals(getVoiceCommand(text), contentDescription)) {
                        // Example: text "OK" and description "Ok." both canonicalize to "ok", so
                        // the description is not repeated as help.
                        addHelpCommand(CommandSource.ContentDescription);
                    }
                } else if (!isEmpty(text)) {
                    // The text is already the spoken command, so the hint is offered as help. A
                    // missing hint makes this call do nothing.
                    addHelpCommand(CommandSource.Hint);
                }
            } else {
                // Non-TextViews only have a content description and a synonym; the synonym was
                // handled above.
                addHelpCommand(CommandSource.ContentDescription);
            }
        }

        private static String getVoiceCommandHelp(View view) {
            return Objects.toString(view.getTag(R.id.voice_navigation_help), null);
        }

        private boolean addHelpCommand(CommandSource source) {
            return addHelpCommand(originalCommandsForView.get(source), source);
        }

        private boolean addHelpCommand(String helpCommand, CommandSource source) {
            // Returns true for any non-empty string, even one already in the set, so a repeated
            // help tag still suppresses the fallbacks. The original, not the canonical, text is
            // stored.
            if (!isEmpty(helpCommand)) {
                // de-duplicate
                if (voiceCommandHelp.add(helpCommand) && debug) {
                    log.log(Log.DEBUG, "%s  -> collected help from %s: %s", getDebugLoggingPrefix(), source, helpCommand);
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Uses the same emptiness rules as addVoiceCommand and returns null when either the raw or
         * the canonical text is empty.
         */
        private String getVoiceCommand(CharSequence textRaw) {
            if (!isEmpty(textRaw)) {
                String command = textRaw.toString();
                String commandCanonical = canonicalize(command);
                if (!isEmpty(commandCanonical)) {
                    return commandCanonical;
                }
            }
            return null;
        }

    }

    /**
     * Receives the label source, the label as written and its canonical form.
     */
    @FunctionalInterface
    private interface VoiceCommandVisitor {
        void visit(CommandSource source, String command, String commandCanonical);
    }

    /**
     * A null canonicalizer becomes the identity function, so canonicalize never fails on a missing
     * canonicalizer.
     */
    private abstract static class CanonicalizingViewVisitor extends ViewVisitor {

        protected final UnaryOperator<String> canonicalizer;

        CanonicalizingViewVisitor(UnaryOperator<String> canonicalizer) {
            this.canonicalizer = canonicalizer != null ? canonicalizer : (string -> string);
        }

        final String canonicalize(String text) {
            return canonicalizer.apply(text);
        }

    }

    /**
     * Base for every traversal. traversalDepth is 0 at the roots and rises by one for each level
     * of children entered. Prefixes for debug indentation are cached per depth and only allocated
     * when debug logging is on.
     */
    private abstract static class ViewVisitor {

        protected final boolean debug;
        private final List<String> debugLoggingPrefixes;

        private String debugLoggingPrefix;
        private int traversalDepth;

        ViewVisitor() {
            this.debug = log.isLoggable(Log.DEBUG);
            this.debugLoggingPrefixes = debug ? new ArrayList<>() : null;
            if (debug) {
                debugLoggingPrefix = "";
                debugLoggingPrefixes.add("");
            }
        }

        abstract TraversalStatus visit(View view);

        void preVisit(View view) {
            // nop
        }

        void postVisit(View view) {
            // nop
        }

        void preVisitChildren(ViewGroup view) {
            ++traversalDepth;
            if (debug) {
                int size = debugLoggingPrefixes.size();
                // The list grows only when a new maximum depth is reached, so entry d holds 2*d
                // spaces and later visits to that depth reuse it.
                if (traversalDepth == size) {
                    debugLoggingPrefixes.add(debugLoggingPrefixes.get(size - 1) + "  ");
                }
                debugLoggingPrefix = debugLoggingPrefixes.get(traversalDepth);
            }
        }

        void postVisitChildren() {
            --traversalDepth;
            if (debug) {
                debugLoggingPrefix = debugLoggingPrefixes.get(traversalDepth);
            }
        }

        protected String getDebugLoggingPrefix() {
            return debugLoggingPrefix;
        }

        protected int getTraversalDepth() {
            return traversalDepth;
        }

        protected void logVisitation(View view) {
            if (debug) {
                log.log(Log.DEBUG, "%sView: %s", getDebugLoggingPrefix(), view);
            }
        }

        /**
         * CONTINUE descends into the children, SKIP_BRANCH skips them but continues with siblings,
         * and DONE ends the whole traversal.
         */
        enum TraversalStatus {
            CONTINUE, SKIP_BRANCH, DONE
        }

    }

    /**
     * Help only labels log lines and is never stored in the per-view label maps.
     */
    private enum CommandSource {
        // declaration order sets the order in which a view's labels are matched
        ContentDescription, Text, Hint, Synonym, SelectItem, Help
    }

    /**
     * Matches only views that pass the filter and also accept focus. A scrollable view that
     * refuses focus does not end the search, which continues into its children.
     */
    private final static class FocusResetter extends AbstractViewFinder {

        FocusResetter(Predicate<View> viewFilter, View origFocus) {
            super(viewFilter);
            if (debug) {
                log.log(Log.DEBUG, "FocusResetter(%s,%s)", viewFilter, origFocus);
            }
        }

        @Override
        protected boolean test(View view) {
            // The && short-circuits, so focus is only requested from views that already pass the
            // filter.
            return super.test(view) && requestFocus(view);
        }

        private boolean requestFocus(View toFocus) {
            boolean result = toFocus.requestFocus();
            if (debug) {
                log.log(Log.DEBUG, result ? "%s    -> focus reset to view" : "%s    -> attempt to reset focus to view failed", getDebugLoggingPrefix());
            }
            return result;
        }

    }

    /**
     * Depth-first search of on-screen views, with off-screen subtrees pruned. The first view
     * passing test is stored in resultView and ends the traversal with DONE.
     */
    private abstract static class AbstractViewFinder extends ViewVisitor {

        private final Predicate<View> viewFilter;

        View resultView;

        AbstractViewFinder(Predicate<View> viewFilter) {
            this.viewFilter = viewFilter;
        }

        @Override
        TraversalStatus visit(View view) {
            if (!isViewOnScreen(view)) {
                return TraversalStatus.SKIP_BRANCH;
            }
            logVisitation(view);
            // Subclasses can widen or narrow test, and a side effect in test runs before DONE is
            // reported.
            if (test(view)) {
                resultView = view;
                return TraversalStatus.DONE;
            } else {
                return TraversalStatus.CONTINUE;
            }
        }

        protected boolean test(View view) {
            return viewFilter.test(view);
        }

    }

}

/*
 * Static helpers shared by tabbed fragments: finding a fragment in a container, tinting tab
 * buttons by which fragment is current, swapping the visible fragment with a hide/show
 * transaction, turning button clicks into switches, and testing whether a fragment is visible up
 * its parent chain. showFragment and handleClick both do nothing when the target is already the
 * current fragment.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorlevik.thingbrowser.utils.MiscUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.Map;
import java.util.Set;

import java9.util.function.Consumer;

public class FragmentUtils {



    /**
     * Searches the parent's child manager first, then the manager that holds the parent. It
     * returns null when neither has a fragment in that container or when the parent has no
     * manager.
     */
    public static Fragment findChildFragmentById(Fragment parent, int containerId) {
        Fragment fragment = parent.getChildFragmentManager().findFragmentById(containerId);
        if (fragment != null) return fragment;

        FragmentManager fragmentManager = parent.getFragmentManager();
        return fragmentManager != null ? fragmentManager.findFragmentById(containerId) : null;
    }

    /**
     * Compares by identity, so only buttons mapped to currentFragment get the accent colour and
     * all others get the plain colour.
     */
    public static void updateButtonHighlighting(Context context, Map<View, ? extends Fragment> buttonToFragmentMap, Fragment currentFragment) {
        Set<? extends Map.Entry<View, ? extends Fragment>> entries = buttonToFragmentMap.entrySet();

        for (Map.Entry<View, ? extends Fragment> entry : entries) {
            boolean useAccent = (entry.getValue() == currentFragment);

            MiscUtils.setColorFilter(
                    entry.getKey(),
                    ContextCompat.getColor(context, MiscUtils.getAccentColor(useAccent))
            );
        }
    }

    public static void showFragment(FragmentManager fragmentManager, int fragmentContainerId,
                                     Fragment currentFragment, Fragment fragmentToShow,
                                     boolean addToBackStack) {
        if (currentFragment == fragmentToShow) {
            return;
        }

        // Runs earlier commits, such as the initial add, so isAdded below sees them. Without this,
        // a child committed but not yet executed would be added a second time.
        fragmentManager.executePendingTransactions();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        // Children are hidden rather than removed, so a child added once keeps its state and is
        // later only shown.
        if (fragmentToShow.isAdded()) {
            transaction.show(fragmentToShow);
        }
        else {
            transaction.add(fragmentContainerId, fragmentToShow);
        }

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /////////////////////////////////////////////////////////////////////////
    // Utility method for handling button clicks for the various fragments //
    /////////////////////////////////////////////////////////////////////////

    public static <T extends Fragment> boolean handleClick(Map<View, T> buttonToFragmentMap, View view, T currentFragment, Consumer<T> showFragment) {

        // Returns true only when a switch to a different fragment was requested.
        T fragmentToShow = buttonToFragmentMap.get(view);

        if (fragmentToShow != null) {
            // On these devices focus moves to the clicked button even when its tab is already
            // current.
            if (TGXUtils.isOnDalvefenDevice()) {
                view.requestFocus();
            }

            if (fragmentToShow != currentFragment) {
                showFragment.accept(fragmentToShow);
                return true;
            }
        }

        return false;
    }

    /**
     * Walks up through getParentFragment and returns false at the first fragment that is not
     * visible. For example, a visible child inside a hidden panel gives false, and a null argument
     * also gives false.
     */
    public static boolean isShown(Fragment fragment) {
        if (fragment == null) return false;

        do {
            if (!fragment.isVisible()) return false;
            fragment = fragment.getParentFragment();
        }
        while (fragment != null);

        return true;
    }

}

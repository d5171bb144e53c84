/*
 * Base for the tabbed experience fragments. It keeps the hosting MainActivity, and each time a
 * fragment is shown, on resume or when unhidden, it records the tab in the settings provider, sets
 * the action bar title, updates the view type switcher and hides the organization switcher.
 * Subclasses supply the tab, title, preference key, refresh logic and the suppliers of the menu
 * items the switchers change. It also offers a network-failure check and a modal organization
 * picker that reports the choice through a callback.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.fragments.experience.Organization;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.io.IOException;
import java.util.List;

import java9.util.function.Supplier;

public abstract class ExperiencesBaseFragment extends Fragment {
	
	protected static final TGXLogger log = new TGXLogger(ExperiencesBaseFragment.class);
	
	protected MainActivity activity;
	
	/**
	 * Supplies the organization menu item on demand. It is null until setViewOrgSwitchOwner is
	 * called, and the item it returns may itself be null, so readers check both.
	 */
	protected Supplier<MenuItem> viewOrgSwitchOwner;
	
	abstract String getDisplayTypePreferenceName();
	abstract ExperiencesTab getExperiencesTab();
	abstract boolean refreshIfNeeded();
	abstract int getTitle();
	abstract void setViewTypeSwitchOwner(Supplier<MenuItem> viewTypeSave);
	abstract void updateViewTypeSwitcher();
	
	protected void setViewOrgSwitchOwner(Supplier<MenuItem> viewOrgSave) {
		viewOrgSwitchOwner = viewOrgSave;
	}
	
	/**
	 * Does nothing without an owner or an item. When hiding, it stops after setVisible; only when
	 * showing does it restyle the item and bind its click to displayMultiOrgSelector.
	 */
	protected void updateMultiOrgSwitcher(boolean visible) {
		if (viewOrgSwitchOwner == null)
			return;
		
		MenuItem viewOrgSwitch = viewOrgSwitchOwner.get();
		
		if (viewOrgSwitch == null)
			return;
		
		viewOrgSwitch.setVisible(visible);
		
		if (!visible)
			return;
	
		viewOrgSwitch.setIcon(R.drawable.ic_org_switcher);
	    viewOrgSwitch.setTitle(R.string.select_org);
	    
	    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				displayMultiOrgSelector();
				return true;
			}
		};
	    viewOrgSwitch.setOnMenuItemClickListener(listener);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is needed to have access to onCreateOptionsMenu and onOptionsItemSelected (they are never called
        // if this statement is omitted)
        setHasOptionsMenu(true);
    }
    
	/**
	 * Requires activity to be set, which onResume and the subclass's onCreateView do before
	 * calling this.
	 */
	public final void setUpActionBar() {
		ActionBar actionBar = activity.getActivityActionBar();
		actionBar.setTitle(getTitle());

        // None of these fragments uses the Up button
        actionBar.setDisplayHomeAsUpEnabled(false);
	}
	
	protected boolean isShown() {
		return FragmentUtils.isShown(this);
	}
	
	@Override
	public void onResume() {
		
		// Reassigned on each resume before the shown-state work below, which reads the activity
		// through setUpActionBar and the switchers.
		activity = (MainActivity)getActivity();
		
		super.onResume();
		
		if (isShown()) {
			TGXSettingsProvider.getProvider().setExperiencesTab(getExperiencesTab());
			setUpActionBar();
			updateViewTypeSwitcher();
			updateMultiOrgSwitcher(false);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		
		// activity is set only in onResume or onCreateView, so a visibility change before either
		// is only logged.
		if (activity == null) {
			log.d("onHiddenChanged called with null activity");
			return;
		}
		
		// Any open popup menu is closed on both hide and show.
		activity.dismissPopupMenu();

		if (!hidden) {
			TGXSettingsProvider.getProvider().setExperiencesTab(getExperiencesTab());
			setUpActionBar();
			// Unlike onResume, becoming unhidden also lets the subclass reload data that is due
			// for a refresh.
			refreshIfNeeded();
			updateViewTypeSwitcher();
			updateMultiOrgSwitcher(false);
		}
	}
	
	protected boolean isExceptionLikelyDueToUnavailableNetwork(Throwable exception) {
		// An IOException that is not a non-timeout interruption while no network is available
		// probably means that the Internet cannot be reached
		return (exception instanceof IOException &&
				!TGXUtils.isNonTimeoutInterruptedIOException(exception) &&
				!TGXUtils.isNetworkAvailable(activity));
	}
	
    /**
     * Does nothing here; the organization menu item's click calls this, so subclasses that offer
     * organizations override it.
     */
    protected void displayMultiOrgSelector() {
    }
    
	/**
	 * Shows a non-cancelable dialog listing organizations. When selectedOrgId is null, both Cancel
	 * and Done start hidden, and the adapter's callback reveals Done on the first selection. Done
	 * passes adapter.getSelectedOrgId() to callbackListener and then dismisses the dialog.
	 * Example: with selectedOrgId null, tapping an entry shows Done while Cancel stays hidden, so
	 * Done is the only way out.
	 */
	protected void showOrgSelectionDialog(final Consumer<String> callbackListener, List<Organization> organizationList, String selectedOrgId) {
		
		AlertDialog.Builder orgSelectionBuilder = new AlertDialog.Builder(activity, R.style.AppTheme_RelatedExperiencesDialog);
        
        View contentView =  activity.getLayoutInflater().inflate(R.layout.org_selection_layout, null);
        orgSelectionBuilder.setView(contentView);

		final AlertDialog orgSelectionDialog = orgSelectionBuilder.create();
		orgSelectionDialog.setCancelable(false);
		orgSelectionDialog.show();

        final TextView cancel = (TextView) contentView.findViewById(R.id.org_cancel);
        cancel.setOnClickListener( (v) -> {
        	orgSelectionDialog.dismiss();
        });
        cancel.setVisibility(selectedOrgId == null ? View.INVISIBLE : View.VISIBLE);
        final TextView done = (TextView) contentView.findViewById(R.id.org_done);
        done.setVisibility(selectedOrgId == null ? View.INVISIBLE : View.VISIBLE);
        
        OrgListViewAdapter adapter = new OrgListViewAdapter(organizationList, selectedOrgId, () -> {
        	if (done.getVisibility() == View.INVISIBLE) {
        		done.setVisibility(View.VISIBLE);
        	}
        });
        done.setOnClickListener( (v) -> {
        	callbackListener.accept(adapter.getSelectedOrgId());
	        orgSelectionDialog.dismiss();
        });
        
        RecyclerView orgList = (RecyclerView) contentView.findViewById(R.id.org_list);
        orgList.setLayoutManager(new LinearLayoutManager(activity));
        orgList.setAdapter(adapter);        
        adapter.notifyDataSetChanged();
	}
}

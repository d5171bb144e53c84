/*
 * Shows one downloaded experience or procedure in the offline downloads list and handles what the
 * user does with it: opening it, deleting it, or updating it from the network. Row taps and the
 * overflow menu go to delete, update or load paths, which split on whether the item is a
 * ProcedureExperienceItem and, for procedures, on whether the app runs on a RealWear device.
 * Deletes and updates go through the singleton OfflineExperiencesHelper or
 * OfflineProceduresHelper. Afterwards the owning OfflineDownloadsRecyclerAdapter is asked to
 * refresh so the list reflects the stored state. The progress indicator of each row is set from
 * the procedure status each time the row is bound or recycled.
 */
package com.lorlevik.thingbrowser.adapter;

import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.database.OfflineExperiencesHelper;
import com.lorlevik.thingbrowser.database.OfflineProceduresDao;
import com.lorlevik.thingbrowser.database.OfflineProceduresHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureExperienceItem;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingbrowser.utils.MiscUtils;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslJsonMetadata;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

/**
 * View holder for rows of the offline downloads list; it keeps a reference to its adapter so that
 * deletes and update callbacks can make the whole list reload.
 */
final class OfflineDownloadViewHolder extends ExperienceViewHolder
{
    private static final TGXLogger log = new TGXLogger(OfflineDownloadViewHolder.class);
    /**
     * Owning adapter; doRefresh is called on it after any change to stored downloads so the rows
     * are rebuilt from storage.
     */
    private final OfflineDownloadsRecyclerAdapter adapter;

    OfflineDownloadViewHolder(MainActivity activity, OfflineDownloadsRecyclerAdapter adapter, View itemView, int viewType)
    {
        super(activity, itemView, viewType);
        this.adapter = adapter;
        // In the grid layout the share and brochure views are hidden, so only list rows show them.
        if (viewType == ExperiencesRecyclerAdapter.ViewDisplayType.GRID.getItemViewType())
        {
            shareView.setVisibility(View.GONE);
            brochureView.setVisibility(View.GONE);
        }
    }

    @Override
    protected ThumbnailUtils.ThumbnailType getThumbnailType()
    {
        return ThumbnailUtils.ThumbnailType.Download;
    }

    @Override
    public void onClick(View view)
    {
        // Only the overflow icon is handled here; every other clicked view keeps the base class
        // behaviour.
        switch(view.getId())
        {
            case R.id.experience_item_overflow_icon:
                displayExperienceOverflowMenu(view);
                break;
            default:
                // let ExperiencesViewHolder handle and dispatch
                super.onClick(view);
                break;
        }
    }

    private void displayExperienceOverflowMenu(final View menuIconView)
    {
        final PopupMenu popupMenu = new PopupMenu(activity, menuIconView);
        popupMenu.inflate(R.menu.offline_experience_overflow_menu);
        MenuItem updateExperienceMenuItem = popupMenu.getMenu().findItem(R.id.update_experience_menu_item);
        // Updating is disabled while offline; updateOfflineExperience checks the network again
        // because connectivity can change while the menu is open.
        if (!TGXUtils.isNetworkAvailable(activity))
        {
            // we can only download experiences when online
            updateExperienceMenuItem.setEnabled(false);
        }

        popupMenu.setOnMenuItemClickListener(menuItem ->
        {
            boolean handled = false;
            // If the anchor icon is no longer on screen, the click is ignored and false is
            // returned, so no delete or update runs for a row that has gone away.
            if (menuIconView.isShown())
            {
                handled = true;
                switch (menuItem.getItemId())
                {
                    case R.id.delete_experience_menu_item:
                        // Procedures and other experiences are stored by different helpers, so the
                        // item type decides which delete path runs.
                        if(item instanceof ProcedureExperienceItem){
                            deleteOfflineProcedure();
                        }else{
                            deleteOfflineExperience();
                        }
                        break;
                    case R.id.update_experience_menu_item:
                        // Off RealWear devices a procedure is not updated here; the redirect page
                        // is shown instead, and that path also deletes the local copy.
                        if (!TGXUtils.isOnRealWearDevice() && item instanceof ProcedureExperienceItem)
                        {
                            showVantageRedirectPage();
                        }
                        else
                        {
                            updateOfflineExperience();
                        }
                        break;
                }

            }
            return handled;
        });
        TGXUtils.workAroundForPopupMenuVoiceCommandOnRW(popupMenu);

        activity.showPopupMenu(popupMenu);
    }

    private void deleteOfflineExperience()
    {
        final String experienceUrl = item.getUrl();
        // The in-progress check runs when the menu item is tapped, before the confirmation dialog,
        // so an update that starts while the dialog is open is not caught here.
        if (OfflineExperiencesHelper.getInstance(activity).isProjectBeingUpdated(experienceUrl))
        {
            // do not delete experience while it is being updated
            MiscUtils.showToast(activity, R.string.experience_update_in_progress_cannot_delete, Toast.LENGTH_LONG);
        }
        else
        {
            // The dialog cannot be cancelled by tapping outside or pressing back, so only Delete
            // or the negative button close it; on confirm the experience is deleted, the adapter
            // reloads and a long toast confirms.
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                    .setTitle(R.string.delete_downloaded_experience_dialog_title)
                    .setMessage(R.string.are_you_sure_you_want_to_delete_this_experience_dialog_message)
                    .setPositiveButton(R.string.delete, (dialogInterface, i) ->
                    {
                        OfflineExperiencesHelper.getInstance(activity).deleteOfflineExperience(experienceUrl);
                        adapter.doRefresh();
                        Toast.makeText(activity, TGXUtils.getString(activity, R.string.downloaded_experience_deleted_toast_message), Toast.LENGTH_LONG).show();
                    })
                    .setNegativeButton(R.string.dialog_negative_button, null)
                    .setOnDismissListener(activity::updateVoiceCommandsOnDialogDismiss)
                    .setCancelable(false)
                    .create();
            // Voice commands are switched to the dialog when it shows and restored by the dismiss
            // listener set on the builder.
            dialog.setOnShowListener(dlg -> activity.updateVoiceCommandsOnDialogShow(dialog));
            dialog.show();
        }
    }

    private void deleteOfflineProcedure(){

        final String experienceUrl = item.getUrl();
        // No in-progress check is made before the dialog; instead the helper's boolean result
        // after confirmation decides between the success toast and the cannot-delete toast.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.delete_downloaded_experience_dialog_title)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_experience_dialog_message)
                .setPositiveButton(R.string.delete, (dialogInterface, i) ->
                {
                    // A false result is reported to the user as an update in progress, with a
                    // short toast and no list refresh.
                    boolean procedurDeleted = OfflineProceduresHelper.getInstance(activity).deleteOfflineExperience(experienceUrl);
                    if (procedurDeleted) {
                        // Refresh the procedure tab.
                        adapter.doRefresh();
                        MiscUtils.showToast(activity, R.string.downloaded_experience_deleted_toast_message, Toast.LENGTH_LONG);
                    } else {
                        MiscUtils.showToast(activity, R.string.experience_update_in_progress_cannot_delete, Toast.LENGTH_SHORT);
                    }
                })
                .setNegativeButton(R.string.dialog_negative_button, null)
                .setOnDismissListener(activity::updateVoiceCommandsOnDialogDismiss)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(dlg -> activity.updateVoiceCommandsOnDialogShow(dialog));
        dialog.show();
    }


    /**
     * The network is checked again at tap time; when offline an error alert is shown and no helper
     * is called.
     */
    private void updateOfflineExperience()
    {
        if (!TGXUtils.isNetworkAvailable(activity))
        {
            MiscUtils.showErrorAlert(activity, R.string.whoops, R.string.you_must_be_online_to_update_an_experience);
        }
        else
        {
            if (item instanceof ProcedureExperienceItem)
            {
                updateProcedure();
            }
            else{
                updateTMLExperience();
            }
        }
    }

    /**
     * Starts a procedure download or update and turns each status reported to the listener into a
     * toast or alert, reloading the list for statuses that change stored state.
     */
    private void updateProcedure()
    {
        // The item can be null here, for example when called from the resume dialog after the
        // holder has been reused, so the call is logged and dropped instead of failing.
        if (item == null)
        {
            log.e("Procedure item is found to be null at this point. So ignoring procedure update");
            return;
        }

        OfflineProceduresHelper.DownloadListener progressListener =
                (status, exception, httpResponseCode) -> {
                    switch (status)
                    {
                        case SUCCESS:
                            MiscUtils.showToast(activity, R.string.update_complete, Toast.LENGTH_LONG);
                            // The reload and notifyDataSetChanged are posted through
                            // TGXDispatch.runOnUiThreadIfNotDestroyed, which ties the list changes
                            // to the activity's UI thread.
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, ()->{
                                adapter.doRefresh();
                                adapter.notifyDataSetChanged();
                            });
                            break;

                        case DOWNLOAD_STARTED:
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, ()-> {
                                adapter.doRefresh();
                                adapter.notifyDataSetChanged();
                            });
                            break;

                        // Queued and already-in-progress only inform the user; stored state has
                        // not changed yet, so the list is not reloaded.
                        case DOWNLOAD_QUEUED:
                            MiscUtils.showToast(activity, R.string.checking_for_update, Toast.LENGTH_SHORT);
                            break;

                        case ALREADY_IN_PROGRESS:
                            MiscUtils.showToast(activity, R.string.experience_update_in_progress, Toast.LENGTH_SHORT);
                            break;

                        case SUCCESS_NOT_MODIFIED:
                            MiscUtils.showToast(activity, R.string.you_have_latest_version, Toast.LENGTH_LONG);
                            break;

                        case UNAUTHORIZED:
                            MiscUtils.showErrorAlert(activity, R.string.whoops,
                                    R.string.unauthorized_update_experience_message);
                            break;

                        // Storage failures both show an alert and reload the list, since the row
                        // may now show a partial download.
                        case INSUFFICIENT_MEMORY:
                            MiscUtils.showErrorAlert(activity, R.string.whoops,
                                    R.string.insufficient_storage_space_to_download_the_experience);
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, ()->{
                                adapter.doRefresh();
                                adapter.notifyDataSetChanged();
                            });
                            break;

                        case STORAGE_WRITE_EXCEPTION:
                            MiscUtils.showErrorAlert(activity, R.string.whoops,
                                    R.string.not_enough_space_available_to_save_this_experience);
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, ()->{
                                adapter.doRefresh();
                                adapter.notifyDataSetChanged();
                            });
                            break;

                        case DELETED:
                            MiscUtils.showErrorAlert(activity, R.string.experience_deleted,
                                    R.string.this_experience_has_been_deleted_by_the_author_and_will_be_removed_from_your_device);
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, ()->{
                                adapter.doRefresh();
                                adapter.notifyDataSetChanged();
                            })  ;
                            break;

                        // Any other status, including ones added later, gives a generic alert
                        // whose message is chosen by the network state at callback time: unable to
                        // update if online, must be online if not.
                        default:
                            MiscUtils.showErrorAlert(activity, R.string.whoops,
                                    TGXUtils.isNetworkAvailable(activity) ?
                                            R.string.unable_to_update_experience :
                                            R.string.you_must_be_online_to_download_an_experience);
                            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, ()->{
                                adapter.doRefresh();
                                adapter.notifyDataSetChanged();
                            });
                    }
                };

                // The helper first maps the item URL to a process id, and the download call then
                // takes both the process id and the original URL.
                String processId = OfflineProceduresHelper.getInstance(activity).getExperienceUrl(item.getUrl());
                OfflineProceduresHelper.getInstance(activity).updateOrDownloadProcedure(activity, processId, item.getUrl(), progressListener);
    }

    private void updateTMLExperience()
    {
        // The update callback reloads the list only for SUCCESS, DELETED and NOT_AVAILABLE, with
        // doRefresh alone and no notifyDataSetChanged; DOWNLOAD_STARTED is deliberately ignored.
        OfflineExperiencesHelper.getInstance(activity).updateOfflineExperience(item.getUrl(), (status, exception, httpResponseCode) -> {
            switch (status)
            {
                case SUCCESS:
                    MiscUtils.showToast(activity, R.string.update_complete, Toast.LENGTH_LONG);
                    TGXDispatch.runOnUiThreadIfNotDestroyed(activity, adapter::doRefresh);
                    break;

                case DOWNLOAD_STARTED:
                    break;

                case DOWNLOAD_QUEUED:
                    MiscUtils.showToast(activity, R.string.checking_for_update, Toast.LENGTH_SHORT);
                    break;

                case ALREADY_IN_PROGRESS:
                    MiscUtils.showToast(activity, R.string.experience_update_in_progress, Toast.LENGTH_SHORT);
                    break;

                case SUCCESS_NOT_MODIFIED:
                    MiscUtils.showToast(activity, R.string.you_have_latest_version, Toast.LENGTH_LONG);
                    break;

                case STORAGE_WRITE_EXCEPTION:
                    MiscUtils.showErrorAlert(activity, R.string.whoops,
                            R.string.not_enough_space_available_to_save_this_experience);
                    break;

                case DELETED:
                    MiscUtils.showErrorAlert(activity, R.string.experience_deleted,
                            R.string.this_experience_has_been_deleted_by_the_author_and_will_be_removed_from_your_device);
                    TGXDispatch.runOnUiThreadIfNotDestroyed(activity, adapter::doRefresh);
                    break;

                case NOT_AVAILABLE:
                    MiscUtils.showErrorAlert(activity, R.string.experience_deleted,
                            R.string.this_experience_is_no_longer_available_for_download_and_will_be_removed_from_your_device);
                    TGXDispatch.runOnUiThreadIfNotDestroyed(activity, adapter::doRefresh);
                    break;

                case MULTIPLE_EXPERIENCES:
                    // Show message indicating that other experiences might also have been downloaded
                    MiscUtils.showToastHigh(activity,
                            R.string.other_downloaded_experiences_may_be_updated, Toast.LENGTH_SHORT);
                    break;

                default:
                    MiscUtils.showErrorAlert(activity, R.string.whoops,
                            TGXUtils.isNetworkAvailable(activity) ?
                                    R.string.unable_to_update_experience :
                                    R.string.you_must_be_online_to_download_an_experience);
            }
        });
    }

    /**
     * Opens the tapped download, choosing the path by item type, device and procedure status.
     */
    @Override
    protected void loadExperience()
    {
        // The navigate-origin attribute is set before any branch, so every start-viewing event
        // from this list is tagged with downloads, even when nothing ends up loading.
        AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS, "/custom/navigateOrigin", "downloads");
        if (item instanceof ProcedureExperienceItem)
        {
            if (TGXUtils.isOnRealWearDevice())
            {
                //Handle view when the procedure is being downloaded.
                if(Objects.equals(((ProcedureExperienceItem) item).getProcedureStatus(), OfflineProceduresDao.ProcedureStatus.DOWNLOADING)){
                    MiscUtils.showErrorAlert(activity, R.string.download_in_progress,
                            R.string.procedure_is_being_downloaded);
                }

                // Load the completely downloaded procedure.
                else if(Objects.equals(((ProcedureExperienceItem) item).getProcedureStatus(), OfflineProceduresDao.ProcedureStatus.DOWNLOADED)){
                    try
                    {
                        MiscUtils.showToast(activity, R.string.no_live_data_will_be_available_in_this_experience_toast_message, Toast.LENGTH_LONG);
                        // The local URL must parse as a java.net.URL; if it does not, the error is
                        // logged with the raw value and a generic load error alert is shown
                        // instead.
                        URL fileUrl = new URL(item.getLocalUrl());
                        String resourceId = ((ProcedureExperienceItem) item).getResourceId();
                        String orgId = ((ProcedureExperienceItem) item).getOrganizationId();
                        // The metadata bundles title, description, thumbnail, resource id,
                        // organization id and the local file URL, with null as its third argument,
                        // and is loaded with null as the first argument of loadProcedure.
                        SxslJsonMetadata metaData = new SxslJsonMetadata(item.getTitle(),item.getDescription(),null,item.getThumbnailUrl(), resourceId, orgId, fileUrl);
                        AnalyticsService.addAttributeToEvents(AnalyticsConstants.PROCEDURE_VIEWING_EVENTS, "/subject/id",((ProcedureExperienceItem) item).getOrganizationId());
                        activity.loadProcedure(null, metaData, true);
                    } catch (MalformedURLException e) {
                        log.log(Log.ERROR, e, "Error while evaluating procedure url %s", item.getLocalUrl());
                        MiscUtils.showErrorAlert(activity, R.string.whoops,
                                R.string.loading_experience_error_no_code);
                    }
                }
                //Handle view when procedure was downloaded partially; the only option is to resume the download.
                else{
                    // Any status other than DOWNLOADING or DOWNLOADED, null included, is treated
                    // as a partial download that can only be resumed.
                    final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                            .setTitle(R.string.resume_download_title)
                            .setMessage(R.string.the_procedure_was_not_completely_downloaded_message)
                            .setPositiveButton(R.string.resume_button, (dialogInterface, i) ->
                            {
                                // Resuming reuses updateProcedure, so it reports statuses through
                                // the same listener as a manual update.
                                updateProcedure();
                                adapter.doRefresh();
                            })
                            .setNegativeButton(R.string.dialog_negative_button, null)
                            .setOnDismissListener(activity::updateVoiceCommandsOnDialogDismiss)
                            .setCancelable(false)
                            .create();
                    dialog.setOnShowListener(dlg -> activity.updateVoiceCommandsOnDialogShow(dialog));
                    dialog.show();
                }
            }
            else
            {
                // Show vantage redirection page
                showVantageRedirectPage();
            }
        }
        else
        {
            // Non-procedure experiences load from the local file path with false as the second
            // argument, whereas ProcedureViewHolder passes the remote URL with true.
            MiscUtils.showToast(activity, R.string.no_live_data_will_be_available_in_this_experience_toast_message, Toast.LENGTH_LONG);
            String fileName = item.getLocalUrl();
            AnalyticsService.sendStartViewingExperienceEvent(item.getUrl());
            activity.loadExperienceFromExperiencesUI(fileName, false);
        }
    }

    /**
     * Shows the redirect page and a short toast, then deletes the stored procedure; the result of
     * the delete is not checked, so the row only disappears on the next list refresh.
     */
    private void showVantageRedirectPage()
    {
        activity.showVantageRedirectPage();
        Toast.makeText(activity, activity.getString(R.string.procedure_not_supported_message_after_delete), Toast.LENGTH_SHORT).show();
        String experienceUrl = item.getUrl();
        // Delete procedure
        OfflineProceduresHelper.getInstance(activity).deleteOfflineExperience(experienceUrl);
    }

    /**
     * The progress state is set after the base bind, because refreshUI reads the item that the
     * base bind assigns.
     */
    @Override
    void bind(ExperienceItem item)
    {
        super.bind(item);
        refreshUI();
    }

    /**
     * The progress indicator is reset again on recycle, using whatever item is still assigned
     * after the base class recycles the holder.
     */
    @Override
    void onRecycle()
    {
        super.onRecycle();

        refreshUI();
    }

    /**
     * Maps the procedure status to a changeProgressVisibility argument: null for DOWNLOADED items
     * and for all non-procedure items, false while DOWNLOADING, and true for any other status, a
     * null status included.
     */
    private void refreshUI(){
        if (item instanceof ProcedureExperienceItem)
        {
            // If the procedure is completely downloaded then do not change the visibility of progress bar.
                 if( Objects.equals(((ProcedureExperienceItem) item).getProcedureStatus(), OfflineProceduresDao.ProcedureStatus.DOWNLOADED)){
                    changeProgressVisibility(null);
                }
            //  If the procedure download is in progress then progress bar should be viewable.
            else if (Objects.equals(((ProcedureExperienceItem) item).getProcedureStatus(), OfflineProceduresDao.ProcedureStatus.DOWNLOADING))
            {
                changeProgressVisibility(false);
            }
            //show the progress but in paused state, as the download may have got terminated due to some reasons and procedure might be partially downloaded.
            else
            {
                changeProgressVisibility(true);
            }
        }
        else
        {
            changeProgressVisibility(null);
        }
    }

    /*
     * Offline download view holder  always refers live data in offline stored which is always latest
     * So always fetch latest image from file not cache
     */
    @Override
    protected boolean getImageFromCache() {
        return false;
    }

    /**
     * Returns whether bookmarking is supported for the current view type
     *
     * @return always false
     */
    @Override
    protected boolean isBookmarkingSupportedForViewType()
    {
        // Bookmarking experiences from offline downloads is not supported
        return false;
    }
}

/*
 * Binds an ExperienceItem to a recycler row laid out either as a grid card or as a simpler row,
 * and routes taps to open, share, bookmark, QR-code and more-details actions. In grid rows,
 * applyThumbnail first tries the in-memory cache; on a miss it wraps an ImageRunner in an
 * ImageTask and submits it to a shared pool of four threads. The runner stores itself as the
 * thumbnail view's tag, so a recycled holder can tell whether work for the same item is still
 * running, cancel work for another item, and ignore stale results. The runner checks local storage
 * or the memory cache, downloads if still missing, caches the result, and posts it to the UI
 * thread only if its tag still matches. bind must run before any click or bookmark method, since
 * they all read item.
 */
package com.lorlevik.thingbrowser.adapter;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.WriterException;
import com.lorlevik.thingbrowser.IntentFactory;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter.ViewDisplayType;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem.ThumbnailStatus;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceThumbnailView;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils.ThumbnailType;
import com.lorlevik.thingbrowser.utils.TooltipHelper;
import com.lorlevik.thingx.cordova.plugin.core.ImageFormatNotSupportedException;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.sxsl.ImageCache;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class ExperienceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
	
	// translation and opacity of the title layout when more details is visible.
	private static final float TITLE_LAYOUT_MOSTLY_OPAQUE = 0.95f;
	private static final float TITLE_LAYOUT_MORE_TRANSPARENT = 0.75f;
	private static final float TITLE_LAYOUT_EXPANSION_DIP = 100.0f;
	/**
	 * Collapsed state shared by all holders: no vertical shift and alpha 0.75. Expanded state
	 * moves the layout up by 100 dip at alpha 0.95.
	 */
	private static final float[] DEFAULT_TITLE_LAYOUT_TRANSLATION_AND_ALPHA = new float[] { 0.0f, TITLE_LAYOUT_MORE_TRANSPARENT };

	/**
	 * Pixel size of the bitmap generated for the QR-code dialog.
	 */
	private static final int QR_CODE_WIDTH = 500;
	private static final int QR_CODE_HEIGHT = 500;
	/**
	 * Used as both core and maximum pool size, so the pool has at most four threads and extra
	 * tasks wait in the unbounded queue.
	 */
	private static final int MAX_EXECUTOR_THREADS = 4;

	/**
	 * Spaces placed before the "new" label; its length is the start offset of every span, so the
	 * spaces themselves stay unstyled.
	 */
	private final static String newSuffixSpacer = "   ";
	private final static int newSuffixSpacerLength = newSuffixSpacer.length();

	private static final TGXLogger log = new TGXLogger(ExperienceViewHolder.class);
	/**
	 * Tasks the executor is currently running, kept so cancelThumbnailLoading can interrupt them.
	 * It is concurrent because worker threads add and remove entries while another thread
	 * iterates.
	 */
	private static final Collection<Runnable> executingTasks = Collections.newSetFromMap(new ConcurrentHashMap<>(8, 0.5f, 5));
	/**
	 * The one-second keep-alive applies to core threads too because of allowCoreThreadTimeOut, so
	 * an idle pool shrinks to no threads.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_EXECUTOR_THREADS, MAX_EXECUTOR_THREADS, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("ExperienceUIThumbnailDownloader")) {
		@Override
		protected final void beforeExecute(Thread t, Runnable r) {
			// r is the ImageTask passed to execute, which is why cancelThumbnailLoading can cast
			// entries to Future.
			executingTasks.add(r);
		}
		
		@Override
		protected final void afterExecute(Runnable r, Throwable t) {
			// Runs whether the task finished, threw or was cancelled, so finished tasks never stay
			// in the set.
			executingTasks.remove(r);
		}
	};

	static {
		// Without this the four core threads would stay alive for as long as the process, even
		// when no thumbnails load.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Set by bind and cleared by onRecycle; methods that read it must not run between recycle and
	 * the next bind.
	 */
	ExperienceItem item;

	final MainActivity activity;
	final TextView titleView;
	final ImageView overflowMenuButton;
	final TextView descriptionView;
	final ImageView thumbnailView;
	final View titleLayoutView;
	final View shareView;
	final View brochureView;
	final View qrCodeView;
	final ImageView bookmarkView;
	final View procedureErrorImageView;
	final View downloadProgressView;
	final View progressLayoutView;
	final View progressBarView;
	final TextView progressLabelView;

	/**
	 * Compared with ViewDisplayType.GRID throughout; in non-grid rows every grid-only view field
	 * below is null.
	 */
	final int itemViewType;

	ExperienceViewHolder(MainActivity activity, View itemView, int viewType) {
		super(itemView);
		
		this.activity = activity;
		this.itemViewType = viewType;

		titleView = itemView.findViewById(R.id.experience_title);
		overflowMenuButton = itemView.findViewById(R.id.experience_item_overflow_icon);
		procedureErrorImageView = itemView.findViewById(R.id.offline_download_error);
		downloadProgressView = itemView.findViewById(R.id.offline_download_progress_bar);

		if (viewType == ViewDisplayType.GRID.getItemViewType()) {
			thumbnailView = itemView.findViewById(R.id.experience_thumbnail);
			titleLayoutView = itemView.findViewById(R.id.title_layout);
			descriptionView = itemView.findViewById(R.id.experience_description);
			shareView = itemView.findViewById(R.id.share_gallery_experience);
			brochureView = itemView.findViewById(R.id.show_i_need_thing_mark_brochure);
			bookmarkView = itemView.findViewById(R.id.bookmark_gallery_experience);
			qrCodeView = itemView.findViewById(R.id.open_qr_code);
			// The QR button is always hidden in grid rows, although it still gets the click
			// listener below.
			qrCodeView.setVisibility(View.GONE);
			progressLayoutView = itemView.findViewById(R.id.thumbnail_progress_layout);
			progressBarView = itemView.findViewById(R.id.thumbnail_progress_bar);
			progressLabelView = itemView.findViewById(R.id.thumbnail_progress_label);

			// Subclasses can override this hook. It is called from the constructor, so an override
			// must not depend on subclass fields.
			if (!isBookmarkingSupportedForViewType()) {
				bookmarkView.setVisibility(View.GONE);
			}

			// All these views share onClick, which dispatches on the view id.
			View[] gridButtons = new View[] { thumbnailView, shareView, bookmarkView, qrCodeView, brochureView, overflowMenuButton };
			for (View b : gridButtons) {
				b.setOnClickListener(this);
			}
			
			if (!TGXUtils.isOnRealWearDevice()) {
				// on RealWear only buttons should have long-click support
				titleView.setOnLongClickListener(TooltipHelper::showFullTextAsTooltip);
				titleView.setOnTouchListener(TooltipHelper::dismissTooltipOnTouchUp);
				titleView.setOnClickListener(this);
				
				descriptionView.setOnLongClickListener(TooltipHelper::showFullTextAsTooltip);
				descriptionView.setOnTouchListener(TooltipHelper::dismissTooltipOnTouchUp);
				descriptionView.setOnClickListener(this);
			}

			// Taps on the title container toggle details directly, without going through onClick.
			titleLayoutView.setOnClickListener(v-> toggleMoreDetailsVisibility());
		} else {
			thumbnailView = null;
			titleLayoutView = null;
			descriptionView = null;
			shareView = null;
			brochureView = null;
			bookmarkView = null;
			qrCodeView = null;
			progressLayoutView = null;
			progressBarView = null;
			progressLabelView = null;

			// In non-grid rows a title tap falls through in onClick to loadExperience, because the
			// grid-only toggle branch is skipped.
			View[] gridButtons = new View[] { titleView, overflowMenuButton };

			for (View b : gridButtons) {
				b.setOnClickListener(this);
			}

			titleView.setOnLongClickListener(TooltipHelper::showFullTextAsTooltip);
			titleView.setOnTouchListener(TooltipHelper::dismissTooltipOnTouchUp);
		}
	}

	/**
	 * Grid-only parts are applied first; the title and bookmark state are applied for every view
	 * type.
	 */
	void bind(ExperienceItem item) {
		this.item = item;
		
		// set description and thumbnail in grid layout
		if (itemViewType == ViewDisplayType.GRID.getItemViewType()) {
			applyThumbnail();
			// apply description
			descriptionView.setText(this.item.getDescription());
			applyMoreDetailsVisibility();
		}
		applyExperienceTitle();
		updateBookmarkView();
	}

	/**
	 * Tri-state input: null hides both the error icon and the progress bar and restores the
	 * default title color. true shows the error icon with a red title. false shows the progress
	 * bar with the default color.
	 */
	protected void changeProgressVisibility(Boolean isItError) {
		procedureErrorImageView.setVisibility(isItError != null && isItError ? View.VISIBLE : View.GONE);
		downloadProgressView.setVisibility(isItError != null && !isItError ? View.VISIBLE :View.GONE);

		// The default title color is black in grid rows and the app's green elsewhere.
		int defaultColor = itemViewType == ViewDisplayType.GRID.getItemViewType() ? Color.BLACK : activity.getResources().getColor(R.color.colorGreen);
		titleView.setTextColor(isItError != null && isItError ? Color.RED : defaultColor);
	}

	protected void applyThumbnail() {
		// Non-null only when the view's tag holds a still-running runner for this same item; in
		// every other case the tag has already been cleared or cancelled.
		ImageRunner currentRunner = handleExistingRunner(thumbnailView, item);
		ThumbnailStatus status = item.getThumbnailStatus();
		switch (status) {
			case MISSING:
			// No download is attempted for these states. Any pending runner is cancelled so it
			// cannot replace the label later.
			case ERROR: {
				if (currentRunner != null) {
					currentRunner.cancel();
				}
				String msg = TGXUtils.getString(activity, status == ThumbnailStatus.MISSING ? R.string.thumbnail_missing_label : R.string.thumbnail_loading_error_label);
				applyEmptyThumbnail(msg);
				break;
			}
			default: {
				Bitmap thumbnailBitmap = null;
				
				// Subclasses returning false from getImageFromCache always take the runner path,
				// where ImageRunner.run checks the caches itself.
				if (getImageFromCache()) {
					// we will look in memory-cache first. If it is present, then no further work needs to be done.
					thumbnailBitmap = ThumbnailUtils.getInstance(activity).getThumbnailFromInMemoryCache(item.getThumbnailUrl());
				}

				if (thumbnailBitmap != null) {
					// Cancelling clears the tag, so the runner's UI callback will not overwrite
					// the cached bitmap applied here.
					if (currentRunner != null) {
						currentRunner.cancel();
					}
					applyThumbnail(thumbnailBitmap);
				} else {
					// thumbnail is not in cache. If a runner exists for this url, there is already some work going on - so let it continue.
					if (currentRunner != null) {
						log.log(DEBUG, "Letting previous task continue for thumbnail %s and experience %s", item.getThumbnailUrl(), item.getUrl());
					} else {
						// Order matters: the ImageRunner constructor sets the view's tag, and the
						// ImageTask constructor sets runner.future, which run() reads. Both are
						// done before execute.
						ImageRunner runner =  new ImageRunner(item);
						executor.execute(new ImageTask(runner));
					}
					
					// in the meanwhile show placeholder
					applyLoadingThumbnail();
				}
			}
		}
	}

	/**
	 * Apply the empty thumbnail with the given label, e.g. when the thumbnail is missing or failed to load.
	 */
	private void applyEmptyThumbnail(String imageText) {
		// Shows the default drawable with a text label and no spinner.
		thumbnailView.setImageResource(R.drawable.thumbnail_default);

		progressLayoutView.setVisibility(View.VISIBLE);
		progressBarView.setVisibility(View.GONE);
		progressLabelView.setText(imageText);
		progressLabelView.setVisibility(View.VISIBLE);
	}

	/**
	 * Apply the actual thumbnail.
	 */
	private void applyThumbnail(Bitmap bitmap) {
		thumbnailView.setImageBitmap(bitmap);
		thumbnailView.setBackgroundColor(ContextCompat.getColor(activity, R.color.galleryItemBackgroundWhite));
		// INVISIBLE rather than GONE keeps the overlay's layout space while hiding it over the
		// loaded image.
		progressLayoutView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears the thumbnail image and shows the loading indicator.
	 */
	private void applyLoadingThumbnail() {
		// Clears the previous row's bitmap so a recycled view never briefly shows another item's
		// thumbnail.
		thumbnailView.setImageBitmap(null);

		progressLayoutView.setVisibility(View.VISIBLE);
		progressBarView.setVisibility(View.VISIBLE);
		progressLabelView.setVisibility(View.GONE);
		thumbnailView.setBackgroundColor(ContextCompat.getColor(activity, R.color.galleryItemBackground));
	}

	/**
	 * Static helper that compares items by reference. A finished runner for the same item has its
	 * tag cleared and null is returned, so a fresh load can start. A runner for another item, for
	 * example item A's runner when the view now shows B, is cancelled and null is returned. Only
	 * an unfinished runner for the same item is returned for reuse.
	 */
	protected static ImageRunner handleExistingRunner(View thumbnailView, ExperienceItem item) {
		// check if previous runner is set - if so we will reuse
		Object previousObj = thumbnailView.getTag();
		ImageRunner runner = previousObj instanceof ImageRunner ? (ImageRunner) previousObj : null;
		if (runner == null) {
			return null;
		}

		// runner exists, and is on same item - we will reuse in that case
		if (runner.item == item){
			// but first check if it is done
			if (runner.future.isDone()) {
				thumbnailView.setTag(null);
				return null;
			}
		}

		// item is different - runner must be cancelled
		else {
			runner.cancel();
			return null;
		}
		
		return runner;
	}

	/**
	 * Hook for subclasses; by default the in-memory cache is consulted before any runner starts.
	 */
	protected boolean getImageFromCache() {
		return true;
	}

	/**
	 * Chooses how thumbnails are stored locally and how bookmarks are saved.
	 */
	protected abstract ThumbnailType getThumbnailType();

	private void applyMoreDetailsVisibility() {
		// enable/disable marquee if needed
		applyTitleMarquee();

		// for the title layout container, apply the vertical translation and opacity.
		float[] xTranslateandAlpha = getTitleLayoutTranslationAndAlpha();
		// Index 0 is the vertical translation and index 1 is the alpha.
		titleLayoutView.setTranslationY(xTranslateandAlpha[0]);
		titleLayoutView.setAlpha(xTranslateandAlpha[1]);
	}

	private void applyTitleMarquee() {
		boolean isMoreDetailsVisible = item.isMoreDetailsVisible();
		// for a selected item, scroll text title as marquee only when more-details is visible
		titleView.setEllipsize(isMoreDetailsVisible ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
		// A marquee only scrolls while the TextView is selected, so selection is tied to the same
		// flag.
		titleView.setSelected(isMoreDetailsVisible);
	}

	/**
	 * The collapsed case returns the shared static array, so callers must not modify the result.
	 */
	private float[] getTitleLayoutTranslationAndAlpha() {
		return item.isMoreDetailsVisible() ?
				// negative translation moves the title layout upwards
				new float[]{ -TGXUtils.convertDipToPixels(activity.getResources(), TITLE_LAYOUT_EXPANSION_DIP),  TITLE_LAYOUT_MOSTLY_OPAQUE } :
				DEFAULT_TITLE_LAYOUT_TRANSLATION_AND_ALPHA;
	}

	/**
	 * Applies the title to the experience view.  If {@link ExperienceItem#isNew()} returns {@code true}, then
	 * the text 'new' will be appended with a distinct color, size, style.
	 */
	private void applyExperienceTitle() {
		String experienceName = item.getTitle();
		// setText replaces any earlier text, so rebinding a recycled view never appends the label
		// twice.
		titleView.setText(experienceName);
		// The title's content description is set before the label is appended, so it holds only
		// the plain title.
		setVoiceActiveContentDescription(titleView, experienceName, false);
		
		if (item.isNew()) {
			String newString = newSuffixSpacer + TGXUtils.getString(activity, R.string.newInAllCaps);
			Spannable spaceSelected = new SpannableString(newString);
			int spacerLength = newSuffixSpacerLength;
			int selectedTextLength = spaceSelected.length();
			int textColor = ContextCompat.getColor(activity, R.color.newGalleryExperienceIndicator);

			ForegroundColorSpan spanText = new ForegroundColorSpan(textColor);
			// Every span covers the offsets from the spacer length to the end of the string. With
			// a three-character label the string has length 6, so the spans cover 3 to 6.
			spaceSelected.setSpan(spanText, spacerLength, selectedTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			spaceSelected.setSpan(boldSpan, spacerLength, selectedTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Label text is drawn at 65% of the title size.
			RelativeSizeSpan shortSpan = new RelativeSizeSpan(0.65f);
			spaceSelected.setSpan(shortSpan, spacerLength, selectedTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Raises the smaller label by 17.5% of the font ascent; see BaselineShiftSpan.
			BaselineShiftSpan shiftSpan = new BaselineShiftSpan(0.175f);
			spaceSelected.setSpan(shiftSpan, spacerLength, selectedTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			titleView.append(spaceSelected);
		}
		
		// Only grid rows have a thumbnail to describe.
		if (thumbnailView != null) { 
			String thumbnailDescription = TGXUtils.getString(activity, R.string.experience_item_open_label, experienceName);
			setVoiceActiveContentDescription(thumbnailView, thumbnailDescription, false);
		}
	}

	/**
	 * Makes the content description/tooltip accessible for voice-selection.
	 */
	private static void setVoiceActiveContentDescription(View v, CharSequence contentDescription, boolean tooltipAsWell) {
		// setTooltipText exists only from API 26, so older devices get the content description
		// only.
		if (tooltipAsWell && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        v.setTooltipText(contentDescription);
	    }
	    
		// On RealWear the description gets the "hf_yes_number" prefix, joined with "|" when text
		// is present and used alone when the text is null or empty.
		if (TGXUtils.isOnRealWearDevice()) {
			if (contentDescription != null && contentDescription.length() > 0) {
				contentDescription = "hf_yes_number|" + contentDescription;
			} else {
				contentDescription = "hf_yes_number";
			}
	    }
		
		v.setContentDescription(contentDescription);
	}
	
	/**
	 * A running runner is not cancelled here; its UI callback checks the view tag before applying
	 * anything.
	 */
	void onRecycle() {
		if (thumbnailView != null) {
			thumbnailView.setImageBitmap(null);
		}
		item = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share_gallery_experience:
				shareExperience();
				break;
			case R.id.experience_title:
			case R.id.experience_description:
				// In grid rows a title or description tap toggles details; otherwise control falls
				// into the thumbnail case and opens the experience.
				if (itemViewType == ViewDisplayType.GRID.getItemViewType()) {
					toggleMoreDetailsVisibility();
					break;
				}
			case R.id.experience_thumbnail:
				// fall through is intended
				loadExperience();
				break;
			case R.id.open_qr_code:
				openQRCodeView();
				break;
			case R.id.bookmark_gallery_experience:
				bookmarkExperience();
				break;
			default:
				break;
		}
	}

	protected void loadExperience() {
		activity.loadExperienceFromExperiencesUI(item.getUrl(), false);
	}

	protected void shareExperience() {
		Intent shareIntent = IntentFactory.createExperienceShareIntent(item.getTitle(), item.getUrl(), activity);
		activity.startActivity(shareIntent);
	}

	protected void openQRCodeView() {
		try {
			AlertDialog dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).setView(R.layout.qr_code_dialog).setCancelable(false).show();

			// The QR code encodes a deep link built from the experience URL, not the raw URL.
			String computedURL = MainActivity.AppLinkCommand.viewExperience.computeDeepLinkUrl(item.getUrl());
			Bitmap bitmap = TGXUtils.getQRCodeBitmap(computedURL, QR_CODE_WIDTH, QR_CODE_HEIGHT);
			ImageView qrView = dialog.findViewById(R.id.qr_code_image_view);
			qrView.setImageBitmap(bitmap);

			Button closeButton = dialog.findViewById(R.id.qr_close_button);
			closeButton.setOnClickListener(v -> TGXUtils.dismissAlertDialog(activity, dialog));
		} catch (WriterException ex) {
			log.log(ERROR, "Error generating QR code for %s : %s", item.getUrl(), ex);
		}
	}
	
	protected void bookmarkExperience() {
		BookmarksHelper bookmarkHelper = BookmarksHelper.getInstance(activity);
		boolean alreadyBookmarked = item.isBookmarked();
		
		// add or remove bookmark
		if (alreadyBookmarked) {
			bookmarkHelper.removeBookmark(item.getUrl(), true);
		}
		else {
			bookmarkHelper.addBookmark(item, getThumbnailType());
		}
		
		// update ui
		item.setIsBookmarked(!alreadyBookmarked);
		updateBookmarkView();
	}
	
	protected void updateBookmarkView() {
		if (bookmarkView != null) {
			boolean isBookmarked = item.isBookmarked();
			bookmarkView.setImageResource(isBookmarked ? R.drawable.bookmark_green_filled : R.drawable.bookmark_green);
			// Passes true so the bookmark button also gets a tooltip where the platform supports
			// it.
			setVoiceActiveContentDescription(bookmarkView, TGXUtils.getString(bookmarkView.getContext(), isBookmarked ? R.string.delete_bookmark : R.string.bookmark_experience), true);
		}
	}

	protected boolean isBookmarkingSupportedForViewType() {
		return true;
	}

	/**
	 * Toggles the visibility to display more details about the experience - such as the more detailed text.
	 */
	private void toggleMoreDetailsVisibility() {
		// toggle the status
		item.setMoreDetailsVisible(!item.isMoreDetailsVisible());

		applyTitleMarquee();
		float[] translationAndAlpha = getTitleLayoutTranslationAndAlpha();
		// The RealWear path applies the values at once and does not call updateVoiceCommands; only
		// the animated path refreshes voice commands.
		if (TGXUtils.isOnRealWearDevice()) {
			// On the RealWear device the values are applied without animation.
			titleLayoutView.setTranslationY(translationAndAlpha[0]);
			titleLayoutView.setAlpha(translationAndAlpha[1]);
		}
		else {
			// now do the actual animation
			titleLayoutView.animate().translationY(translationAndAlpha[0]).alpha(translationAndAlpha[1]).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					activity.updateVoiceCommands();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					activity.updateVoiceCommands();
				}
			});
		}
	}
	
	/**
	 * Shifts the baseline by a fraction of the font ascent.
	 */
	private static final class BaselineShiftSpan extends MetricAffectingSpan {
		private final float ratio;
		
		BaselineShiftSpan(float ratio) {
			this.ratio = ratio;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			// Ascent is negative, so the shift is negative and raises the text. For example, an
			// ascent of -40 px with a ratio of 0.175 gives a shift of -7.
			int shift = (int)(tp.ascent() * ratio);
			tp.baselineShift += shift;
		}
		
		@Override
		public void updateMeasureState(TextPaint tp) {
		    // Applied in the measure pass too, so line metrics account for the shifted text.
		    int shift = (int)(tp.ascent() * ratio);
			tp.baselineShift += shift;
		}
	}

	/**
	 * Runs the runner with a null result; the constructor links runner.future back to this task so
	 * run() can check for cancellation.
	 */
	private static final class ImageTask extends FutureTask<Void> {
		private final ImageRunner imageRunner;

		ImageTask(ImageRunner imageRunner) {
			super(imageRunner, null);
			this.imageRunner = imageRunner;
			imageRunner.future = this;
		}

		@Override
		public boolean cancel(boolean interrupt) {
			// Logs only when the cancel took effect, not when the task was already done or
			// cancelled.
			boolean cancelled = super.cancel(interrupt);
			if (cancelled) {
				log.log(DEBUG, "Cancelled thumbnail task %s; interrupt=%s", imageRunner.item.getThumbnailUrl(), interrupt);
			}
			
			return cancelled;
		}
	}

	/**
	 * An inner class, so it uses the holder's thumbnailView, activity and getThumbnailType. Its
	 * own item, captured at creation, hides the holder's field, so the holder rebinding to another
	 * item does not change what the runner loads.
	 */
	protected final class ImageRunner implements Runnable {
		Future<?> future;
		private final ExperienceItem item;

		ImageRunner(ExperienceItem item) {
			this.item = item;
			thumbnailView.setTag(this);
		}

		void cancel() {
			// true interrupts the worker if it is running; clearing the tag makes the pending UI
			// callback a no-op.
			future.cancel(true);
			thumbnailView.setTag(null);
		}

		@Override
		public void run() {
			ThumbnailUtils thumbUtils = ThumbnailUtils.getInstance(activity);
			ThumbnailType type = getThumbnailType();
			// Decides whether the thumbnail is read from and saved to local storage or kept only
			// in the memory cache.
			boolean localCaching = thumbUtils.hasLocalStorage(type);
			
			String experienceUrl = item.getUrl();
			String thumbnailUrl = item.getThumbnailUrl();
			Bitmap thumbnailBitmap = null;

			if (item.isForceThumbnailRefresh()) {
				// A forced refresh evicts the image-cache entry before any lookup.
				ImageCache.getInstance().removeBitmap(thumbnailUrl);
			}

			if (localCaching) {
				// we will look in local-storage first. If it is present, then no further work needs to be done.
				thumbnailBitmap = item.isForceThumbnailRefresh() ? null : thumbUtils.loadThumbnailFromLocalStorage(experienceUrl, type, thumbnailUrl);
			} else {
				// check in the in-memory cache directly to avoid downloading the image again.
				thumbnailBitmap = thumbUtils.getThumbnailFromInMemoryCache(thumbnailUrl);
			}

			// not found? download it
			if (thumbnailBitmap == null) {
				// Checked before the costly download. Thread.interrupted also clears the interrupt
				// flag, which is why cancellation is checked as well.
				if (Thread.interrupted() || future.isCancelled()) {
					return;
				}
				
				log.log(DEBUG, "Downloading thumbnail for %s %s from %s...", type, experienceUrl, thumbnailUrl);
				Size maxThumbnailSize = ExperienceThumbnailView.getMaximumThumbnailSize();
				try {
					thumbnailBitmap = TGXUtils.getBitmap(activity, thumbnailUrl, 2097152L, maxThumbnailSize.getWidth(), maxThumbnailSize.getHeight(), item.isForceThumbnailRefresh());
				} catch (ImageFormatNotSupportedException e) {
					log.log(ERROR, "Image format not supported for thumbnail");
				}

				if (thumbnailBitmap != null) {
					// Checked again after the download so a cancelled task caches nothing.
					if (Thread.interrupted() || future.isCancelled()) {
						return;
					}
					
					log.log(DEBUG, "Downloaded thumbnail for %s %s from %s", type, experienceUrl, thumbnailUrl);
					if (localCaching) {
						// save thumbnail to file in the background
						thumbUtils.saveThumbnailToLocalStorageAsync(experienceUrl, type, thumbnailUrl, thumbnailBitmap, true);

						thumbUtils.updateThumbnailInMemoryCache(thumbnailUrl, thumbnailBitmap);
					} else {
						// put it in the in-memory cache
						thumbUtils.addThumbnailToInMemoryCache(thumbnailUrl, thumbnailBitmap);
					}
				} else {
					log.log(DEBUG, "Thumbnail could not be downloaded for %s %s from %s", type, experienceUrl, thumbnailUrl);
				}
			}

			// The last cancellation check before the item or the UI is touched.
			if (Thread.interrupted() || future.isCancelled()) {
				return;
			}
			
			if (thumbnailBitmap == null){
				// thumbnail failed to load - record this as an error
				item.setThumbnailLoadFailed(true);
			}

			// An effectively final copy is needed for capture in the lambda.
			Bitmap bitmapToApply = thumbnailBitmap;
			activity.runOnUiThread(()-> {
				// Applies only if the view's tag is still this runner. A cancelled runner or a
				// view rebound to another item has a different tag, so a stale bitmap is never
				// shown.
				if (thumbnailView.getTag() == getTagObject()) {
					if (bitmapToApply != null) {
						applyThumbnail(bitmapToApply);
					} else {
						String msg = TGXUtils.getString(activity, R.string.thumbnail_loading_error_label);
						applyEmptyThumbnail(msg);
					}
					// Clears the tag so the next applyThumbnail treats the view as having no
					// runner.
					thumbnailView.setTag(null);
				}
			});
		}

		/**
		 * Compared by identity with the view's tag.
		 */
		Object getTagObject(){
			return this;
		}
	}

	/**
	 * Static, so it affects every holder's loads. Queued tasks are cancelled without interrupt and
	 * running ones with interrupt. Tags are not cleared here; a later handleExistingRunner sees
	 * the future as done, because cancelled counts as done, and clears the tag.
	 */
	static void cancelThumbnailLoading() {
		// cancel all tasks waiting in the queue.
		BlockingQueue<Runnable> queue = executor.getQueue();
		if(!queue.isEmpty()){
			List<Runnable> remainingTasks = new ArrayList<>();
			queue.drainTo(remainingTasks);
			// The cast holds because only ImageTask instances are submitted to this executor.
			for (Runnable r : remainingTasks) {
				((Future<?>)r).cancel(false);
			}
		}
		
		// running tasks we interrupt.
		Collection<Runnable> runningTasks = executingTasks;
		if (!runningTasks.isEmpty()) {
			Iterator<Runnable> tasks = runningTasks.iterator();
			while (tasks.hasNext()) {
				((Future<?>)tasks.next()).cancel(true);
				// Removing the entry here means afterExecute later removes an already-absent
				// entry, which has no effect.
				tasks.remove();
			}
		}
	}
}

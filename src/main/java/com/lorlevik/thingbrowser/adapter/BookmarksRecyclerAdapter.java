/*
 * Feeds the bookmarks screen with BookmarkViewHolder rows that keep a reference back to this
 * adapter. It keys each row by its bookmark id and also refreshes when BookmarksDao reports
 * changed data.
 */
package com.lorlevik.thingbrowser.adapter;

import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.database.BookmarksDao;
import com.lorlevik.thingbrowser.fragments.BookmarksFragment;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;

/**
 * RecyclerView adapter for the {@link BookmarksFragment}.
 */
public final class BookmarksRecyclerAdapter extends ExperiencesRecyclerAdapter<BookmarkViewHolder> {

	public BookmarksRecyclerAdapter(MainActivity activity, BookmarksFragment bookmarksFragment, ViewDisplayType viewDisplayType) {
		super(activity, bookmarksFragment, ThumbnailUtils.ThumbnailType.Bookmark, viewDisplayType);
		// Stable ids let RecyclerView match rows across reloads by bookmark id instead of by
		// position.
		setHasStableIds(true);
	}

	@Override
	protected BookmarkViewHolder newExperienceViewHolder(View itemView, int viewType) {
		return new BookmarkViewHolder(activity, this, itemView, viewType);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public boolean shouldRefresh() {
		// A reload is reported when the base adapter wants one or when BookmarksDao reports its
		// data as dirty.
		return super.shouldRefresh() || BookmarksDao.isDirty();
	}
}

/*
 * Stand-in for the ShowcaseView library (package com.espian.showcaseview), which no registry
 * serves. show() lays the first item's overlay over the activity; its OK button removes it and
 * shows the next one, and after the last one the listener is told.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ShowcaseViews {

	public interface OnShowcaseAcknowledged {
		void onShowCaseAcknowledged(ShowcaseView showcaseView);
	}

	/**
	 * The item's id, type and scale place the highlight in the library; this overlay has none.
	 */
	public static class ItemViewProperties {
		private final int titleResId, messageResId;

		public ItemViewProperties(int id, int titleResId, int messageResId, float scale) {
			this(id, titleResId, messageResId, 0, scale);
		}

		public ItemViewProperties(int id, int titleResId, int messageResId, int itemType, float scale) {
			this.titleResId = titleResId;
			this.messageResId = messageResId;
		}
	}

	private final Activity activity;
	private final int layoutId;
	private final OnShowcaseAcknowledged listener;
	private final ArrayList<ItemViewProperties> items = new ArrayList<ItemViewProperties>();

	public ShowcaseViews(Activity activity, int layoutId, OnShowcaseAcknowledged listener) {
		this.activity = activity;
		this.layoutId = layoutId;
		this.listener = listener;
	}

	public void addView(ItemViewProperties properties) {
		items.add(properties);
	}

	public void show() {
		if (items.isEmpty())
			return;
		ItemViewProperties item = items.remove(0);
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		final ShowcaseView view = (ShowcaseView) LayoutInflater.from(activity).inflate(layoutId, content, false);
		view.setContent(item.titleResId, item.messageResId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.removeView(view);
				if (items.isEmpty())
					listener.onShowCaseAcknowledged(view);
				else
					show();
			}
		});
		content.addView(view);
	}
}

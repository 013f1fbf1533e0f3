/*
 * Builds the panel anew on each show from the items added so far: a scrollable column of rows over
 * a half-transparent overlay that covers the activity's content view. The overlay field is the
 * shared state. show does nothing while it is set, and hide removes it and clears it, so items
 * added while the menu is open appear only on the next show.
 */
package com.meldezo.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu panel that slides in from the left over the activity and lists its items.
 * A tap on an item hides the menu and reports the item's id; a tap beside it only hides it.
 */
public class SlideMenu {

	public static class SlideMenuItem {
		public int id;
		public Drawable icon;
		public String label;
	}

	private final Activity act;
	private final SlideMenuInterface.OnSlideMenuItemClickListener callback;
	private final int slideDuration;
	private final ArrayList<SlideMenuItem> menuItemList = new ArrayList<SlideMenuItem>();
	private Typeface font;
	private FrameLayout overlay;

	public SlideMenu(Activity act, int menuResource, SlideMenuInterface.OnSlideMenuItemClickListener callback, int slideDuration) {
		this.act = act;
		this.callback = callback;
		this.slideDuration = slideDuration;
	}

	public void setFont(Typeface font) {
		this.font = font;
	}

	public void addMenuItem(SlideMenuItem item) {
		menuItemList.add(item);
	}

	public void show() {
		if (overlay != null) {
			return;
		}

		// The panel takes three quarters of the screen width, for example 810 px on a 1080 px
		// display, and the slide-in starts that far to the left.
		int panelWidth = act.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		LinearLayout list = new LinearLayout(act);
		list.setOrientation(LinearLayout.VERTICAL);
		for (final SlideMenuItem item : menuItemList) {
			TextView row = new TextView(act);
			row.setText(item.label);
			row.setTextColor(Color.WHITE);
			row.setTypeface(font);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(24, 24, 24, 24);
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			row.setCompoundDrawablePadding(24);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu is hidden before the callback runs, so the listener finds it closed
					// and may open it again.
					hide();
					callback.onSlideMenuItemClick(item.id);
				}
			});
			list.addView(row);
		}

		ScrollView panel = new ScrollView(act);
		panel.setBackgroundColor(act.getResources().getColor(R.color.dark_grey));
		panel.addView(list);

		overlay = new FrameLayout(act);
		overlay.setBackgroundColor(0x88000000);
		// Taps that no row takes reach the overlay and close the menu.
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		overlay.addView(panel, new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		((ViewGroup) act.findViewById(android.R.id.content)).addView(overlay,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TranslateAnimation slideIn = new TranslateAnimation(-panelWidth, 0, 0, 0);
		slideIn.setDuration(slideDuration);
		panel.startAnimation(slideIn);
	}

	private void hide() {
		// The null check makes a second hide do nothing.
		if (overlay != null) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
			overlay = null;
		}
	}
}

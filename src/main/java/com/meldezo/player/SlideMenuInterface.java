/*
 * Callback type for reporting which slide-menu item id was clicked.
 */
package com.meldezo.player;

public interface SlideMenuInterface {
	public interface OnSlideMenuItemClickListener {
		public void onSlideMenuItemClick(int itemId);
	}
}

/*
 * Tracks one touch on a ListView. ACTION_DOWN finds the row under the finger, ACTION_MOVE drags it
 * sideways once the finger passes the touch slop, and ACTION_UP or ACTION_CANCEL puts it back and
 * ends the gesture. mPaused, set by the scroll listener, stops new swipes while the list is
 * dragged.
 */
package com.meldezo.player;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of a ListView be swiped sideways: a swipe across more than half the row's width
 * dismisses it through the callback; a shorter one puts the row back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	private final int mSlop;
	private final ListView mListView;
	private final OnDismissCallback mCallback;

	/**
	 * Raw screen coordinates keep the row's own translation from changing the measured distance.
	 */
	private float mDownX;
	private int mDownPosition;
	private View mDownView;
	private boolean mSwiping;
	private boolean mPaused;

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		mListView = listView;
		mCallback = callback;
	}

	/** Swipes are not looked for while the list scrolls. */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on down leaves the list free to treat the touch as a tap or a
				// scroll until a swipe is seen.
				if (mPaused) {
					return false;
				}
				Rect rect = new Rect();
				for (int i = 0; i < mListView.getChildCount(); i++) {
					View child = mListView.getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
						mDownView = child;
						mDownX = motionEvent.getRawX();
						mDownPosition = mListView.getPositionForView(child);
						break;
					}
				}
				return false;

			case MotionEvent.ACTION_MOVE:
				if (mDownView == null) {
					return false;
				}
				float deltaX = motionEvent.getRawX() - mDownX;
				if (Math.abs(deltaX) > mSlop) {
					mSwiping = true;
					// Once swiping starts, the list stops intercepting, so its scrolling cannot
					// take over the gesture.
					mListView.requestDisallowInterceptTouchEvent(true);
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
				}
				return mSwiping;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean wasSwiping = mSwiping;
				if (mDownView != null && mSwiping) {
					mDownView.setTranslationX(0);
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
							&& Math.abs(motionEvent.getRawX() - mDownX) > mDownView.getWidth() / 2) {
						mCallback.onDismiss(mListView, new int[] { mDownPosition });
					}
				}
				mDownView = null;
				mSwiping = false;
				return wasSwiping;
		}
		return false;
	}
}

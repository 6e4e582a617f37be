/*
 * A vertical LinearLayout that shows five rows from a WheelViewAdapter, with the current item in
 * the middle. setCurrentItem clamps the index, rebuilds the rows and notifies listeners of a
 * change. Touch drags are turned into index steps of whole row heights. An adapter must be set
 * before setCurrentItem is called or any drag happens.
 */
package cn.galnevel.plus.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.galnevel.plus.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：显示当前项及其上下各两项，上下拖动改变当前项
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;
	private static final int ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final int itemHeight;
	private float lastTouchY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Rows are 40 dp high, for example 80 px at density 2.
		itemHeight = (int) (ITEM_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// This re-clamps the current index against the new adapter's size, which is how a shorter
		// month pulls the day wheel back.
		setCurrentItem(currentItem);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项，超出范围时取最近的一项；值变化时通知侦听器
	 */
	public void setCurrentItem(int index) {
		// With zero items this still gives 0. Rows are always rebuilt, but listeners fire only
		// when the index actually changes.
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		int old = currentItem;
		currentItem = index;
		buildItems();
		if (old != index) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void buildItems() {
		removeAllViews();
		// Rows run from current minus 2 to current plus 2. Out-of-range rows are blank
		// placeholders, so the current item stays centred; item 0, for example, gets two blank
		// rows above it.
		for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
			View item = i >= 0 && i < viewAdapter.getItemsCount()
					? viewAdapter.getItem(i, null, this) : viewAdapter.getEmptyItem(null, this);
			item.setAlpha(i == currentItem ? 1f : 0.4f);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// 向上拖动一项的高度，当前项加一
			int steps = (int) ((lastTouchY - event.getY()) / itemHeight);
			if (steps != 0) {
				lastTouchY -= steps * itemHeight;
				setCurrentItem(currentItem + steps);
			}
			break;
		}
		return true;
	}
}

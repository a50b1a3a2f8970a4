// Part of the SwipeMenuListView stand-in: one list row, holding the adapter's row view over its swipe menu.
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/** Opening the row moves the row view left by the menu's width and shows the menu buttons at the right end. */
class SwipeMenuLayout extends FrameLayout {
	private final LinearLayout menuView;
	private int menuWidth;
	private View content;
	private int position;

	SwipeMenuLayout(final SwipeMenuListView listView, final SwipeMenu menu) {
		super(listView.getContext());
		menuView = new LinearLayout(getContext());
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			SwipeMenuItem item = items.get(i);
			ImageView button = new ImageView(getContext());
			button.setBackground(item.getBackground());
			button.setImageResource(item.getIcon());
			button.setScaleType(ImageView.ScaleType.CENTER);
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.onMenuItemClick(SwipeMenuLayout.this, menu, index);
				}
			});
			menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			menuWidth += item.getWidth();
		}
		menuView.setVisibility(INVISIBLE);
		addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
	}

	void setContent(View view) {
		if (view == content) {
			return;
		}
		if (content != null) {
			removeView(content);
		}
		content = view;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
	}

	View getContent() {
		return content;
	}

	int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}

	boolean hasMenu() {
		return menuWidth > 0;
	}

	/** Whether x (in the list's coordinates) falls on the menu of this row while it is open. */
	boolean isOnMenu(float x) {
		return x >= getRight() - menuWidth;
	}

	void setOpen(boolean open) {
		content.setTranslationX(open ? -menuWidth : 0);
		menuView.setVisibility(open ? VISIBLE : INVISIBLE);
	}
}

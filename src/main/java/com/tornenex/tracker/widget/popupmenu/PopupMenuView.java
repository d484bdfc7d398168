/*
 * Items and settings are gathered through setters, and show builds the view tree anew each time.
 * The tree is a white vertical layout holding an optional bold header and a ListView of the item
 * titles. List positions follow the order of add, which is how a click maps back to its
 * PopupMenuItem. A single TorneNexPopupWindow is made in the constructor, given the dismiss
 * listener there, and reused by every show.
 */
package com.tornenex.tracker.widget.popupmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.tracker.view.TorneNexPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Titled menu in a popup window across the screen width. Choosing a row closes the popup (which
 * tells the dismiss listener) and then reports the row to the item listener. A tap outside or
 * back closes it without a choice.
 */
public class PopupMenuView {

	public interface OnItemSelectedListener {
		void onItemSelected(PopupMenuItem item);
	}

	/** Told when the popup closes, whatever closed it. */
	public interface setOnDismissListener {
		void OnDismiss();
	}

	private final Context mContext;
	private final TorneNexPopupWindow mPopupWindow;
	/**
	 * Kept in add order, so list position i is mItems.get(i). Items are never removed, so anything
	 * added after a show also appears in the next show.
	 */
	private final List<PopupMenuItem> mItems = new ArrayList<PopupMenuItem>();
	private String mHeaderTitle;
	/**
	 * Either WRAP_CONTENT or a pixel height. show uses it to choose how the list is laid out.
	 */
	private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private OnItemSelectedListener mOnItemSelectedListener;

	/** context must be an activity; listener may be null. */
	public PopupMenuView(Context context, setOnDismissListener listener) {
		mContext = context;
		mPopupWindow = new TorneNexPopupWindow(context);
		mPopupWindow.setListener(listener);
	}

	public void setHeaderTitle(String title) {
		mHeaderTitle = title;
	}

	public void add(int itemId, String title) {
		mItems.add(new PopupMenuItem(itemId, title));
	}

	/** Height of the popup in pixels; by default it wraps its rows. */
	public void setHeight(int height) {
		mHeight = height;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/** Shows the menu at the top of the screen when atTop is true, otherwise at the bottom. */
	public void show(boolean atTop) {
		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		if (mHeaderTitle != null) {
			TextView header = new TextView(mContext);
			header.setText(mHeaderTitle);
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setTextColor(Color.DKGRAY);
			header.setBackgroundColor(Color.rgb(230, 230, 230));
			header.setPadding(pad, pad, pad, pad);
			content.addView(header);
		}
		List<String> titles = new ArrayList<String>();
		for (PopupMenuItem item : mItems) {
			titles.add(item.getTitle());
		}
		ListView listView = new ListView(mContext);
		listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is closed before the item listener runs.
				mPopupWindow.dismiss();
				if (mOnItemSelectedListener != null) {
					// position indexes the same list the titles were copied from, so the item
					// matches the clicked row.
					mOnItemSelectedListener.onItemSelected(mItems.get(position));
				}
			}
		});
		// With a fixed popup height, the list gets height 0 and weight 1. It then fills whatever
		// the header leaves and scrolls the rest. With WRAP_CONTENT it takes its natural height.
		content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				mHeight == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, 1));

		mPopupWindow.setContentView(content);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(mHeight);
		// Focusable lets the popup receive the back key. Outside-touchable together with a
		// background drawable lets a tap outside close it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// The cast needs an Activity context. Its decor view only serves as the parent for
		// showAtLocation.
		View anchor = ((Activity) mContext).getWindow().getDecorView();
		// With zero offsets, the full-width popup sits flush against the top or bottom edge.
		mPopupWindow.showAtLocation(anchor, atTop ? Gravity.TOP : Gravity.BOTTOM, 0, 0);
	}
}

/*
 * Popup window that calls an optional PopupMenuView dismiss listener before closing itself.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.widget.PopupWindow;

import com.tornenex.tracker.widget.popupmenu.PopupMenuView;

public class TorneNexPopupWindow extends PopupWindow {

	private  PopupMenuView.setOnDismissListener listener;
	public TorneNexPopupWindow(Context context) {
	}
	@Override
	public void dismiss() {
		// The listener runs before super.dismiss, while the window is still showing. With no
		// listener set, dismissal proceeds unchanged.
		if(listener!=null){
			listener.OnDismiss();
		}		
		super.dismiss();
	}
	
	public PopupMenuView.setOnDismissListener getListener() {
		return listener;
	}
	public void setListener(PopupMenuView.setOnDismissListener listener) {
		this.listener = listener;
	}
}

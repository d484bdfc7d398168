/*
 * Lists the active watch's valid fences from the buddy's stored list, then refreshes them with
 * GetFenceAynsc, whose reply makes the adapter reread them. A delete goes from the row button
 * through handler message 11, a confirm dialog and SendDeleteFenceAynsc to message 12, which has
 * the adapter drop the fence. Adding clears the stored modify fence, broadcasts the start of fence
 * mode and closes this screen; the finish broadcast closes it from elsewhere. Both requests share
 * the progress dialog, and any of their replies dismisses it.
 */
package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.GetFenceAynsc;
import com.tornenex.tracker.asynchttp.SendDeleteFenceAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.FenceList;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.model.FencesListAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

/**
 * 电子围栏: the active watch's fences, fetched again when the screen opens. Adding, editing and
 * viewing a fence happen on the map (fence mode), so those send their broadcast and this screen
 * closes on tracker.action.finishfenceactivity; deleting is done here.
 */
public class FenceActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backBtn;
	private Button addBtn;
	private ListView listView;
	private TextView emptyTv;
	private FencesListAdapter adapter;

	/**
	 * Registered in onCreate and removed in onDestroy; any broadcast with the finish action closes
	 * this screen.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * GetFenceAynsc answers 9 (the buddy's fences are stored), SendDeleteFenceAynsc 12; 1 is an
	 * error with its text. The adapter's delete button posts 11 with the row.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				Toast.makeText(FenceActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 9:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				// The adapter rereads the stored fences, and the empty note follows its new count.
				adapter.dataChanged();
				showEmpty();
				break;
			case 11:
				// This only asks for confirmation; nothing is sent until OK is pressed.
				showDeleteDialog((Integer) msg.obj);
				break;
			case 12:
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				// No row is passed, so the adapter itself decides which fence it drops.
				adapter.deleteFence();
				showEmpty();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fence);
		TorneNexApplication.getInstance().addActivity(this);
		backBtn = (ImageButton) findViewById(R.id.iv_back);
		addBtn = (Button) findViewById(R.id.fence_add_btn);
		listView = (ListView) findViewById(R.id.fence_lv);
		emptyTv = (TextView) findViewById(R.id.fence_none_tv);
		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);

		// Stays empty when there is no watch or no stored fence list, so the screen opens with the
		// empty note.
		ArrayList<Fence> fences = new ArrayList<Fence>();
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null && buddy.getFencesList() != null) {
			// The stored fences are shown at once, before the refresh comes back.
			fences = buddy.getFencesList().getAllValidFences();
		}
		adapter = new FencesListAdapter(fences, this, handler);
		listView.setAdapter(adapter);
		showEmpty();

		registerReceiver(finishReceiver, new IntentFilter("tracker.action.finishfenceactivity"));
		getFences();
	}

	private void showEmpty() {
		emptyTv.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void getFences() {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy buddy = TorneNexTool.getActiveBuddy();
		// With no account or no watch, there is no request and no dialog.
		if (qq == null || buddy == null) {
			return;
		}
		showProgress(R.string.getting_fences);
		new GetFenceAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), handler, this).start();
	}

	private void deleteFence(int position) {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (qq == null || buddy == null) {
			return;
		}
		// The fence's own index is sent, not the row position.
		int fenceIndex = ((Fence) adapter.getItem(position)).getIndex();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "delete fence " + fenceIndex);
		showProgress(R.string.deleting_fence);
		new SendDeleteFenceAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), fenceIndex, handler, this).start();
	}

	private void showProgress(int messageId) {
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(messageId), 30, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils pDialog) {
						Toast.makeText(pDialog.getmCurContext(), R.string.request_timeout, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void showDeleteDialog(final int position) {
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(getString(R.string.delete_fence_prompt))
				.setButtonLeftText(getString(R.string.ok_string))
				.setButtonRightText(getString(R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the position captured when the dialog was opened.
						deleteFence(position);
						dialog.dismiss();
					}
				}).setButtonRightClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/** A new fence starts on the map at the watch's last position (MapViewFragment). */
	private void addFence() {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy == null) {
			return;
		}
		// Only an admin may add a fence; anyone else gets a toast and stays on this screen.
		if (!buddy.isAdmin()) {
			Toast.makeText(this, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
			return;
		}
		FenceList fenceList = buddy.getFencesList();
		// With no stored fence list nothing happens, and the screen stays open.
		if (fenceList != null) {
			// Drops a fence left from an earlier edit or view, so the map gets a new one.
			fenceList.clearModifyFence();
			sendBroadcast(new Intent("tracker.action.startaddfence"));
			// The map takes over from here, and this screen is not kept.
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
		} else if (v == addBtn) {
			addFence();
		}
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		unregisterReceiver(finishReceiver);
		// Pending replies and delete prompts are dropped, so no dialog opens on a destroyed
		// screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}

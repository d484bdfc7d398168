/*
 * Lists the friends of the active watch and lets the user delete one. onCreate binds the list to
 * FriendAdapter and calls getFriends. GetFriendAynsc stores the result on the active Buddy and
 * posts to handler, which copies the Buddy's friends into the shared friends array that the
 * adapter reads, then redraws the list. A delete passes through a confirm dialog and
 * SendDeleteFriendAynsc, and on success returns to getFriends, so the list always comes from a new
 * fetch and is never edited locally. Each request opens a progress dialog, which the handler
 * closes on any reply.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.GetFriendAynsc;
import com.tornenex.tracker.asynchttp.SendDeleteFriendAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友: the friends the active watch has made with other watches. Fetched from the server when the
 * screen opens; one can be deleted, after which the list is fetched again.
 */
public class FriendshipActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backBtn;
	private ListView listView;
	private TextView emptyTv;
	private FriendAdapter adapter;
	/**
	 * Starts empty so the adapter can count zero rows before the first reply arrives. The handler
	 * replaces the whole array on message 3 and never edits it in place.
	 */
	private JSONArray friends = new JSONArray();

	/** GetFriendAynsc answers 3 (the buddy's friends are stored), SendDeleteFriendAynsc 7; 1 is an error. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first for every message, unknown ones included, so the dialog of either
			// request closes whatever the answer.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			switch (msg.what) {
			case 1:
				// The delete request gives a string resource id or a string.
				String error = msg.obj instanceof Integer ? getString((Integer) msg.obj) : (String) msg.obj;
				Toast.makeText(FriendshipActivity.this, error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Buddy buddy = TorneNexTool.getActiveBuddy();
				// With no active buddy, the previous array stays and the list is only redrawn.
				if (buddy != null) {
					friends = buddy.getFriends();
				}
				adapter.notifyDataSetChanged();
				// The empty text is shown only after a fetch has answered, not while the first
				// request is still running.
				emptyTv.setVisibility(friends.length() == 0 ? View.VISIBLE : View.GONE);
				break;
			case 7:
				Toast.makeText(FriendshipActivity.this, (Integer) msg.obj, Toast.LENGTH_SHORT).show();
				// Fetches again so the deleted friend drops out of the server's list; the row is
				// never removed locally.
				getFriends();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendship);
		TorneNexApplication.getInstance().addActivity(this);
		backBtn = (ImageButton) findViewById(R.id.iv_back);
		listView = (ListView) findViewById(R.id.friendship_lv);
		emptyTv = (TextView) findViewById(R.id.friendship_none_tv);
		backBtn.setOnClickListener(this);
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);
		getFriends();
	}

	private void getFriends() {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy buddy = TorneNexTool.getActiveBuddy();
		// Without a logged-in account and an active watch, nothing is sent and no progress dialog
		// is opened.
		if (qq == null || buddy == null) {
			return;
		}
		showProgress(R.string.getting_friendship);
		new GetFriendAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), handler, this).start();
	}

	private void deleteFriend(String friendId) {
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (qq == null || buddy == null) {
			return;
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "delete friend " + friendId);
		showProgress(R.string.deleting_friend);
		new SendDeleteFriendAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getIndex(),
				buddy.getRole(), friendId, handler, this, buddy).start();
	}

	private void showProgress(int messageId) {
		// The handler dismisses this dialog on any reply. If no reply comes in time, the listener
		// only shows the timeout toast.
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(messageId), 30, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils pDialog) {
						Toast.makeText(pDialog.getmCurContext(), R.string.request_timeout, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void showDeleteDialog(final String friendId) {
		// The left button confirms and the right one cancels. Both dismiss the dialog, and
		// confirming starts the delete before the dialog closes.
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(getString(R.string.delete_friend_prompt))
				.setButtonLeftText(getString(R.string.ok_string))
				.setButtonRightText(getString(R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteFriend(friendId);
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

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			// Passing 0 as the enter animation shows the screen below without an animation while
			// this one slides out.
			overridePendingTransition(0, R.anim.activity_bottom_out);
		}
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		// Drops replies still queued, so the handler no longer touches the list or shows toasts
		// once the screen is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private class FriendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return friends.length();
		}

		@Override
		public Object getItem(int position) {
			return friends.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and then reused, so every view below is set again for
				// each position.
				convertView = LayoutInflater.from(FriendshipActivity.this).inflate(R.layout.friendship_item, null);
			}
			final JSONObject friend = friends.optJSONObject(position);
			TextView nameTv = (TextView) convertView.findViewById(R.id.friend_name_tv);
			TextView phoneTv = (TextView) convertView.findViewById(R.id.friend_phone_tv);
			Button deleteBtn = (Button) convertView.findViewById(R.id.friend_delete_btn);
			if (friend != null) {
				// The name arrives Base64-encoded under "N" and is decoded before it is shown;
				// "PN" is shown as it is.
				nameTv.setText(TorneNexTool.getdecodeBase64(friend.optString("N")));
				phoneTv.setText(friend.optString("PN"));
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The "I" value of this row's friend is what the delete request sends,
						// once the user confirms.
						showDeleteDialog(friend.optString("I"));
					}
				});
			}
			return convertView;
		}
	}
}

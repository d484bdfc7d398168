/*
 * Shows the chat history with the active watch and keeps it in the `chats` list, oldest first,
 * which `ChatCellAdapter` displays. `onCreate` loads the newest page and registers a receiver for
 * the IO chat broadcasts. Every chat that reaches the screen goes through `addOrUpdateChat`:
 * broadcast chats for the active watch do, and so does a finished voice recording, just before
 * `IOLoader` sends it. Row actions come back from the adapter as handler messages whose `obj` is
 * the row position. `shownCount` is the limit used on every reload, so each add or delete of a row
 * adjusts it together with `chats`.
 */
package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.ChatCellAdapter;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.SoundMeter;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * 聊天: the voice and photo chats with the active watch, kept in the database (newest page first,
 * older pages when scrolled to the top). Holding the talk button records a voice message, which the
 * IO channel sends; received and offline messages arrive as the IO chat broadcasts, and an offline
 * file is downloaded from its server path when tapped.
 */
public class ChatsActivity extends BaseActivity implements View.OnClickListener, SoundMeter.MediaRecorderCallBack {

	/**
	 * Rows fetched per page: the first load asks for this many, and each load at the top of the
	 * list raises `shownCount` by this much.
	 */
	private static final int PAGE_SIZE = 20;
	/** Width of the stored thumbnail of a downloaded photo. */
	private static final int NAIL_WIDTH = 160;

	/**
	 * The IO chat events the receiver listens for; `onCreate` passes each one through
	 * `GlobalAction.ActionCreator`, so a broadcast is only received if its action was built the
	 * same way.
	 */
	private static final String[] CHAT_ACTIONS = {
			GlobalAction.IO_ACTION.SEND_CHAT_INIT, GlobalAction.IO_ACTION.SEND_CHAT_OFFLINE,
			GlobalAction.IO_ACTION.SEND_CHAT_IO_SUCCESS, GlobalAction.IO_ACTION.SEND_CHAT_SUCCESS,
			GlobalAction.IO_ACTION.SEND_CHAT_FAILED, GlobalAction.IO_ACTION.RECEIVE_CHAT_INIT,
			GlobalAction.IO_ACTION.RECEIVE_CHAT_SEGMENT, GlobalAction.IO_ACTION.RECEIVE_CHAT_SEGMENT_FINISH,
			GlobalAction.IO_ACTION.RECEIVE_CHAT_SUCCESS, GlobalAction.IO_ACTION.RECEIVE_CHAT_FAILED,
			GlobalAction.IO_ACTION.RECEIVE_CHAT_TIMEOUT };

	private ImageButton backBtn, delAllBtn;
	private TextView titleTv, recordingTv;
	private ListView listView;
	private Button talkBtn;

	/**
	 * Oldest first, newest at the bottom; `loadChats` replaces the whole list, so every reload is
	 * followed by `adapter.update`.
	 */
	private List<Chat> chats;
	/**
	 * Limit passed to the database on reload; when the last load returned fewer rows than this, no
	 * older rows exist. Example: 20 of 20 shown, a scroll to the top sets 40, the database returns
	 * 27, and 27 < 40 stops further page loads.
	 */
	private int shownCount = PAGE_SIZE;
	private ChatCellAdapter adapter;
	private SoundMeter soundMeter;
	private DataBaseAdapter dataBase;
	/**
	 * Start time of the current recording; it is used both in the file name and as the voice
	 * chat's date, so both name the same moment.
	 */
	private Date recordDate;

	/**
	 * Receives row actions posted by `ChatCellAdapter`. The position is checked against the
	 * current list because the list may have changed since the message was posted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int position = (Integer) msg.obj;
			if (position < 0 || position >= chats.size()) {
				return;
			}
			Chat chat = chats.get(position);
			switch (msg.what) {
			case ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DELETE:
				dataBase.DeleteChat(QQConnectList.getInstance().activeUserID, chat);
				// Lowering `shownCount` with the removal keeps the next reload from pulling in one
				// extra older chat.
				chats.remove(position);
				shownCount--;
				adapter.update(chats);
				break;
			case ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.COPY:
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("chat", chat.content.text));
				break;
			case ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.RESEND:
				// The same `Chat` object is sent again; its later states arrive as IO broadcasts
				// and replace it through `addOrUpdateChat`.
				IOLoader.getInstance(ChatsActivity.this).SendChatPackage(chat);
				break;
			case ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DOWNLOAD_VOICE:
				download(chat);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A chat without an extra, or one for another watch than the active one, is ignored.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Chat chat = (Chat) intent.getSerializableExtra("chat");
			Buddy buddy = TorneNexTool.getActiveBuddy();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "action = " + intent.getAction());
			if (chat != null && buddy != null && buddy.imei.equals(chat.imei)) {
				addOrUpdateChat(chat);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chats);
		TorneNexApplication.getInstance().addActivity(this);
		initViews();
		dataBase = DataBaseAdapter.GetDBAdapter(this);
		soundMeter = new SoundMeter();
		soundMeter.SetCallBack(this);

		chats = loadChats();
		adapter = new ChatCellAdapter(this, chats, dataBase,
				QQConnectList.getInstance().activeUserID, handler);
		listView.setAdapter(adapter);
		// Jumps to the newest row; `max` keeps the selection at 0 when the list is empty.
		listView.setSelection(Math.max(0, chats.size() - 1));

		IntentFilter filter = new IntentFilter();
		for (String action : CHAT_ACTIONS) {
			filter.addAction(GlobalAction.ActionCreator(this, action));
		}
		// Stays registered until `onDestroy`.
		GlobalAction.registerAppReceiver(this, chatReceiver, filter);
	}

	private void initViews() {
		backBtn = (ImageButton) findViewById(R.id.iv_back);
		delAllBtn = (ImageButton) findViewById(R.id.iv_del);
		titleTv = (TextView) findViewById(R.id.tv_nickname);
		recordingTv = (TextView) findViewById(R.id.chat_recording_tv);
		listView = (ListView) findViewById(R.id.chat_lv);
		talkBtn = (Button) findViewById(R.id.chat_talk_btn);
		backBtn.setOnClickListener(this);
		delAllBtn.setOnClickListener(this);
		if (TorneNexTool.getNicName() != null && TorneNexTool.getNicName().length() > 0) {
			titleTv.setText(TorneNexTool.getNicName());
		}

		// Scrolled to the top with a full list shown: the next older page is loaded.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A first visible position of 0 means the top is reached. A size of at least
				// `shownCount` means the last load filled its limit, so older rows may exist.
				if (scrollState == SCROLL_STATE_IDLE && listView.getFirstVisiblePosition() == 0
						&& chats.size() >= shownCount) {
					int oldSize = chats.size();
					shownCount += PAGE_SIZE;
					chats = loadChats();
					adapter.update(chats);
					// Keeps the same chat on screen after older rows are prepended. Example: 20
					// rows become 35, and selecting index 15 lands on the row that was at the top
					// before.
					listView.setSelection(chats.size() - oldSize);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Held: records; moved up off the button: will cancel; released: sends (SoundMeter ends
		// a recording by itself at its time-out).
		talkBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecord();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Y is relative to the button, so a negative value means the finger has moved
					// above its top edge.
					soundMeter.willCancel = event.getY() < 0;
					recordingTv.setText(soundMeter.willCancel ? R.string.chat_release_to_cancel
							: R.string.chat_slide_up_to_cancel);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					talkBtn.setText(R.string.chat_hold_to_talk);
					// `MediaRecordEnd` then reads `willCancel` to decide whether the file is sent
					// or deleted.
					soundMeter.StopRecrod();
					return true;
				default:
					return false;
				}
			}
		});
	}

	/** The newest shownCount chats with the active watch, oldest first; received photos count as read. */
	private List<Chat> loadChats() {
		String userID = QQConnectList.getInstance().activeUserID;
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (userID == null || buddy == null) {
			return new ArrayList<Chat>();
		}
		// Offset 0 with limit `shownCount` gives the newest rows first; the reverse puts them
		// oldest first for the list.
		List<Chat> list = dataBase.GetChatsList(userID, buddy.imei, 0, shownCount);
		Collections.reverse(list);
		for (Chat chat : list) {
			// A voice message is marked read when played (ChatCellAdapter).
			if (chat.direction == Chat.CHAT_DIRECTION.RECEIVE && chat.type != Chat.CHAT_TYPE.VOICE
					&& chat.hasRead == 0) {
				chat.hasRead = 1;
				// Writes the read flag back so it persists beyond this screen.
				dataBase.SetChatUnreadState(userID, chat);
			}
		}
		return list;
	}

	/** A chat already shown (same key as DataBaseAdapter's) takes the new state; a new one is added in time order. */
	private void addOrUpdateChat(Chat chat) {
		for (int i = 0; i < chats.size(); i++) {
			Chat shown = chats.get(i);
			// Matches a broadcast copy to its shown row; a sending chat keeps its key through its
			// state changes, so each state replaces the same row.
			if (shown.direction == chat.direction && shown.roleIndexReceived == chat.roleIndexReceived
					&& shown.dateInterval == chat.dateInterval && shown.imei.equals(chat.imei)) {
				// The new object takes the slot, so later row actions see the latest state.
				chats.set(i, chat);
				adapter.notifyDataSetChanged();
				return;
			}
		}
		if (chat.direction == Chat.CHAT_DIRECTION.RECEIVE && chat.type != Chat.CHAT_TYPE.VOICE) {
			chat.hasRead = 1;
			dataBase.SetChatUnreadState(QQConnectList.getInstance().activeUserID, chat);
		}
		chats.add(chat);
		// Keeps a reload showing the same rows. Example: 20 shown plus one new gives a limit of
		// 21, so the oldest row is not dropped.
		shownCount++;
		// Ascending `dateInterval`; a chat older than the last row lands in its place.
		// `Collections.sort` is stable, so equal times keep their order.
		Collections.sort(chats, new Comparator<Chat>() {
			@Override
			public int compare(Chat c1, Chat c2) {
				return c1.dateInterval < c2.dateInterval ? -1 : (c1.dateInterval > c2.dateInterval ? 1 : 0);
			}
		});
		adapter.update(chats);
		listView.setSelection(Math.max(0, chats.size() - 1));
	}

	private void startRecord() {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		// With no active watch, nothing is recorded and the button text stays as it was.
		if (buddy == null) {
			return;
		}
		recordDate = new Date();
		// The file is named like the chat's key (Chat.GetKey).
		String fileName = QQConnectList.getInstance().activeUserID + buddy.imei
				+ Utils.sdf_yMdHms_nocommond.format(recordDate) + "voi";
		talkBtn.setText(R.string.chat_release_to_send);
		recordingTv.setText(R.string.chat_slide_up_to_cancel);
		recordingTv.setVisibility(View.VISIBLE);
		soundMeter.StartRecord(fileName, this);
	}

	@Override
	public void MediaRecordStart() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "recording started");
	}

	@Override
	public void MediaRecordEnd() {
		recordingTv.setVisibility(View.GONE);
		Buddy buddy = TorneNexTool.getActiveBuddy();
		// A cancelled slide, a missing watch or a closing screen discards the file without a
		// message.
		if (soundMeter.willCancel || buddy == null || isFinishing()) {
			soundMeter.deleteRecordFile(this);
			return;
		}
		// A duration below 1, as `GetDuration` measures it, is deleted with a toast instead of
		// being sent.
		if (soundMeter.GetDuration() < 1) {
			soundMeter.deleteRecordFile(this);
			Toast.makeText(this, R.string.chat_record_too_short, Toast.LENGTH_SHORT).show();
			return;
		}
		Chat chat = new Chat(this, buddy.imei, Chat.CHAT_TYPE.VOICE, Chat.CHAT_DIRECTION.SEND, recordDate, 1,
				Chat.CHAT_STATE.SENDING, "", 0, 0, soundMeter.GetFileName(), recordDate);
		// The row is shown in SENDING state before the IO channel starts sending it.
		addOrUpdateChat(chat);
		IOLoader.getInstance(this).SendChatPackage(chat);
	}

	/**
	 * Fetches a received message's file from its server path into its local path (a photo also
	 * gets its thumbnail), showing the progress in its row.
	 */
	private void download(final Chat chat) {
		// Skips taps during a running download and rows without a server path. Because failure
		// sets RECEIVED, a later tap retries.
		if (chat.state == Chat.CHAT_STATE.RECEIVING || chat.servicePath == null || chat.servicePath.isEmpty()) {
			return;
		}
		final String path = chat.GetFilePath();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "download " + chat.servicePath + " to " + path);
		// Progress is reset and shown before the request starts, so the row never shows stale
		// numbers.
		chat.state = Chat.CHAT_STATE.RECEIVING;
		chat.currentSegment = 0;
		chat.totalSegment = 0;
		adapter.notifyDataSetChanged();
		new AsyncHttpClient(Constants.HTTP_PORT, Constants.HTTPS_PORT).get(ServerAddress.resolve(chat.servicePath),
				new BinaryHttpResponseHandler(new String[] { "image/jpeg", "audio/amr" }) {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						// The segment fields are reused here to hold bytes written and total
						// bytes.
						chat.currentSegment = bytesWritten;
						chat.totalSegment = totalSize;
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
						// Set before writing, so the row leaves RECEIVING even if saving throws.
						chat.state = Chat.CHAT_STATE.RECEIVED;
						try {
							writeFile(path, binaryData);
							if (chat.type == Chat.CHAT_TYPE.IMAGE) {
								saveNail(chat.GetNailImageFilePath(), binaryData);
							} else {
								// For voice, `GetAmrDuration` is called only after the file has
								// been written to its path.
								chat.content.GetAmrDuration();
							}
						} catch (IOException e) {
							TrackerLog.e(TrackerLog.getFileLineMethod(), "cannot save " + path + ": " + e);
							Toast.makeText(ChatsActivity.this, R.string.file_error, Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
						TrackerLog.e(TrackerLog.getFileLineMethod(), "download failed: " + statusCode);
						// Back to RECEIVED, so the download guard lets a later tap try again.
						chat.state = Chat.CHAT_STATE.RECEIVED;
						Toast.makeText(ChatsActivity.this, R.string.file_error, Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Overwrites any file at the path; `finally` closes the stream even when the write fails.
	 */
	private static void writeFile(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static void saveNail(String path, byte[] imageData) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		// Data that does not decode leaves no thumbnail and raises no error; the full file was
		// already written.
		if (bitmap == null || bitmap.getWidth() == 0) {
			return;
		}
		Bitmap nail = Bitmap.createScaledBitmap(bitmap, NAIL_WIDTH,
				Math.max(1, bitmap.getHeight() * NAIL_WIDTH / bitmap.getWidth()), true);
		FileOutputStream out = new FileOutputStream(path);
		try {
			nail.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	private void showDelAllDialog() {
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(getString(R.string.del_all_talk))
				.setButtonLeftText(getString(R.string.ok_string))
				.setButtonRightText(getString(R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Buddy buddy = TorneNexTool.getActiveBuddy();
						if (buddy != null) {
							// Rows are cleared on screen even with no active watch; only the
							// database delete needs the IMEI.
							dataBase.DeleteAllChats(QQConnectList.getInstance().activeUserID,
									buddy.imei);
						}
						chats.clear();
						// Back to one page, so scrolling and reloads start over as on a fresh
						// screen.
						shownCount = PAGE_SIZE;
						adapter.update(chats);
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
			// Called after `finish` so the exit uses the slide-out animation.
			overridePendingTransition(0, R.anim.activity_bottom_out);
		} else if (v == delAllBtn) {
			showDelAllDialog();
		}
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		unregisterReceiver(chatReceiver);
		// A recording still running is dropped (MediaRecordEnd deletes its file).
		soundMeter.willCancel = true;
		soundMeter.StopRecrod();
		adapter.Clear();
		// Drops row actions still queued, so none runs against the cleared adapter.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}

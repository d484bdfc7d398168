/*
 * Keeps one socket per logged-in account, worked on by a single-thread sender executor, and hands
 * each decoded packet to the main thread. Each request first takes a tag from nextSequence and
 * registers its pending state: a status-manager entry, a query time-out keyed "imei,type", or a
 * chat with its time-out. write then queues the bytes. Later, receive matches each answer by tag
 * or key and ends that pending state once. The socket fields belong to the sender thread and the
 * pending maps to the main thread, so work moves between them only through execute and
 * handler.post.
 */
package com.tornenex.tracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.PackageMessage;
import com.tornenex.tracker.socket.DataCommand;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.socket.SocketClient;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The watch channel: one TCP connection to the tracker server (ServerAddress.socketAddress) for
 * the logged-in account, carrying socket.DataCommand packets. It sends locate, command,
 * transparent (query or text) and chat voice packets for a watch and turns the server's answers
 * into the package-status, offline and chat/message broadcasts the screens wait for.
 *
 * getInstance connects when an account is logged in, logging it in with its first packet (and
 * drops the connection when no account is); AppLoginSuccess connects, AppLogoutSuccess
 * disconnects. A connection that fails or ends (as the server ends it on a wrong login) while an
 * account is logged in is broadcast as IONetworkError. Packets are written on one sender thread
 * and read on a reader thread; answers are handled on the main thread.
 */
public class IOLoader {
	/** Transparent messages: time to the watch's receipt, then to its reply (as for package type -50). */
	private static final int MESSAGE_RECEIVED_TIMEOUT = 20000;
	/**
	 * Once the watch confirms receipt, the pending time-out is posted again with this longer delay
	 * of 120000 ms to wait for its reply.
	 */
	private static final int MESSAGE_COMPLETE_TIMEOUT = 20000 * 6;
	private static final int CHAT_RECEIVED_TIMEOUT = 20000;
	/**
	 * Milliseconds allowed for the TCP connect before it counts as a network error.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private static IOLoader instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread runs connects, writes and closes one at a time in the order queued, so a
	 * write queued after a connect sees that socket. Daemon, so it does not hold the JVM open.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "IOLoader sender");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * The CRC helper that DataCommand uses both to encode packets and to check received ones.
	 */
	private final SocketClient crc;

	// touched on the sender thread only
	private Socket socket;
	/**
	 * The user ID the open socket logged in as; connect compares it to decide whether to
	 * reconnect.
	 */
	private String socketUser;
	// main thread only
	private int sequence;
	/**
	 * Pending transparent queries, from key "imei,queryType" to the query's time-out runnable. An
	 * entry stays only until the reply, a time-out, a failure or an offline answer arrives.
	 */
	private final Map<String, Runnable> queries = new HashMap<String, Runnable>();
	/**
	 * Pending chats by tag. chatTimeouts holds each chat's time-out under the same tag, and
	 * chatEnd removes both together.
	 */
	private final Map<Integer, Chat> chats = new HashMap<Integer, Chat>();
	private final Map<Integer, Runnable> chatTimeouts = new HashMap<Integer, Runnable>();

	public static synchronized IOLoader getInstance(Context context) {
		if (instance == null) {
			// The application context outlives any screen, so the receiver registration and the
			// broadcasts stay usable.
			instance = new IOLoader(context.getApplicationContext());
		}
		// Runs on every lookup. connect leaves an open socket for the same account alone, so
		// repeated calls only queue a check.
		instance.connect();
		return instance;
	}

	private IOLoader(Context context) {
		this.context = context;
		crc = SocketClient.instance(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalAction.ActionCreator(context, GlobalAction.IO_ACTION.APP_LOGIN_SUCCESS));
		filter.addAction(GlobalAction.ActionCreator(context, GlobalAction.IO_ACTION.APP_LOGOUT_SUCCESS));
		context.registerReceiver(appStateReceiver, filter);
	}

	private final BroadcastReceiver appStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only login and logout are registered, so any action that is not login is treated as
			// logout.
			if (intent.getAction().endsWith("." + GlobalAction.IO_ACTION.APP_LOGIN_SUCCESS)) {
				connect();
			} else {
				disconnect();
			}
		}
	};

	/** Closes the connection; with exit also forgets this loader (the next getInstance makes a new one). */
	public void onDestroy(boolean exit) {
		// disconnect is queued before shutdown, and shutdown still runs tasks already queued, so
		// the socket is closed before the thread ends.
		disconnect();
		if (exit) {
			context.unregisterReceiver(appStateReceiver);
			sender.shutdown();
			synchronized (IOLoader.class) {
				if (instance == this) {
					instance = null;
				}
			}
		}
	}

	// ---------------------------------------------------------------- commands

	/** Locates the watch: mode 0 quick, 0x22, 0x33 GPS (which gets the longer GPS time-out). */
	public void SendGetLocationPackage(String imei, byte mode, Button controllerButton, String[] titles,
			IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack) {
		IOPackageStatusManagerQueue queue = IOPackageStatusManagerQueue.getInstance(context);
		// Keeps the low four bits of the mode: 0x22 gives 2, 0x33 gives 3 and 0 gives 0.
		queue.locateType = mode & 0x0F;
		sendWithManager(queue, IODefine.PACKAGE_LOCATE, imei, new byte[] { mode }, controllerButton, titles, callBack);
	}

	/** Sends command (12 find watch, 13 power off, 15 listen) with its value to the watch. */
	public void SendCommandPackage(String imei, byte command, byte value, Button controllerButton, String[] titles,
			IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack) {
		sendWithManager(IOPackageStatusManagerQueue.getInstance(context), IODefine.PACKAGE_COMMAND, imei,
				new byte[] { command, value }, controllerButton, titles, callBack);
	}

	private void sendWithManager(final IOPackageStatusManagerQueue queue, byte type, String imei, byte[] body,
			Button controllerButton, String[] titles, IOPackageStatusManagerQueue.PackageStatusManagerCallBack callBack) {
		final int tag = nextSequence();
		// Registered before the write is queued, so the entry exists before any failure for this
		// tag can be posted.
		queue.AddPackageStatusManager(tag, controllerButton, imei, type, titles, callBack);
		Runnable failed = new Runnable() {
			@Override
			public void run() {
				queue.SendFailed(tag);
			}
		};
		// Offline and a failed write end the same way, with SendFailed for this tag; a successful
		// write posts nothing here.
		write(new DataCommand(type, tag, imei, now(), IODefine.STATUS_NEW, body), failed, failed, null);
	}

	/**
	 * Sends a transparent message; content[0] is its query type. Answers come as SendMessageSuccess
	 * (the watch got it), ReceiveTransparentFinish (its reply, also stored), SendMessageTimeout or
	 * SendMessageFail. The button is left to the screen, which keeps it usable to tell a repeated
	 * query apart.
	 */
	public void sendTransparentPackage(String imei, byte[] content, Button controllerButton) {
		// content must hold at least one byte. The byte prints signed, so IMEI 123 with query byte
		// 5 gives "123,5".
		final String key = imei + "," + content[0];
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				queries.remove(key);
				broadcast(new Intent(action("SendMessageTimeout")));
			}
		};
		queries.put(key, timeout);
		// First stage: the watch must confirm receipt within 20 s, else SendMessageTimeout is
		// broadcast.
		handler.postDelayed(timeout, MESSAGE_RECEIVED_TIMEOUT);
		Runnable failed = new Runnable() {
			@Override
			public void run() {
				// Acts only while the query is still pending, so a failure that comes after a
				// time-out or a reply broadcasts nothing.
				if (queries.remove(key) != null) {
					handler.removeCallbacks(timeout);
					broadcast(new Intent(action("SendMessageFail")));
				}
			}
		};
		write(new DataCommand(IODefine.PACKAGE_MESSAGE, nextSequence(), imei, now(), IODefine.STATUS_NEW, content),
				failed, failed, null);
	}

	/** Whether a transparent message "imei,queryType" still waits for its reply. */
	public boolean checkQueryQueueIsExist(String key) {
		return queries.containsKey(key);
	}

	/**
	 * Sends a voice chat (its AMR file) to its watch. The chat is stored and its state broadcast
	 * with it: SendChatInit, then SendChatOffline when there is no connection, else SendChatIOSuccess
	 * once written and SendChatSuccess when the server has it, or SendChatFailed.
	 */
	public void SendChatPackage(final Chat chat) {
		chat.state = Chat.CHAT_STATE.SENDING;
		updateChat(chat, GlobalAction.IO_ACTION.SEND_CHAT_INIT);
		// The file is read whole on the calling thread. A null path or an unreadable file ends the
		// chat as failed before any tag is taken.
		byte[] amr = readFile(chat.GetFilePath());
		if (amr == null) {
			chat.state = Chat.CHAT_STATE.SENDFAILED;
			updateChat(chat, GlobalAction.IO_ACTION.SEND_CHAT_FAILED);
			return;
		}
		final int tag = nextSequence();
		// The same runnable serves as the 20 s receipt time-out and as the write-failure callback.
		// chatEnd acts only for whichever outcome comes first, including success and offline,
		// because each starts by removing the tag.
		final Runnable failed = chatEnd(tag, chat, Chat.CHAT_STATE.SENDFAILED, GlobalAction.IO_ACTION.SEND_CHAT_FAILED);
		chats.put(tag, chat);
		chatTimeouts.put(tag, failed);
		handler.postDelayed(failed, CHAT_RECEIVED_TIMEOUT);
		// With no socket the chat ends as offline rather than failed.
		write(new DataCommand(IODefine.PACKAGE_VOICE, tag, chat.imei, now(), IODefine.STATUS_NEW, amr),
				chatEnd(tag, chat, Chat.CHAT_STATE.SENDOFFLINE, GlobalAction.IO_ACTION.SEND_CHAT_OFFLINE), failed,
				new Runnable() {
					@Override
					public void run() {
						// Skipped if the chat has already ended, for example by its time-out, so
						// IOSuccess never follows a failure.
						if (chats.containsKey(tag)) {
							updateChat(chat, GlobalAction.IO_ACTION.SEND_CHAT_IO_SUCCESS);
						}
					}
				});
	}

	/** Ends the sending of a chat, if it is still pending, in this state. */
	private Runnable chatEnd(final int tag, final Chat chat, final int state, final String action) {
		return new Runnable() {
			@Override
			public void run() {
				if (chats.remove(tag) != null) {
					// Cancels the receipt time-out; removing the tag from both maps keeps them in
					// step.
					handler.removeCallbacks(chatTimeouts.remove(tag));
					chat.state = state;
					updateChat(chat, action);
				}
			}
		};
	}

	// ---------------------------------------------------------------- answers (main thread)

	private void receive(DataCommand packet) {
		String imei = packet.getImei();
		int status = packet.getStatus();
		// An offline answer ends any pending query for that watch and type and is broadcast with
		// the IMEI, whatever the packet type.
		if (status == IODefine.STATUS_OFFLINE) {
			// no receipt or reply will come: a query waits no longer
			byte[] text = packet.getText();
			Runnable timeout = text.length > 0 ? queries.remove(imei + "," + text[0]) : null;
			if (timeout != null) {
				handler.removeCallbacks(timeout);
			}
			Intent intent = new Intent(action(GlobalAction.IO_ACTION.RECEIVE_OFFLINE));
			intent.putExtra("imei", imei);
			broadcast(intent);
			return;
		}
		// The type is compared as a byte to match the byte constants of IODefine.
		switch ((byte) packet.getType()) {
		case IODefine.PACKAGE_LOCATE:
		case IODefine.PACKAGE_COMMAND: {
			Intent intent = new Intent(action(GlobalAction.IO_ACTION.RECEIVE_PACKAGE_STATUS));
			intent.putExtra("imei", imei);
			intent.putExtra("type", packet.getType());
			intent.putExtra("status", status);
			broadcast(intent);
			break;
		}
		case IODefine.PACKAGE_MESSAGE:
			receiveMessage(packet, imei, status);
			break;
		case IODefine.PACKAGE_VOICE:
			// For voice, STATUS_RECEIVED confirms a chat this loader sent, matched by tag, while
			// STATUS_NEW carries a voice coming from the watch.
			if (status == IODefine.STATUS_RECEIVED) {
				Chat chat = chats.get(packet.getTag());
				if (chat != null) {
					chatEnd(packet.getTag(), chat, Chat.CHAT_STATE.SENDSUCCESS, GlobalAction.IO_ACTION.SEND_CHAT_SUCCESS).run();
				}
			} else if (status == IODefine.STATUS_NEW) {
				receiveVoice(packet, imei);
			}
			break;
		}
	}

	private void receiveMessage(DataCommand packet, String imei, int status) {
		byte[] text = packet.getText();
		// An empty text has no query-type byte, so the packet is dropped.
		if (text.length == 0) {
			return;
		}
		byte queryType = text[0];
		String key = imei + "," + queryType;
		Runnable timeout = queries.get(key);
		// A receipt with no pending query, for example one arriving after its time-out, is
		// ignored.
		if (status == IODefine.STATUS_RECEIVED && timeout != null) {
			handler.removeCallbacks(timeout);
			handler.postDelayed(timeout, MESSAGE_COMPLETE_TIMEOUT);
			Intent intent = new Intent(action("SendMessageSuccess"));
			intent.putExtra("type", queryType);
			broadcast(intent);
		} else if (status == IODefine.STATUS_FINISHED) {
			if (timeout != null) {
				queries.remove(key);
				handler.removeCallbacks(timeout);
			}
			// the service stores the reply; the screen only shows it
			PackageMessage message = new PackageMessage(imei, queryType,
					new String(text, 1, text.length - 1, Charset.forName("UTF-16LE")),
					packet.getTimestamp() * 1000);
			// The message holds the text after byte 0, decoded as UTF-16LE, and the packet's
			// seconds times 1000.
			DataBaseAdapter.getInstance().addPackageMessage(message);
			Intent intent = new Intent(action("ReceiveTransparentFinish"));
			intent.putExtra("message", message);
			intent.putExtra("byte", queryType);
			broadcast(intent);
		}
	}

	/** A voice from the watch: saved as an unread received chat, as the offline files are named. */
	private void receiveVoice(DataCommand packet, String imei) {
		Date date = new Date(packet.getTimestamp() * 1000);
		String name = QQConnectList.getInstance().activeUserID + imei + Utils.sdf_yMdHms_nocommond.format(date) + "voi";
		String path = FileUtils.GetAmrAudioPath(context, name);
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(packet.getAmrFile());
			out.close();
		} catch (IOException e) {
			// On a write failure the voice is neither stored nor broadcast as received; only
			// RECEIVE_CHAT_FAILED goes out.
			TrackerLog.e(TrackerLog.getFileLineMethod(), "cannot save voice: " + e);
			broadcast(new Intent(action(GlobalAction.IO_ACTION.RECEIVE_CHAT_FAILED)));
			return;
		}
		Chat chat = new Chat(context, imei, Chat.CHAT_TYPE.VOICE, Chat.CHAT_DIRECTION.RECEIVE, date, 0,
				Chat.CHAT_STATE.RECEIVED, "", 0, 0, name, date);
		updateChat(chat, GlobalAction.IO_ACTION.RECEIVE_CHAT_SUCCESS);
	}

	private void updateChat(Chat chat, String action) {
		// Each state change is stored before it is broadcast.
		DataBaseAdapter.getInstance().AddChat(chat);
		Intent intent = new Intent(action(action));
		intent.putExtra("chat", chat);
		broadcast(intent);
	}

	// ---------------------------------------------------------------- connection

	/** Brings the connection in line with the logged-in account (connects, reconnects or closes). */
	private void connect() {
		// Read on the calling thread and captured, so the task acts on the account that was
		// current when connect was called.
		final QQConnect user = QQConnectList.getInstance().activedUser;
		final InetSocketAddress address = ServerAddress.socketAddress();
		execute(new Runnable() {
			@Override
			public void run() {
				String userID = user != null ? user.getUserID() : null;
				// An open socket for the same user ID is kept. A different account, a closed
				// socket or no account leads to close and then, when an account exists, a new
				// connection.
				if (socket != null && !socket.isClosed() && userID != null && userID.equals(socketUser)) {
					return;
				}
				close();
				if (user == null) {
					return;
				}
				final Socket s = new Socket();
				try {
					// Rebuilding the address from its host string and port resolves the name here,
					// on the sender thread.
					s.connect(new InetSocketAddress(address.getHostString(), address.getPort()), CONNECT_TIMEOUT);
					String login = user.getUserID() + "," + user.getPassword();
					// The first packet logs in, with tag 0, no IMEI and "userID,password" as
					// ASCII.
					s.getOutputStream().write(new DataCommand(IODefine.PACKAGE_LOGIN, 0, "", now(),
							IODefine.STATUS_NEW, login.getBytes("US-ASCII")).toBytes(crc));
				} catch (IOException e) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "cannot connect to " + address + ": " + e);
					closeQuietly(s);
					networkError();
					return;
				}
				// Stored only after the login packet has been written, so a failed connect leaves
				// socket null and later writes report offline.
				socket = s;
				socketUser = userID;
				// Each socket gets a fresh reader. The reader keeps s itself so it can tell, when
				// it ends, whether s is still current.
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						read(s);
					}
				}, "IOLoader reader");
				reader.setDaemon(true);
				reader.start();
			}
		});
	}

	private void disconnect() {
		execute(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	/** Reads packets until the socket ends; a packet whose length or CRC is wrong is dropped. */
	private void read(final Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[4];
			while (true) {
				in.readFully(head);
				// Bytes 2 and 3 give the whole packet length, low byte first: 0x34, 0x01 is 308,
				// counting these 4 header bytes.
				int length = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
				// A length this short cannot hold a packet, so the stream's framing is lost and
				// the connection is dropped as an error.
				if (length < DataCommand.HEADER_LENGTH + 2) {
					throw new IOException("bad packet length " + length);
				}
				// copyOf keeps the 4 bytes already read and pads to the full length; readFully
				// then fills the rest, or throws at end of stream.
				byte[] bytes = Arrays.copyOf(head, length);
				in.readFully(bytes, head.length, length - head.length);
				final DataCommand packet = DataCommand.fromBytes(bytes, crc);
				if (packet == null) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "packet refused, bad CRC");
					continue;
				}
				// Decoded here on the reader thread and handled on the main thread, where the
				// pending maps live.
				handler.post(new Runnable() {
					@Override
					public void run() {
						receive(packet);
					}
				});
			}
		} catch (IOException e) {
			execute(new Runnable() {
				@Override
				public void run() {
					// a socket closed on purpose is no longer the current one
					if (socket == s) {
						close();
						networkError();
					}
				}
			});
		}
	}

	/**
	 * Writes on the sender thread; then onOffline (no connection), onFailure or onWritten (may be
	 * null) runs on the main thread.
	 */
	private void write(DataCommand packet, final Runnable onOffline, final Runnable onFailure, final Runnable onWritten) {
		// Encoded on the calling thread; only the socket work happens on the sender thread.
		final byte[] bytes = packet.toBytes(crc);
		boolean queued = execute(new Runnable() {
			@Override
			public void run() {
				Runnable result = onWritten;
				// socket is null before any connect, after a close and after a failed connect, and
				// all of these count as offline.
				if (socket == null) {
					result = onOffline;
				} else {
					try {
						OutputStream out = socket.getOutputStream();
						out.write(bytes);
						out.flush();
					} catch (IOException e) {
						TrackerLog.e(TrackerLog.getFileLineMethod(), "send failed: " + e);
						result = onFailure;
					}
				}
				if (result != null) {
					handler.post(result);
				}
			}
		});
		// After onDestroy(true) the executor is shut down, so the packet counts as offline at
		// once.
		if (!queued) {
			handler.post(onOffline);
		}
	}

	private boolean execute(Runnable task) {
		if (sender.isShutdown()) {
			return false;
		}
		sender.execute(task);
		return true;
	}

	private void close() {
		if (socket != null) {
			closeQuietly(socket);
			// Clearing socketUser as well makes the next connect open a fresh connection.
			socket = null;
			socketUser = null;
		}
	}

	/** From the sender thread; nothing when no account is logged in any more. */
	private void networkError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, so a logout between the failure and this moment
				// suppresses the error.
				if (QQConnectList.getInstance().activedUser != null) {
					broadcast(new Intent(action(GlobalAction.IO_ACTION.IO_NETWORK_ERROR)));
				}
			}
		});
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "close: " + e);
		}
	}

	// ---------------------------------------------------------------- helpers

	private int nextSequence() {
		// Cycles through 1..255 and never gives 0, the tag the login packet uses: 254 gives 255
		// and 255 gives 1.
		sequence = sequence % 255 + 1;
		return sequence;
	}

	private static long now() {
		// Seconds, the unit packets carry; received times are multiplied by 1000 again.
		return System.currentTimeMillis() / 1000;
	}

	private String action(String name) {
		return GlobalAction.ActionCreator(context, name);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
	}

	private static byte[] readFile(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// Sized from the file length. A missing file throws in FileInputStream and gives null,
		// while an empty file gives an empty array.
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return data;
		} catch (IOException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "cannot read " + path + ": " + e);
			return null;
		}
	}
}

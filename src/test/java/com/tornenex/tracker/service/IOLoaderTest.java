/*
 * Runs IOLoader end to end against an in-process TrackerServer, whose address reaches the loader
 * through a system property. The server holds one account, one bound watch and no entry for a
 * second watch. setUp creates the same user locally, gives it both watches as buddies and records
 * every broadcast of the actions the loader sends. Tests send locate, command, transparent query
 * and voice chat packages, then poll the main looper for statuses or broadcasts. tearDown stops
 * the loader, resets the status-manager queue singleton, clears the active user and stops the
 * server, so no state carries into the next test. One test replaces the server with a bare socket
 * to feed a reply whose CRC is broken.
 */
package com.tornenex.tracker.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue.PackageStatusManager;
import com.tornenex.tracker.socket.SocketClient;
import com.tornenex.tracker.stubserver.TrackerServer;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IOLoaderTest {
	private static final String USER = "13800000020";
	private static final String PASSWORD = "secret1";
	private static final String WATCH = "867426020000031";
	private static final String WATCH_PHONE = "13900000031";
	/**
	 * Never added to the server's state, so packages for this watch get no answer.
	 */
	private static final String UNKNOWN_WATCH = "867426020000042";

	private Context context;
	private TrackerServer server;
	private IOLoader loader;
	/**
	 * Filled by the receiver from setUp in arrival order; tests read the first or last entry, so
	 * the order matters.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new TrackerServer();
		// The property must be set before IOLoader.getInstance, since it is what points the loader
		// at the stub server.
		System.setProperty(ServerAddress.PROPERTY, server.start());
		TrackerState state = server.state();
		state.addAccount(USER, PASSWORD);
		state.addWatch(WATCH, "123456", WATCH_PHONE);
		state.bindWatch(USER, WATCH, 1);

		DataBaseAdapter.GetDBAdapter(context);
		// The local user stores the MD5 of the same password the server account was created with.
		QQConnectList.getInstance().CreateNewUser(context, USER, Util.MD5(PASSWORD));
		QQConnect user = QQConnectList.getInstance().activedUser;
		// Both watches are buddies, so the loader can address the unknown one too.
		user.AddLoginBuddies(new JSONObject("{\"devs\":[{\"IN\":1,\"S\":\"" + WATCH + "\",\"R\":1,\"A\":1},"
				+ "{\"IN\":2,\"S\":\"" + UNKNOWN_WATCH + "\",\"R\":1,\"A\":1}]}"));
		user.setActiveBuddyIndex(1);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"SendMessageSuccess", "SendMessageTimeout", "ReceiveTransparentFinish", "ReceiveOffline",
				GlobalAction.IO_ACTION.SEND_CHAT_SUCCESS, GlobalAction.IO_ACTION.RECEIVE_CHAT_SUCCESS,
				GlobalAction.IO_ACTION.IO_NETWORK_ERROR}) {
			// Short names and GlobalAction constants alike become full action strings here;
			// actionName later compares only the text after the last dot.
			filter.addAction(GlobalAction.ActionCreator(context, action));
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// Created last, once the server address, database, user and receiver are all in place.
		loader = IOLoader.getInstance(context);
	}

	@After
	public void tearDown() throws Exception {
		// The loader is stopped so the next test's getInstance builds a fresh one.
		loader.onDestroy(true);
		// the queue keeps the first context it is given; each test has its own application
		Field queue = IOPackageStatusManagerQueue.class.getDeclaredField("defaultOject");
		queue.setAccessible(true);
		queue.set(null, null);
		QQConnectList.getInstance().ClearActivedUser();
		server.stop();
		System.clearProperty(ServerAddress.PROPERTY);
		DataBaseAdapter.getInstance().CloseTrackerDataBase();
	}

	@Test
	public void locateIsReceivedThenFinishedAtTheWatchsPlace() throws Exception {
		// Gives the watch a position, so the server can answer the locate request.
		server.state().placeWatch(WATCH, 22.54, 114.06);
		Button locate = new Button(context);
		Statuses statuses = new Statuses();

		// The four labels are the button texts for successive statuses; the last is what the
		// button shows once finished.
		loader.SendGetLocationPackage(WATCH, (byte) 0x33, locate, new String[] {"locating", "locating", "locating", "located"},
				statuses);

		// The button stays disabled while the request is open.
		assertFalse(locate.isEnabled());
		waitFor(() -> statuses.finished);
		// Statuses 0, 1 and 3 arrive in that order, with none of the negative codes Statuses adds
		// for time-out, failure or offline.
		assertEquals(Arrays.asList(0, 1, 3), statuses.seen);
		assertEquals("located", locate.getText().toString());
		assertTrue(locate.isEnabled());
		// the GPS mode gets the queue's longer GPS time-out
		assertEquals(3, IOPackageStatusManagerQueue.getInstance(context).locateType);
	}

	@Test
	public void findWatchCommandIsAcknowledged() throws Exception {
		Button find = new Button(context);
		find.setTag("12");
		Statuses statuses = new Statuses();

		loader.SendCommandPackage(WATCH, (byte) 12, (byte) 0, find, new String[] {"finding", "found"}, statuses);

		waitFor(() -> statuses.finished);
		// an acknowledged command (status 1) is done at once
		assertEquals(Arrays.asList(0, 3), statuses.seen);
		assertEquals("found", find.getText().toString());
	}

	@Test
	public void aWatchPoweredOffIsAnsweredOfflineAndAQueryWaitsNoLonger() throws Exception {
		Statuses off = new Statuses();
		loader.SendCommandPackage(WATCH, (byte) 13, (byte) 0, new Button(context), new String[] {"", ""}, off);
		// Once the first command has finished, the server treats the watch as offline for what
		// follows.
		waitFor(() -> off.finished);

		Statuses locate = new Statuses();
		loader.SendGetLocationPackage(WATCH, (byte) 0, new Button(context), new String[] {"", "", "", ""}, locate);
		// -3 is the code Statuses records for PackageStatusManagerOffline.
		waitFor(() -> locate.seen.contains(-3));
		assertEquals(WATCH, waitForBroadcast("ReceiveOffline").getStringExtra("imei"));

		byte[] query = new byte[33];
		query[0] = (byte) 0x80;
		loader.sendTransparentPackage(WATCH, query, new Button(context));
		// Queries are keyed by IMEI, a comma and the type byte as a signed decimal: (byte) 0x80
		// prints as -128, so the key ends in ",-128".
		waitFor(() -> !loader.checkQueryQueueIsExist(WATCH + "," + query[0]));
		// Twenty seconds of looper time would pass any pending time-out; no SendMessageTimeout
		// shows the query was dropped, not left waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertNull(find("SendMessageTimeout"));
	}

	@Test
	public void balanceQueryIsAcknowledgedAndItsReplyStored() throws Exception {
		byte[] query = new byte[33];
		query[0] = (byte) 0x80;
		String key = WATCH + "," + query[0];
		server.state().setBalance(WATCH, "Balance 12.34", "");

		loader.sendTransparentPackage(WATCH, query, new Button(context));

		// The query is pending right after sending, before any reply has been read.
		assertTrue(loader.checkQueryQueueIsExist(key));
		Intent finish = waitForBroadcast("ReceiveTransparentFinish");
		// The first broadcast is the send acknowledgement carrying the type byte; the finish
		// broadcast carries the same byte and the reply as a PackageMessage.
		assertEquals("SendMessageSuccess", actionName(broadcasts.get(0)));
		assertEquals((byte) 0x80, broadcasts.get(0).getByteExtra("type", (byte) 0));
		assertEquals((byte) 0x80, finish.getByteExtra("byte", (byte) 0));
		PackageMessage reply = (PackageMessage) finish.getSerializableExtra("message");
		assertEquals("Balance 12.34", reply.getContent());
		// Finishing removes the key from the queue and stores the reply, which is then the only
		// stored message.
		assertFalse(loader.checkQueryQueueIsExist(key));
		List<PackageMessage> stored = DataBaseAdapter.getInstance().getPackageMessages(0, 10);
		assertEquals(1, stored.size());
		assertEquals(reply.getContent(), stored.get(0).getContent());
	}

	@Test
	public void chatVoiceGoesToTheWatchAndItsAnswerComesBack() throws Exception {
		// The content starts with the AMR file header, followed by arbitrary text.
		byte[] amr = "#!AMR\n hello watch".getBytes("US-ASCII");
		// The chat below names its audio "hello", so the file at that AMR path must exist before
		// SendChatPackage reads it.
		write(FileUtils.GetAmrAudioPath(context, "hello"), amr);
		Chat chat = new Chat(context, WATCH, Chat.CHAT_TYPE.VOICE, Chat.CHAT_DIRECTION.SEND, new Date(), 1,
				Chat.CHAT_STATE.SENDING, "", 0, 0, "hello", null);

		loader.SendChatPackage(chat);

		Intent sent = waitForBroadcast(GlobalAction.IO_ACTION.SEND_CHAT_SUCCESS);
		assertEquals(Chat.CHAT_STATE.SENDSUCCESS, ((Chat) sent.getSerializableExtra("chat")).state);
		// The server keeps each voice chat's sender and bytes, so the upload can be compared byte
		// for byte.
		List<TrackerState.VoiceChat> kept = server.state().chats(WATCH);
		assertEquals(USER, kept.get(0).from);
		assertArrayEquals(amr, kept.get(0).amr);

		byte[] answer = "#!AMR\n hello parent".getBytes("US-ASCII");
		// The server pushes a voice from the watch that the loader receives unprompted.
		server.channel().sendVoice(WATCH, answer);

		Chat received = (Chat) waitForBroadcast(GlobalAction.IO_ACTION.RECEIVE_CHAT_SUCCESS).getSerializableExtra("chat");
		assertEquals(Chat.CHAT_DIRECTION.RECEIVE, received.direction);
		assertEquals(0, received.hasRead);
		assertArrayEquals(answer, Files.readAllBytes(new File(received.GetFilePath()).toPath()));
		// The list holds the sent and the received chat, and only the received one is unread.
		List<Chat> chats = DataBaseAdapter.getInstance().GetChatsList(USER, WATCH, 0, 10);
		assertEquals(2, chats.size());
		assertEquals(1, DataBaseAdapter.getInstance().GetUnreadCountOfChats(USER, WATCH));
	}

	@Test
	public void packetWithBadCrcIsRefused() throws Exception {
		// The loader from setUp is stopped so a new one can be made against the fake socket.
		loader.onDestroy(true);
		ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The address names the port one below the fake's, and the loader still connects to the
		// fake. For example, a fake on 40001 is given as :40000.
		System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + (fake.getLocalPort() - 1));
		loader = IOLoader.getInstance(context);
		Statuses statuses = new Statuses();
		loader.SendGetLocationPackage(WATCH, (byte) 0, new Button(context), new String[] {"", "", "", ""}, statuses);

		Socket socket = fake.accept();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The first packet is skipped; the second is the locate request, whose byte at index 1 is
		// the tag the reply must echo.
		readPacket(in);
		int tag = readPacket(in)[1] & 0xFF;
		SocketClient crc = SocketClient.instance(context);
		// The reply gets a valid CRC from the same generator, then its last byte, part of that
		// CRC, is flipped with 0x55 so the check fails.
		byte[] finished = new DataCommand(IODefine.PACKAGE_LOCATE, tag, WATCH, 0, IODefine.STATUS_FINISHED, null).toBytes(crc);
		finished[finished.length - 1] ^= 0x55;
		socket.getOutputStream().write(finished);
		// A correct received-status packet follows; it alone should reach the callback.
		socket.getOutputStream().write(
				new DataCommand(IODefine.PACKAGE_LOCATE, tag, WATCH, 0, IODefine.STATUS_RECEIVED, null).toBytes(crc));

		waitFor(() -> statuses.seen.contains(1));
		// Exactly 0 and 1: the corrupt finished packet added nothing and the status manager never
		// finished.
		assertEquals(Arrays.asList(0, 1), statuses.seen);
		socket.close();
		fake.close();
	}

	@Test
	public void queryForAnUnknownWatchTimesOut() throws Exception {
		byte[] query = new byte[33];
		query[0] = (byte) 0x81;
		loader.sendTransparentPackage(UNKNOWN_WATCH, query, new Button(context));
		// Both queries share a type byte, so their keys differ only by IMEI.
		loader.sendTransparentPackage(WATCH, query, new Button(context));
		// the server has handled both when the known watch's reply is in
		waitForBroadcast("ReceiveTransparentFinish");
		// The unknown watch's query is still pending once the known watch's reply has arrived.
		assertTrue(loader.checkQueryQueueIsExist(UNKNOWN_WATCH + "," + query[0]));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

		// After the time-out, SendMessageTimeout is the last broadcast, the query has left the
		// queue and no network error was sent.
		assertEquals("SendMessageTimeout", actionName(broadcasts.get(broadcasts.size() - 1)));
		assertFalse(loader.checkQueryQueueIsExist(UNKNOWN_WATCH + "," + query[0]));
		assertNull(find(GlobalAction.IO_ACTION.IO_NETWORK_ERROR));
	}

	// ---------------------------------------------------------------- helpers

	/** Records the statuses a package-status manager reports until it is finished. */
	private static class Statuses implements IOPackageStatusManagerQueue.PackageStatusManagerCallBack {
		/**
		 * Status codes in arrival order, plus negative codes for outcomes without a status: -1
		 * time-out, -2 failure, -3 offline.
		 */
		final List<Integer> seen = new ArrayList<Integer>();
		/**
		 * Set only by the finish callback and polled by waitFor.
		 */
		boolean finished;

		@Override
		public void PackageStatusManagerNormal(PackageStatusManager manager) {
			seen.add(manager.commandStatus);
		}

		@Override
		public void PackageStatusManagerFinish(PackageStatusManager manager) {
			finished = true;
			// The callback itself clears its manager from the queue; getInstance(null) relies on
			// the queue already having been created.
			IOPackageStatusManagerQueue.getInstance(null).clearManager(manager.sequence);
		}

		@Override
		public void PackageStatusManagerTimeout(PackageStatusManager manager) {
			seen.add(-1);
		}

		@Override
		public void PackageStatusManagerFailed(PackageStatusManager manager) {
			seen.add(-2);
		}

		@Override
		public void PackageStatusManagerOffline(PackageStatusManager manager) {
			seen.add(-3);
		}
	}

	/**
	 * Polls for up to five seconds of wall time. Each round runs all ready main-looper tasks, so
	 * broadcasts and callbacks posted by the loader's threads get delivered, then checks the
	 * condition. It fails with "timed out" once the deadline passes and sleeps 10 ms between
	 * rounds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the first broadcast with that short action name once one has arrived.
	 */
	private Intent waitForBroadcast(String action) throws Exception {
		waitFor(() -> find(action) != null);
		return find(action);
	}

	private Intent find(String action) {
		for (Intent intent : broadcasts) {
			if (action.equals(actionName(intent))) {
				return intent;
			}
		}
		return null;
	}

	private static String actionName(Intent intent) {
		// For an action such as a.b.SendMessageSuccess this returns SendMessageSuccess.
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}

	/**
	 * Reads one whole packet: a 4-byte head whose bytes 2 and 3 give the total length, low byte
	 * first, then the rest. For a head C5 01 14 00 the length is 0x14 = 20, so 16 more bytes are
	 * read.
	 */
	private static byte[] readPacket(InputStream stream) throws Exception {
		DataInputStream in = new DataInputStream(stream);
		byte[] head = new byte[4];
		in.readFully(head);
		byte[] packet = Arrays.copyOf(head, (head[2] & 0xFF) | (head[3] & 0xFF) << 8);
		in.readFully(packet, 4, packet.length - 4);
		return packet;
	}

	private static void write(String path, byte[] content) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(content);
		out.close();
	}
}

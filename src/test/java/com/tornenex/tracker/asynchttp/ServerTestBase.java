/*
 * Starts a stub tracker server before each test and creates an account with one watch bound at
 * index 1. It then logs in through exlogin.php as the app does and keeps the reply's first watch
 * as buddy. Requests under test report to handler, whose messages are copied into replies; reply()
 * and waitFor pump Robolectric's main looper until a message or condition appears, for at most 15
 * seconds. After each test the server stops, the address property is cleared, the active user is
 * dropped and the database is closed, so no state carries into the next test.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.stubserver.TrackerServer;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app's requests against the tracker server stand-in: an account with one bound watch,
 * logged in as LoginDefaultActivity does (exlogin.php, then the reply's list[0] into a new
 * QQConnect). Replies to the requests' Handler are collected in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	/**
	 * Account, watch and token values shared by every subclass; tests compare replies and stored
	 * data against them.
	 */
	protected static final String PHONE = "13800000001";
	protected static final String PASSWORD = "secret1";
	protected static final String IMEI = "867426020000011";
	protected static final String WATCH_PHONE = "13900000011";
	protected static final String TOKEN = "0123456789abcdef0123456789abcdef01234567";

	protected TrackerServer server;
	protected Context context;
	protected QQConnect user;
	protected Buddy buddy;
	/**
	 * Filled on the main looper by handler and drained from the front by reply(), so messages are
	 * taken in the order they were sent.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because Android recycles a delivered Message after
			// handleMessage returns, which would clear what and obj.
			replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new TrackerServer();
		// The address returned by server.start() is published under ServerAddress.PROPERTY before
		// any request runs, and it is cleared again in stopServer.
		System.setProperty(ServerAddress.PROPERTY, server.start());
		server.state().addAccount(PHONE, PASSWORD);
		server.state().addWatch(IMEI, "123456", WATCH_PHONE);
		// The watch goes into index 1, the index the subclasses pass to their requests.
		server.state().bindWatch(PHONE, IMEI, 1);
		// QQConnectList is a process-wide singleton; clearing it first keeps a user left by
		// another test from becoming the active one.
		QQConnectList.getInstance().ClearActivedUser();
		user = login(PHONE, PASSWORD, TOKEN);
		buddy = user.getActiveBuddy();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(ServerAddress.PROPERTY);
		QQConnectList.getInstance().ClearActivedUser();
		// The database is closed last, after the active user it belongs to has been cleared.
		DataBaseAdapter.GetDBAdapter(context).CloseTrackerDataBase();
	}

	/** exlogin.php as the login screen sends it; the reply's list[0] fills a new active user. */
	protected QQConnect login(String phone, String password, String token) throws Exception {
		// The one-element array lets the anonymous callbacks hand the body back; null means no
		// answer yet.
		final String[] reply = new String[1];
		AsyncHttp exlogin = new AsyncHttp() {
			@Override
			public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
				reply[0] = response;
			}

			@Override
			public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
				// A failure stores an empty string so that waitFor stops at once; parsing it below
				// then throws and fails the test.
				reply[0] = "";
			}
		};
		RequestParams params = new RequestParams();
		// Every field is RSA-encrypted with the public key, and the password goes as its MD5, as
		// the login screen sends it.
		params.put("u", RSA.encryptByPublic(phone));
		params.put("up", RSA.encryptByPublic(Util.MD5(password)));
		params.put("t", RSA.encryptByPublic(token));
		params.put("p", RSA.encryptByPublic("2"));
		exlogin.post(context, "https://app.tracker.example/php/appif/exlogin.php", params);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// The token is set on the singleton before CreateNewUser makes the new account the active
		// user.
		QQConnectList.getInstance().token = token;
		QQConnectList.getInstance().CreateNewUser(context, phone, Util.MD5(password));
		QQConnect qq = QQConnectList.getInstance().activedUser;
		// Only list[0] is used; its watches become the user's buddies.
		qq.AddLoginBuddies(new JSONObject(reply[0]).getJSONArray("list").getJSONObject(0));
		return qq;
	}

	/** The next message the request sent to handler. */
	protected Message reply() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !replies.isEmpty();
			}
		});
		return replies.remove(0);
	}

	/** Runs the main looper (where loopj delivers) until done, for at most 15 s. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			// Each pass runs everything queued on the main looper, where loopj delivers its
			// callbacks, then sleeps 5 ms so the request threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The condition is checked once more after the loop, so a timeout fails with "no reply in
		// time" instead of returning quietly.
		assertTrue("no reply in time", done.call());
	}
}

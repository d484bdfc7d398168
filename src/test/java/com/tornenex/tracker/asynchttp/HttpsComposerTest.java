/*
 * Drives HttpsComposer's static request methods against a local TrackerServer. Many results are
 * decoded into the buddy or user the way the app does it. Every test starts from setUp's logged-in
 * account with one watch bound in slot 1. Replies from the HttpCallback and from the Handler land
 * in one shared list as type, state, error and result. await pumps the main looper until an entry
 * of the wanted type appears, and result additionally requires success.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.handlewaypoints.LocationPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.stubserver.TrackerServer;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** HttpsComposer's callback forms, as the M screens call them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpsComposerTest {
	private static final String USER = "13800000001";
	/**
	 * This is the MD5 of the account password, as the requests send it. The server account is
	 * created with the plain password.
	 */
	private static final String PASSWORD = Util.MD5("secret");
	private static final String IMEI = "867426020000011";
	private static final String TOKEN = "0123456789abcdef0123456789abcdef01234567";

	/**
	 * Shared by the callback and the handler below and read by await. Entries are removed as they
	 * are matched, so leftovers never satisfy a later wait.
	 */
	private final List<Object[]> replies = new ArrayList<Object[]>();
	private final HttpsComposer.HttpCallback callback = new HttpsComposer.HttpCallback() {
		@Override
		public void response(int httpsType, int httpsState, int errorCode, Object result) {
			replies.add(new Object[] {httpsType, httpsState, errorCode, result});
		}
	};
	/**
	 * Bound to the main looper, so its messages arrive only when await idles that looper. Its
	 * what, arg1, arg2 and obj fill the same four slots as the callback's arguments.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(new Object[] {msg.what, msg.arg1, msg.arg2, msg.obj});
		}
	};

	private TrackerServer server;
	private TrackerState state;
	private Context context;
	private QQConnect user;
	private Buddy buddy;

	/** A logged-in user (so the server knows the token) whose watch in slot 1 is active. */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new TrackerServer();
		state = server.state();
		// The property carries the address returned by server.start(), so requests in this test
		// reach this server. tearDown clears the property again.
		System.setProperty(ServerAddress.PROPERTY, server.start());
		state.addAccount(USER, "secret");
		state.addWatch(IMEI, "123456", "13900000000");
		state.bindWatch(USER, IMEI, 1);

		QQConnectList.getInstance().token = TOKEN;
		QQConnectList.getInstance().CreateNewUser(context, USER, PASSWORD);
		HttpsComposer.Login(context, handler, USER, PASSWORD);
		// Login replies through the Handler. A state of 0 at index 1 means success, the same test
		// result() applies.
		assertEquals(0, await(HttpsComposer.HTTPS_TYPE.LOGIN)[1]);
		user = QQConnectList.getInstance().activedUser;
		// The watch in slot 1 is added by hand from index, IMEI and role, and it becomes the
		// active buddy used by the tests.
		user.AddSubscribeBuddy(new JSONObject().put("IN", 1).put("S", IMEI).put("R", 1));
		buddy = user.getActiveBuddy();
	}

	@After
	public void tearDown() {
		// Stopping the server, clearing the property, dropping the active user from the singleton
		// and closing the database keep one test's state from reaching the next.
		server.stop();
		System.clearProperty(ServerAddress.PROPERTY);
		QQConnectList.getInstance().ClearActivedUser();
		DataBaseAdapter.GetDBAdapter(context).CloseTrackerDataBase();
	}

	/** Runs the main looper until a reply of this type arrives (loopj and the callback post there). */
	private Object[] await(int type) throws InterruptedException {
		// At most 500 rounds of 20 ms each, about ten seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] reply : replies) {
				// The first entry of the wanted type is taken and removed. Returning straight
				// after the removal ends the iteration over the changed list.
				if ((Integer) reply[0] == type) {
					replies.remove(reply);
					return reply;
				}
			}
			// The pause gives the background request time to finish and post its reply before the
			// next idle.
			Thread.sleep(20);
		}
		fail("no reply of type " + type);
		// This line is never reached, because fail throws; it exists only to satisfy the compiler.
		return null;
	}

	/** Waits for a successful reply of this type and returns its result. */
	private Object result(int type) throws InterruptedException {
		Object[] reply = await(type);
		// Index 1 is the state and must be 0. Index 3 is the result and must be present.
		assertEquals("state of " + type, 0, reply[1]);
		assertNotNull(reply[3]);
		return reply[3];
	}

	@Test
	public void phonebookIsSetAndReadBack() throws Exception {
		HttpsComposer.SetContacts(context, callback, "13700000007,");
		// Each value passed to result is the reply type that its request answers with. Write
		// replies are objects keyed by the IMEI, with 0 for success.
		assertEquals(0, ((JSONObject) result(19)).getInt(IMEI));
		HttpsComposer.SetCornet(context, callback, 7, "6677");
		assertEquals(0, ((JSONObject) result(40)).getInt(IMEI));

		HttpsComposer.GetPhonebook(context, callback);
		JSONObject book = (JSONObject) result(18);
		buddy.decomposeJson(context, book);

		assertEquals(1, book.getInt("IN"));
		// Index 6 is slot 7, the slot both writes targeted.
		MyContactItem friend = buddy.getContactItems().get(6);
		assertEquals("13700000007", friend.getNumber());
		assertEquals("6677", friend.getCornetNum());
	}

	@Test
	public void familyMembersAreAddedDeletedAndTheAdminHandedOver() throws Exception {
		state.addAccount("13800000002", "two");
		state.addAccount("13800000003", "three");
		HttpsComposer.AddFamilyMember(context, callback, "000000", 2, "13800000002");
		// Two members are added so that one can be deleted while the other remains to receive
		// admin rights.
		result(10);
		HttpsComposer.AddFamilyMember(context, callback, "000000", 3, "13800000003");
		result(10);
		HttpsComposer.DeleteFamilyMember(context, callback, "000000", 2, "13800000002");
		result(11);

		// Admin rights pass to the member in role 3, so this account loses the right to delete.
		HttpsComposer.ExchangeFamilyMember(context, callback, "000000", 3);
		result(12);

		// No longer admin: the server refuses the next deletion.
		HttpsComposer.DeleteFamilyMember(context, callback, "000000", 3, "13800000003");
		// A refusal arrives as state 1 with the server code in the error slot, instead of as a
		// result.
		Object[] refused = await(11);
		assertEquals(1, refused[1]);
		assertEquals(248, refused[2]);
	}

	@Test
	public void buddyInfoIsSetAndReadBack() throws Exception {
		// Height 120 and weight 25, with 1 read back as SS and 50 as SL.
		HttpsComposer.SetBuddyInfo(context, callback, USER, PASSWORD, IMEI, 1, buddy.getRole(),
				120, 25, 1, 50, buddy);
		assertEquals(0, ((JSONObject) result(28)).getInt("ss"));
		HttpsComposer.SetBuddyNickname(context, callback, USER, PASSWORD, IMEI, 1, buddy.getRole(),
				TorneNexTool.getBase64("Tom"));
		assertEquals("0", Util.getStringFromJson((JSONObject) result(27), "sn"));
		HttpsComposer.SetBuddyAvatar(context, callback, USER, PASSWORD, IMEI, 1, buddy.getRole(), "/9j/AAAA");
		// The avatar upload returns the stored file name, which the info fetch must later report
		// as AV.
		String avatar = Util.getStringFromJson((JSONObject) result(26), "sn");

		HttpsComposer.GetBuddyInfo(context, callback, USER, PASSWORD, IMEI, 1, buddy.getRole());
		JSONObject info = (JSONObject) result(16);

		assertEquals("Tom", TorneNexTool.getdecodeBase64(info.getString("N")));
		assertEquals(120, info.getInt("SH"));
		assertEquals(25, info.getInt("SW"));
		assertEquals(1, info.getInt("SS"));
		assertEquals(50, info.getInt("SL"));
		assertTrue(avatar.endsWith("jpg"));
		assertEquals(avatar, info.getString("AV"));
	}

	@Test
	public void deviceSettingsAreSetAndDecodedFromTheConfig() throws Exception {
		HttpsComposer.SetLocateInterval(context, callback, 300);
		assertEquals(0, ((JSONObject) result(22)).getInt("si"));
		HttpsComposer.SetForbidShutdown(context, callback, 1);
		assertEquals(0, ((JSONObject) result(43)).getInt("pk"));
		// Per the assertions below, these map to watch-off 1, media volume 4, calling volume 5 and
		// calter 1. The final 0 is not read back.
		HttpsComposer.SetVolumeAndWatchOff(context, callback, 1, 4, 5, 1, 0);
		assertEquals(0, ((JSONObject) result(47)).getInt("spro"));
		HttpsComposer.SetShieldFriendship(context, callback, 1);
		assertEquals(0, ((JSONObject) result(52)).getInt("sdf"));

		HttpsComposer.GetDeviceConfig(context, callback);
		// Each write only reports success. Decoding the re-read configuration into the buddy is
		// what shows the values were stored.
		buddy.decomposeSettingJson(context, (JSONObject) result(33));

		assertEquals(300, buddy.getReportInterval());
		assertTrue(buddy.isDisablePowerOff());
		assertEquals(1, buddy.getWatchOff());
		assertEquals(4, buddy.getMediaVolume());
		assertEquals(5, buddy.getCallingVolume());
		assertEquals(1, buddy.getCalter());
		assertEquals(1, buddy.getShieldFriendship());
	}

	@Test
	public void watchPhoneAndShortNumberAreSetAndReadBack() throws Exception {
		HttpsComposer.SetBuddyPhone(context, callback, "13900000009");
		assertEquals(0, ((JSONObject) result(46)).getInt("sp"));
		HttpsComposer.GetBuddyPhone(context, callback, USER, PASSWORD, IMEI, 1, buddy.getRole());
		assertEquals("13900000009", ((JSONObject) result(45)).getString("PN"));

		// The short number travels as a JSON string nesting an IMEI-to-number pair. The reply maps
		// the user to 1.
		HttpsComposer.SetShortNumber(context, callback,
				"{\"quickdialnumber\":[{\"version\":\"1.0\",\"data\":[{\"" + IMEI + "\":\"6688\"}]}]}");
		assertEquals(1, ((JSONObject) result(51)).getInt(USER));
		HttpsComposer.GetShortNumber(context, callback, USER, PASSWORD);
		// The quick-dial numbers are decoded through the user, which puts 6688 on the watch with
		// the matching IMEI.
		user.AddQuickDialNumbers((JSONObject) result(50));

		assertEquals("6688", buddy.getQuickNumber());
	}

	@Test
	public void waypointsLastPositionAndFence() throws Exception {
		long now = System.currentTimeMillis();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
		// Two positions a minute apart. The later one is what the last-position request must
		// return.
		state.reportPosition(IMEI, new TrackerState.Position(now - 60000, 22.5, 113.9));
		state.reportPosition(IMEI, new TrackerState.Position(now, 22.543096, 113.93454));

		HttpsComposer.GetWayPointTimelist(USER, PASSWORD, IMEI, 1, buddy.getRole(), context, callback);
		JSONArray days = (JSONArray) result(14);
		assertEquals(day, days.getJSONObject(0).getString("T"));
		HttpsComposer.GetWayPoints(USER, PASSWORD, IMEI, 1, buddy.getRole(), -1, context, callback);
		JSONObject points = (JSONObject) result(15);
		// The points come back grouped under "wp" followed by the day string, with both positions
		// included.
		assertEquals(2, points.getJSONObject("wp" + day).getJSONArray("P").length());

		HttpsComposer.GetLastPosition(context, callback);
		// The last position is parsed from the reply's string form together with the IMEI.
		LocationPoint last = new LocationPoint(result(13).toString(), IMEI);
		assertEquals(22.543096, last.GetWGSLat(), 1e-6);

		// The centre is in millionths of a degree, so 22543096 stands for 22.543096. The reply is
		// an array whose first element is 1.
		HttpsComposer.saveFences(context, callback, USER, PASSWORD, IMEI, 1, buddy.getRole(),
				0, 1, 22543096, 113934540, 200, 2, "0 47");
		assertEquals(1, ((JSONArray) result(20)).getInt(0));
	}

	@Test
	public void logoutUsesTheGivenPasswordAndEndsTheLogin() throws Exception {
		HttpsComposer.Logout(USER, PASSWORD, context, callback);

		assertEquals(0, ((JSONArray) result(2)).getInt(0));
		// A successful logout leaves the server with no token for the user.
		assertNull(state.token(USER));
	}

	@Test
	public void watchIsSubscribedAndUnsubscribed() throws Exception {
		String imei = "867426020000022";
		state.addWatch(imei, "654321", "13900000002");

		// The free slot comes from the user. The device password is hashed the same way the watch
		// was registered (654321).
		HttpsComposer.Subscribe(context, callback, USER, PASSWORD, imei, user.getFirstValidBuddyIndex(imei), 1,
				Util.MD5("654321"), TorneNexTool.getBase64("Amy"), "", "13900000002");
		user.AddSubscribeBuddy((JSONObject) result(8));
		assertEquals(imei, user.getActiveBuddy().getImei());

		HttpsComposer.Unsubscribe(context, callback);
		// Unbinding the second watch, which was active, makes the first watch the active buddy
		// again.
		user.UnsubscribedBuddy((JSONObject) result(9));
		assertNull(user.getBuddyWithID(imei));
		assertEquals(IMEI, user.getActiveBuddy().getImei());
	}

	@Test
	public void pushOfflineAndDiscoverMessages() throws Exception {
		long now = System.currentTimeMillis();
		state.reportAlarm(IMEI, 5, now, 3600);
		state.reportFile(IMEI, "amr", now, new byte[] {1, 2, 3});

		HttpsComposer.GetPushMessages(context, callback);
		// One alarm and one file produce the two entries in the push list.
		assertEquals(2, ((JSONObject) result(3)).getJSONArray("all").length());
		HttpsComposer.GetOfflineMessages(context, callback);
		assertTrue(((JSONArray) result(4)).getJSONObject(0).getString("P").contains(IMEI));
		HttpsComposer.GetDiscoverMessages(context, callback);
		// The discover reply is a string ending in a per-user JSON file path.
		assertTrue(((String) result(5)).endsWith("/discover/" + USER + ".json"));
	}

	/** The server's "no data" code reaches the callback; records, once there, decode into the buddy. */
	@Test
	public void callRecords() throws Exception {
		HttpsComposer.GetCallRecords(context, callback);
		// Before any call is reported, the reply is a failure with state 1 and error 246.
		Object[] none = await(49);
		assertEquals(1, none[1]);
		assertEquals(246, none[2]);

		// Call type 2, lasting 65 seconds. The decoded record keeps the number and the duration in
		// seconds.
		state.reportCall(IMEI, "13700000007", System.currentTimeMillis(), 2, 65);
		HttpsComposer.GetCallRecords(context, callback);
		buddy.decomposeCallRecordsJson(context, (JSONObject) result(49));

		assertEquals("13700000007", buddy.getCallRecords().get(0).getNumber());
		assertEquals(65, buddy.getCallRecords().get(0).getDuration());
	}

	@Test
	public void timeoutKeepsTheRequestTypeAndPutsTheStateInArg1() throws Exception {
		// Calling onHttpAsyncTimeout directly produces the timeout reply without network traffic.
		// The reply goes to the Handler.
		new HttpsComposer(context, handler, HttpsComposer.HTTPS_TYPE.GET_CONTACTS,
				HttpsComposer.HTTPS_URL.GET_CONTACTS, new RequestParams(), HttpsComposer.HTTPS_TIMEOUT.DEFAULT)
				.onHttpAsyncTimeout();

		Object[] reply = await(HttpsComposer.HTTPS_TYPE.GET_CONTACTS);
		// The message keeps the request type in what, TIMEOUT in arg1 and HTTP_TIMEOUT in arg2.
		assertEquals(HttpsComposer.HTTPS_STATE.TIMEOUT, reply[1]);
		assertEquals(HttpsComposer.HTTPS_RESPONSE_ERROR.HTTP_TIMEOUT, reply[2]);
	}
}

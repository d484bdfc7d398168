/*
 * Exercises DataBaseAdapter on Robolectric's SQLite with one account that owns two watches, the
 * first of them active. Tests cover stored accounts, chats and their read flags, and notification
 * messages filtered to the account's watches. Others cover motions turned into a buddy's day and
 * week, stored waypoints turned into a map track, fence checks on a track point, and query answers
 * paged per active watch. Reads through Buddy and LocationWayPoints see what the adapter wrote,
 * and tearDown clears the active user and closes the database.
 */
package com.tornenex.tracker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.MotionsData;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.handlewaypoints.LocationWayPoints;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAdapterTest {
	private static final String USER = "13800000010";
	private static final String WATCH = "867426020000011";
	private static final String OTHER_WATCH = "867426020000022";

	private Context context;
	private DataBaseAdapter db;
	private QQConnect user;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The same adapter object is the one the code under test reaches through DataBaseAdapter.
		db = DataBaseAdapter.GetDBAdapter(context);
		// Creating the account stores its row in TableUsers and makes it active.
		QQConnectList.getInstance().CreateNewUser(context, USER, "0123456789abcdef0123456789abcdef");
		user = QQConnectList.getInstance().activedUser;
		user.AddLoginBuddies(new JSONObject("{\"devs\":[{\"IN\":1,\"S\":\"" + WATCH + "\",\"R\":1,\"A\":1},"
				+ "{\"IN\":2,\"S\":\"" + OTHER_WATCH + "\",\"R\":1,\"A\":1}]}"));
		// Several reads below are scoped to the active watch, so index 1, WATCH, is chosen
		// explicitly.
		user.setActiveBuddyIndex(1);
	}

	@After
	public void tearDown() {
		QQConnectList.getInstance().ClearActivedUser();
		db.CloseTrackerDataBase();
	}

	private List<String> storedUsers() {
		// Opens the database file directly and read-only to see what the adapter actually wrote;
		// ordering by UserID makes the list comparable as a string.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath("TrackerDataBase.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		List<String> users = new ArrayList<String>();
		Cursor cursor = file.rawQuery("select UserID from TableUsers order by UserID", null);
		while (cursor.moveToNext()) {
			users.add(cursor.getString(0));
		}
		cursor.close();
		// Both the cursor and this second connection are closed, leaving the file to the adapter
		// alone.
		file.close();
		return users;
	}

	@Test
	public void accountsThatLoggedInAreKeptUntilDeleted() {
		QQConnectList.getInstance().CreateNewUser(context, "13800000011", "secret-md5");
		// Two rows: the account from setUp and the one just created.
		assertEquals(2, storedUsers().size());

		// Deleting removes only the named account's row.
		DataBaseAdapter.getInstance().DeleteUser(USER);
		assertEquals("[13800000011]", storedUsers().toString());
	}

	@Test
	public void chatsAreReadBackPerWatchWithTheirUnreadState() {
		// A fixed instant, so that GetChat below can find the chat by the exact same Date.
		Date date = new Date(1700000000000L);
		db.AddChat(new Chat(context, WATCH, Chat.CHAT_TYPE.TEXT, Chat.CHAT_DIRECTION.RECEIVE, date, 0,
				Chat.CHAT_STATE.RECEIVED, "", 2, 0, "hello", null));

		// Reads USER's chats for WATCH from offset 0, at most 10.
		List<Chat> chats = db.GetChatsList(USER, WATCH, 0, 10);
		assertEquals(1, chats.size());
		assertEquals("hello", chats.get(0).content.text);
		assertEquals(2, chats.get(0).roleIndexReceived);
		assertEquals(1, db.GetUnreadCountOfChats(USER, WATCH));

		// A chat is found by account, watch, date, direction and the role index it was received
		// for.
		Chat chat = db.GetChat(USER, WATCH, date, Chat.CHAT_DIRECTION.RECEIVE, 2);
		chat.hasRead = 1;
		// Only the changed read flag is written back, which the unread count then reflects.
		db.SetChatUnreadState(USER, chat);
		assertEquals(0, db.GetUnreadCountOfChats(USER, WATCH));
	}

	@Test
	public void notificationsOfTheUsersWatchesAreKeptAndOthersDropped() throws Exception {
		// One fence message for WATCH, one for an IMEI this account does not own, and one for
		// WATCH with type 77.
		JSONObject unread = new JSONObject("{\"all\":["
				+ "{\"IMEI\":\"" + WATCH + "\",\"Type\":1,\"Date\":\"2024-05-01\",\"Time\":\"08:00:00\","
				+ "\"Latitude\":22.5,\"Longitude\":114.05,\"FenceIndex\":2,\"FenceName\":\"School\",\"FenceBeyondType\":1},"
				+ "{\"IMEI\":\"867426020000099\",\"Type\":4,\"Date\":\"2024-05-01\",\"Time\":\"09:00:00\",\"Voltage\":5},"
				+ "{\"IMEI\":\"" + WATCH + "\",\"Type\":77,\"Date\":\"2024-05-01\",\"Time\":\"10:00:00\"}]}");
		db.AddAllNotificationMessages(USER, unread);
		// Two of the three count as unread after the insert, while only the fence message is
		// listed below.
		assertEquals(2, db.GetNotificationMessagesUnreadCount(USER));

		List<NotificationMessage> messages = db.GetAllNotificationMessages(USER);
		assertEquals(1, messages.size());
		NotificationMessage message = messages.get(0);
		// Type 1 with fence fields comes back as BEYOND_FENCE, carrying the fence index, name and
		// position.
		assertEquals(NotificationMessage.NotificationMessageType.BEYOND_FENCE, message.getMessageType());
		assertEquals(2, message.getFenceIndex());
		assertEquals("School", message.getFenceName());
		assertEquals(22.5, message.getLatitude(), 1e-9);
		// The other watch's message went when it was read past.
		assertEquals(1, db.GetNotificationMessagesUnreadCount(USER));

		message.setHasRead(1);
		// UpdateNotificationMessage writes the read flag, so nothing is left unread.
		db.UpdateNotificationMessage(USER, message);
		assertEquals(0, db.GetNotificationMessagesUnreadCount(USER));
	}

	@Test
	public void storedMotionsMakeTheWatchsDayAndWeek() throws Exception {
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
		// The day is formatted with the same Utils.sdf_yMd pattern, so it matches the date key the
		// motions are stored under.
		String day = Utils.sdf_yMd.format(twoDaysAgo.getTime());
		String today = Utils.getNowDate();
		// The exmotion form (MotionListFragment) and a bare "md" record (MotionFragment).
		db.AddMotions(new JSONObject("{\"mwp" + day + "\":{\"SN\":\"" + WATCH + "\",\"S\":4200,\"G\":6000,"
				+ "\"SA\":[{\"T\":\"08:00:00\",\"V\":1200},{\"T\":\"09:00:00\",\"V\":3000}]}}"));
		// The bare record carries no watch in its body, so the watch and the date are passed
		// alongside it.
		db.AddMotions(new JSONObject("{\"T\":\"" + today + "\",\"S\":800,\"C\":40}"), WATCH, today);

		Buddy buddy = user.getActiveBuddy();
		ArrayList<MotionsData.MotionsGroup> week = buddy.getMotionGroupOneWeekArray();
		// Both days fall within the week, so the week holds two groups, the older day first.
		assertEquals(2, week.size());
		MotionsData.MotionsGroup first = week.get(0);
		assertEquals(day, first.getDate());
		assertEquals(4200, first.getStepsList().getTotalStepsValue());
		assertEquals(6000, first.getStepsList().getStepTargetValue());
		// Samples keep their order, so index 1 is the 09:00:00 one.
		assertEquals("09:00:00", first.getStepsList().getStepsArray().get(1).getTime());
		// The buddy's current group is today's record: 800 steps, and 40 calories taken from C.
		assertEquals(800, buddy.getmMotionGroup().getStepsList().getTotalStepsValue());
		assertEquals(40, buddy.getmMotionGroup().getActivitiesList().getTotalCalories());
	}

	@Test
	public void storedWaypointsBecomeTheMapTrackWithoutStandingPoints() throws Exception {
		// The second point repeats the first one's cell station, so the watch did not move; the
		// third is about a kilometre away.
		db.AddWaypoints(new JSONObject("{\"wp2024-05-01\":{\"SN\":\"" + WATCH + "\",\"P\":["
				+ "{\"I\":1,\"T\":\"08:00:00\",\"LA\":22540000,\"LN\":114050000,\"BS\":65537,\"V\":80},"
				+ "{\"I\":2,\"T\":\"08:10:00\",\"LA\":22540100,\"LN\":114050100,\"BS\":65537,\"V\":79},"
				+ "{\"I\":3,\"T\":\"09:00:00\",\"LA\":22549000,\"LN\":114050000,\"BS\":131073,\"V\":75}]}}"));

		// Read back by watch and by the day that the wp key names.
		JSONObject stored = db.GetWaypointsJSON(WATCH, "2024-05-01");
		ArrayList<MapPoint> track = new LocationWayPoints("2024-05-01")
				.LocationWaypoints(stored, new Handler(Looper.getMainLooper()));

		// Point 2 shares point 1's cell station and is merged into it, leaving indexes 1 and 3.
		assertEquals(2, track.size());
		assertEquals(1, track.get(0).getIndex());
		assertEquals(3, track.get(1).getIndex());
		// Point 1 lasts until point 3 arrives: 09:00:00 − 08:00:00 = 3600 seconds.
		assertEquals(3600, track.get(0).getStayTimeInSecond());
		assertEquals("2024-05-01", track.get(1).getDateStamp());
		// Shown in GCJ-02, a few hundred metres off the reported WGS-84 position.
		assertNotEquals(22.54, track.get(0).getGcjLat(), 1e-4);
		// LA 22540000 is 22.54 in WGS-84; the test accepts any shift between 1e-4 and 0.01
		// degrees.
		assertEquals(22.54, track.get(0).getGcjLat(), 0.01);
	}

	@Test
	public void aPointOutsideTheDangerFenceAndOutsideTheSafeFenceIsABreach() throws Exception {
		// Both fences span 00:00-24:00 with a 200 m radius. The point at 22.54 lies about 6.7 km
		// from the fence at 22.6 and about 51 km from the one at 23.0, outside both.
		user.getActiveBuddy().decomposeFenceJson(context, new JSONObject("{\"F\":["
				+ "{\"I\":1,\"LA\":23000000,\"LN\":114050000,\"RA\":200,\"IO\":1,\"T\":\"7f 00:00-24:00\"},"
				+ "{\"I\":2,\"LA\":22600000,\"LN\":114050000,\"RA\":200,\"IO\":2,\"T\":\"7f 00:00-24:00\"}]}"));
		db.AddWaypoints(new JSONObject("{\"wp2024-05-01\":{\"SN\":\"" + WATCH + "\",\"P\":["
				+ "{\"I\":1,\"T\":\"08:00:00\",\"LA\":22540000,\"LN\":114050000,\"BS\":65537,\"V\":80}]}}"));

		ArrayList<MapPoint> track = new LocationWayPoints("2024-05-01")
				.LocationWaypoints(db.GetWaypointsJSON(WATCH, "2024-05-01"), new Handler(Looper.getMainLooper()));

		assertEquals(1, track.size());
		// Being outside both circles leaves the point marked not fence-safe.
		assertFalse(track.get(0).isFenceSafe());
	}

	@Test
	public void queryAnswersArePagedNewestFirstForTheActiveWatch() {
		for (int i = 1; i <= 3; i++) {
			// Three messages for WATCH at times 1000, 2000 and 3000, and a newer one, at 5000, for
			// OTHER_WATCH.
			db.addPackageMessage(new PackageMessage(WATCH, (byte) 0x80, "balance " + i, 1000L * i));
		}
		db.addPackageMessage(new PackageMessage(OTHER_WATCH, (byte) 0x81, "traffic", 5000L));

		// Offset 0, count 2 returns the active watch's newest two only; the other watch's message
		// is left out even though it is newer.
		List<PackageMessage> page = db.getPackageMessages(0, 2);
		assertEquals("balance 3", page.get(0).getContent());
		assertEquals("balance 2", page.get(1).getContent());
		// Offset 2 skips the two above, leaving the oldest.
		assertEquals("balance 1", db.getPackageMessages(2, 2).get(0).getContent());

		db.deletePackageMessage(page.get(0));
		assertEquals(2, db.getPackageMessages(0, 20).size());
		// Delete-all clears only the active watch's messages; the other watch's message survives,
		// as the last step shows.
		db.deleteAllPackageMessage();
		assertTrue(db.getPackageMessages(0, 20).isEmpty());

		user.setActiveBuddyIndex(2);
		// Changing the active watch changes what every page query returns.
		assertEquals("traffic", db.getPackageMessages(0, 20).get(0).getContent());
	}
}

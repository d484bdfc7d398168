/*
 * Builds a version-3 tracker database by hand, with only the waypoints table and one row, then
 * lets DataBaseAdapter open it so its upgrade runs. It checks that a user can be added and the old
 * waypoint JSON still reads back. Last, it reopens the file read-only to see what was written,
 * after the adapter's connection has been closed.
 */
package com.tornenex.tracker.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseUpgradeTest {

	@Test
	public void aVersion3DatabaseGainsTheUserTableAndKeepsItsRows() {
		Context context = RuntimeEnvironment.getApplication();
		// The application opened the current database when it started: start over from version 3.
		DataBaseAdapter.GetDBAdapter(context).CloseTrackerDataBase();
		// The adapter's connection is closed first so the file can be deleted and rebuilt
		// underneath it.
		context.deleteDatabase("TrackerDataBase.db");
		String path = context.getDatabasePath("TrackerDataBase.db").getPath();
		// openOrCreateDatabase does not create missing directories, so the databases folder is
		// made first.
		context.getDatabasePath("TrackerDataBase.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE TableWaypoints (ParameterWaypointsPrimaryKey TEXT PRIMARY KEY, IMEI TEXT, "
				+ "Date TEXT, ParameterWaypointsContentJSON TEXT)");
		// The row's primary key is the IMEI and the date joined by a comma.
		old.execSQL("INSERT INTO TableWaypoints VALUES ('867426020000011,2024-05-01', '867426020000011', "
				+ "'2024-05-01', '{\"wp2024-05-01\":{\"SN\":\"867426020000011\",\"P\":[]}}')");
		// The stored user_version of 3 is the version the adapter sees when it next opens the
		// file.
		old.setVersion(3);
		old.close();

		DataBaseAdapter db = DataBaseAdapter.GetDBAdapter(context);
		// AddUser needs the users table the upgrade adds, and the waypoint lookup after it shows
		// the old row survived.
		db.AddUser("13800000020");
		assertEquals("867426020000011", db.GetWaypointsJSON("867426020000011", "2024-05-01")
				.optJSONObject("wp2024-05-01").optString("SN"));
		db.CloseTrackerDataBase();

		// A raw read-only connection checks what AddUser actually stored, apart from the adapter.
		SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = upgraded.rawQuery("select UserID from TableUsers", null);
		cursor.moveToFirst();
		assertEquals("13800000020", cursor.getString(0));
		cursor.close();
		upgraded.close();
	}
}
